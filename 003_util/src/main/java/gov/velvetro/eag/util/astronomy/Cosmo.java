package gov.velvetro.eag.util.astronomy;

import gov.velvetro.eag.util.misc.Constants;

/** Class for specifying cosmology and converting redshifts to distances.
*/
public abstract class Cosmo {

	/** H0 value that "little h" is quoted relative to */
	public static final double standardHubbleConstant = 0.1;
	
	/**
	 * Default H0 read by getCH0 and getLittleH; against standardHubbleConstant 0.1 it gives little
	 * h = 0.71.
	 */
	protected double hubbleConstant = .071;

	/** Return a copy of this cosmology */
	public abstract Cosmo copy();
	
	/** Dimensionless angular diameter distance to an object with redshift z,
	 * in units of c/H0 (see getCH0()).
	 * @param z Redshift
	 */
	public abstract double angularDistance(double z);
	
	/** Return dV/dz at redshift z.<br>
	 * @param z redshift
	 */
	public abstract double dVdz(double z);
	
	/**
	 * This takes a Cosmo, so it overloads rather than overrides Object.equals; code that calls
	 * equals(Object) does not reach it.
	 */
	public abstract boolean equals(Cosmo that);
	
	/** Return a function of dV/dz
	 */
	public abstract SimpleFunction getdVdzFunc();
	
	/** Return volume between two redshifts for this cosmology.
	 * @return co-moving volume between redshift zMin and zMax
	 */
	public double volume(double zMin, double zMax) {
		//TODO does this depend only on Wk=1-WM-WL for constant Wk hypersphere? (which is flat for Wk=0)
	    double retval = Integrate.qRomb(getdVdzFunc(),zMin,zMax,1e-10);
	    // qRomb throws an Error instead of returning when the integral does not converge, so a bad
	    // redshift range ends the call that way.
	    return retval;
	}

	/** Luminosity distance
	 * The luminosity distance for object with redshift z is the distance that satisfies the inverse
	 * square law: L=4*pi*D^2*f
	 * where L = intrinsic luminosity or power
	 * D = luminosity distance
	 * f = observed flux
	 * @param z redshift
	 * @return luminosity distance in units of c/H0
	 */
	public double luminosityDistance(double z){
		// D_L = D_A*(1+z)^2, both in units of c/H0; e.g. z=1 multiplies D_A by 4.
		double luminosityDistance = angularDistance(z)*Math.pow(1+z,2);
		return luminosityDistance;
	}

	/** The distance modulus is m-M = 5log(luminosityDistance/10pc) where m & M are apparent
	 * and absolute magnitude, resp.  
	 * @param z redshift
	 * @return distance modulus
	 */
	public double distanceModulus(double z){
		double luminosityDistance = this.luminosityDistance(z);
		double luminosityDistanceParsec = luminosityDistance*getCH0();
		// Dividing by 10 makes the ratio relative to 10 pc; e.g. 1e7 pc gives 5*log10(1e6) = 30.
		// At z=0 the distance is 0 and the result is -Infinity.
		double distanceModulus = 5*Math.log10(luminosityDistanceParsec/10);
		return distanceModulus;
	}
	
	
  /** Set value for hubble constant H0.
   */
	public void setHubbleConstant(double value) {
		this.hubbleConstant = value;
	}
	
	/** Return "c*Ho^-1"<br>
	 * The dimensionless distances calculated by this code are multiplied
	 * by this value to obtain physical distances.
	 * @return c*Ho^-1
	 */
	public double getCH0(){
		// Speed of light in m/s; the result carries whatever units hubbleConstant is set in, and a
		// zero hubbleConstant gives Infinity.
		double c = 2.99792458E08;
		return c/hubbleConstant;
	}

    /** 
   * Return the hubble constant in "little h" units, i.e. relative to standardHubbleConstant
	*/
	public double getLittleH() {
		// e.g. the default .071/0.1 = 0.71.
		return this.hubbleConstant/standardHubbleConstant;
	}
	
	 /**
   * Calculate the surface area of the CMB photon sphere for an object with provided redshift
   *
   * @param redshift - redshift of source object
   * @return the photon sphere surface area in square centimeters
   */
	public double getPhotonSphereSurface(double redshift) {
		double distanceCH0 = angularDistance(redshift);//from source object to photonSphere
		double ch0 = getCH0();
		
		double distance = distanceCH0 * ch0;
		distance = 100.0 * (distance * Constants.METERS_PER_PARSEC);
		// Sphere area 4*pi*D^2 scaled by (1+z)^3.
		double retval = 4 * Math.PI * Math.pow(1 + redshift,3) * Math.pow(distance,2);
	
		return retval;
	}
}
