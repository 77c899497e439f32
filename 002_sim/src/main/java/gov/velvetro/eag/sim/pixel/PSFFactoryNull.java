/*
 * Acts as a PSF factory with no PSF: every getPsf overload returns null, and the convolve and
 * moveTelescope calls leave their arguments untouched.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.SphericalCoordinate;

public class PSFFactoryNull implements PSFFactory {

	/**
	 * The field is static, so all instances share it, and each constructor call sets it back to
	 * null.
	 */
	private static PSF psf;
	
	public PSFFactoryNull() {
		psf = null;
	}
	
	public PSF getPsf(DetectorObject detectorObject) {
		return psf;
	}

	public PSF getPsf(Coordinate coordinate) {
		return psf;
	}

	public void convolve(PixeledImage pixeledImage) {
	}

	public void convolve(PixeledImage pixeledImage, BackgroundLight backgroundLight) {
	}

	public void moveTelescope(SphericalCoordinate sc) {
	}

	public PSF getPsf(SphericalCoordinate sc) {
		return psf;
	}

}
