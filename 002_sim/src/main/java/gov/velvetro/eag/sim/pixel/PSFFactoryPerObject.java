/*
 * Looks up a ready-made PSF for each detector object in a table the caller supplies. The table is
 * held by reference, so later changes to it show through, and an object that is not in the table
 * yields null. The Coordinate and sky lookups throw, and convolve and moveTelescope do nothing.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.util.Hashtable;

public class PSFFactoryPerObject implements PSFFactory {

	private Hashtable<DetectorObject,PSF> psfHashtable;
	
	public PSFFactoryPerObject(Hashtable<DetectorObject,PSF> psfHashtable) {
		this.psfHashtable = new Hashtable<DetectorObject,PSF>();
		this.psfHashtable = psfHashtable;
	}
	
	public PSF getPsf(DetectorObject detectorObject) {
		return psfHashtable.get(detectorObject);
	}

	public void convolve(PixeledImage pixeledImage) {
	}

	public void convolve(PixeledImage bright, BackgroundLight backgroundLight) {
	}

	public PSF getPsf(Coordinate coordinate) {
		throw new Error("need to implement this");
	}

	public void moveTelescope(SphericalCoordinate sc) {
	}

	public PSF getPsf(SphericalCoordinate sc) {
		throw new UnsupportedOperationException();
	}

}
