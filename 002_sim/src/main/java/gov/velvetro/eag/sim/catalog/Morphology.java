package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.sim.pixel.DetectorObject;
import gov.velvetro.eag.sim.pixel.Profiles;
import gov.velvetro.eag.util.astronomy.Cosmo;

/**
 * Base class for source shapes. size is in arcsec. distance is a redshift, or parsecs when
 * distanceIsRedshift is false.
 */
public abstract class Morphology {
	protected boolean distanceIsRedshift = true;
	protected double size = 0,  // angular size in arcsec
	                 distance = 0;  // pc if distanceIsRedshift = false, else redshift value
	/**
	 * Shared by every instance and subclass.
	 */
	protected static Profiles profiles = null;
	
	protected Morphology() {
	}
	
	public abstract boolean equals(Morphology morphology);
	public abstract boolean equals(Morphology morphology, boolean compareDistance);
	public abstract void shear(double gamma1, double gamma2);
	public abstract void rotate(double angleDegrees);
	public abstract Morphology copy();
	public abstract DetectorObject makeDosb(double row, double col, double counts, double pixelSizeArcseconds);

	public void setSize(double size) {
		this.size = size;
	}
	
	void setDistance(double distance) {
		this.distance = distance;
	}

	/** modify the size of this morphology to have a different distance.  The idea is to use the same
	 * model/parameters in a more distant or less distant galaxy
	 * 
	 * @param distance newDistance.  pc, or redshift if you are using that to specify distance
	 */
	public void move(double distance, Cosmo cosmo) {
		// Zero is rejected because the new distance is a divisor in the ratio below.
		if (distance <= 0) {
			throw new IllegalArgumentException("newDistance must be > 0.0 but newDistance="+distance);
		}
		// Angular size scales with the inverse of distance. In pc, moving from 100 to 200 halves
		// the size, so 2 arcsec becomes 1 arcsec.
		double ratio;
		if (distanceIsRedshift) {
			double currentAngularDistance = cosmo.angularDistance(this.distance);
			double newAngularDistance = cosmo.angularDistance(distance);
			ratio = currentAngularDistance/newAngularDistance;
		} else {
			ratio = this.distance/distance;
		}
		size = size * ratio;
		this.distance = distance; 
		
	}

	public double getSize() {
		return size;
	}
	
	public double getDistance() {
		return distance;
	}
	
	/** returns the value of distance if distanceIsRedshift, else throws an IllegalArgumentException
	 * 
	 * @return redshift
	 */
	public double getRedshift() {
		if (distanceIsRedshift) {
			return distance;
		} else {
			throw new IllegalArgumentException("distance is in pc for this morphology.  distance="+distance);
		}
	}
	
	/** 
	 * @param cosmo
	 * @return size in Mpc for cosmology cosmo
	 */
	public double getSizeInMpc(Cosmo cosmo) {
		// Converts arcsec to degrees to radians. For a small angle, physical size is the angle
		// times the distance.
		double sizeRadians = Math.toRadians(size/3600d);
		double angularDistance = cosmo.angularDistance(distance);
		double angularDistanceMpc = angularDistance * cosmo.getCH0() * 1.0E-6;
		// and now compute the size we want in Mpc
		double sizeMpc = sizeRadians * angularDistanceMpc;
		return sizeMpc;
	}
	
	public boolean getDistanceIsRedshift() {
		return distanceIsRedshift;
	}
}
