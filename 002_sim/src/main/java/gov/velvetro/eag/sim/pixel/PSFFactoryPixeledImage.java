/*
 * Picks the tabulated PSF image whose focal-plane position lies nearest to a detector pixel or a
 * sky position. The constructor loads every PixeledImage from one repository entry into psfs. Both
 * position lookups convert to focal-plane coordinates and then call getPsf(Coordinate). The sky
 * lookup also needs pixelToSky, which the second constructor leaves unset, so with that
 * constructor moveTelescope must run before getPsf(SphericalCoordinate).
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.SphericalCoordinate;
import gov.velvetro.eag.wcs.Transform;
import gov.velvetro.eag.wcs.TransformLinear;
import gov.velvetro.eag.wcs.TransformTangentPlaneA7;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class PSFFactoryPixeledImage implements PSFFactory {

	ArrayList<PSFPixeledImage> psfs = new ArrayList<PSFPixeledImage>();
	ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
	TransformLinear pixelToFocalPlane;
	Transform pixelToSky;
	double pixelSizeArcsec;
	
	public PSFFactoryPixeledImage(String psfFactoryDirectory, String psfFactoryName, TransformLinear pixelToFocalPlane, TransformTangentPlaneA7 pixelToSky) {
		this.pixelToFocalPlane = pixelToFocalPlane;
		this.pixelToSky = pixelToSky;
		pixelSizeArcsec = pixelToSky.arcsecPerPixel();
		loadFile(psfFactoryDirectory, psfFactoryName);
	}

	public PSFFactoryPixeledImage(String psfFactoryDirectory, String psfFactoryName, TransformLinear pixelToFocalPlane, double pixelSizeArcsec) {
		this.pixelToFocalPlane = pixelToFocalPlane;
		this.pixelSizeArcsec = pixelSizeArcsec;
		loadFile(psfFactoryDirectory, psfFactoryName);
	}

	/**
	 * Entries that are not PixeledImage are skipped, and if none remain the constructor fails, so
	 * psfs is never empty once construction succeeds.
	 */
	private void loadFile(String psfFactoryDirectory, String psfFactoryName) {
		ImageRepository ir = new ImageRepository(psfFactoryDirectory);
		LinkedList<Object> list = ir.get(psfFactoryName);
		PSFPixeledImage psf;
		Iterator<Object> iterator = list.iterator();
		while (iterator.hasNext()) {
			Object object = iterator.next();
			if (object instanceof PixeledImage) {
				psf = new PSFPixeledImage((PixeledImage)object);
				psfs.add(psf);
			}
		}
		if (psfs.size() == 0) throw new IllegalArgumentException("there are not any PSFS in "+psfFactoryDirectory+System.getProperty("file.separator")+psfFactoryName);
	}
	
	public void convolve(PixeledImage pixeledImage) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void convolve(PixeledImage bright, BackgroundLight backgroundLight) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Linear scan for the smallest separation; the strict comparison keeps the earlier PSF when
	 * two are equally near.
	 */
	public PSF getPsf(Coordinate coordinate) {
		PSF retval = null;
		double separationMax = Double.MAX_VALUE;
		// if no PSF in the list, then null is returned
		Iterator<PSFPixeledImage> iterator = psfs.iterator();
		while (iterator.hasNext()) {
			PSFPixeledImage psf = iterator.next();
			double separation = (psf).getXyfpMeters().linearSeparation(coordinate);
			if (separation < separationMax) {
				separationMax = separation;
				retval = psf;
			}
		}
		return retval;
	}

	public PSF getPsf(DetectorObject detectorObject) {
		PSF retval;
		// Column is x and row is y, and the pixel position is turned into focal-plane coordinates
		// in place before the nearest-neighbour search.
		Coordinate coordinate = new Coordinate(detectorObject.getCol(), detectorObject.getRow());
		pixelToFocalPlane.forwardInPlace(coordinate);
		retval = getPsf(coordinate);
		return retval;
	}

	/**
	 * Rebuilds pixelToSky so that the pixel which maps to focal-plane origin (0,0) points at sc,
	 * with no rotation and a zero a7 term; for example, a 0.2 arcsec pixel becomes 0.2/3600 ≈
	 * 5.56e-5 degrees.
	 */
	public void moveTelescope(SphericalCoordinate sc) {
		Coordinate ref = new Coordinate(0,0);
		pixelToFocalPlane.inverseInPlace(ref);
		double boreRightAscension = sc.getLongitude();
		double boreDeclination = sc.getLatitude();
		double pixelSizeDegrees = pixelSizeArcsec/3600;
		double rotationDegrees = 0;
		double a7 = 0;
		pixelToSky = new TransformTangentPlaneA7(ref.getX(),ref.getY(),boreRightAscension,boreDeclination,pixelSizeDegrees,rotationDegrees,a7);
	}

	public PSF getPsf(SphericalCoordinate sc) {
		PSF retval;
		// Converts sky to pixel through the current pointing, then pixel to focal plane, before
		// the nearest search.
		Coordinate coordinate = pixelToSky.inverse(sc);
		pixelToFocalPlane.forwardInPlace(coordinate);
		retval = getPsf(coordinate);
		return retval;
	}


}
