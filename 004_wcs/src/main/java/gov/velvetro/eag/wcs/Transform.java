/*
 * Pixel-to-sky mapping pair, header writer and pixel scale in arcseconds.
 */
package gov.velvetro.eag.wcs;

import nom.tam.fits.Header;

public interface Transform {
	SphericalCoordinate forward(Coordinate c);
	Coordinate inverse(SphericalCoordinate c);
	void toHeader(Header header);

	double arcsecPerPixel();
}
