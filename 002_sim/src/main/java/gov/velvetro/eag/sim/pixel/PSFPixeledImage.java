/*
 * Wraps a sampled PSF image together with its pixel size and its focal-plane position; the image
 * comes from a file path, a classpath resource or an existing PixeledImage. init gives the image
 * header a tangent-plane WCS centred on the image and pointing at sky (0,0). getKernel and
 * resample produce new images with the same kind of WCS. Most of the other PSF methods throw.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.TransformTangentPlaneA7;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.InputStream;

public class PSFPixeledImage implements PSF {

	PixeledImage pi;
	double pixSizeArcseconds;
	Coordinate xyfpMeters;
	
	public PSFPixeledImage(String fileName) {
		File file = new File(fileName);
		if ( file.canRead()) {
			pi = ImageRepository.readPixeledImage(fileName);
		} else {
			// A name that is not a readable file is looked up as a resource relative to this
			// class's package.
			String baseFileName = "data/psf/"+fileName;
			InputStream inputStream = PSFPixeledImage.class.getResourceAsStream(baseFileName);
			pi = ImageRepository.readPixeledImage(inputStream);
			if (pi == null) {
				throw new IllegalArgumentException("can not read fileName="+fileName);
			}
		}
		init();
	}
	
	public PSFPixeledImage(PixeledImage pi) {
		this.pi = pi;
		init();
	}
	
	private void init() {
		// PIXSIZE is read without a default, while XFPM and YFPM fall back to 0, which places the
		// PSF at the focal-plane origin.
		pixSizeArcseconds = pi.header.getDoubleValue("PIXSIZE");
		xyfpMeters = new Coordinate(pi.header.getDoubleValue("XFPM",0),pi.header.getDoubleValue("YFPM",0));
		// The reference pixel is the image centre, for example (32, 32) for a 64x64 image, and the
		// pixel size is converted from arcseconds to degrees.
		TransformTangentPlaneA7 transform = new TransformTangentPlaneA7(
				((double)pi.getColumnCount())/2.0,((double)pi.getRowCount())/2.0,0,0,pixSizeArcseconds/3600.0,0,0
				);
		transform.toHeader(pi.header);
	}
	
	public void convolve(PixeledImage pixeledImage) {
		throw new UnsupportedOperationException();
	}

	public void convolve(PixeledImage pixeledImage, BackgroundLight backgroundLight) {
		throw new UnsupportedOperationException();
	}

	public void convolve(PSF psf) {
		throw new UnsupportedOperationException();
	}

	public double[][] getEigenvalues() {
		throw new UnsupportedOperationException();
	}

	public PixeledImage getKernel() {
		PixeledImage retval = new PixeledImage(pi);
		TransformTangentPlaneA7 transform = new TransformTangentPlaneA7(
				((double)retval.getColumnCount())/2.0,((double)retval.getRowCount())/2.0,0,0,pixSizeArcseconds/3600.0,0,0
				);
		transform.toHeader(retval.header);
		return retval;
	}

	public double getScale() {
		throw new UnsupportedOperationException();
	}

	public double intensity(Point2D.Double location) {
		throw new UnsupportedOperationException();
	}

	public void multiplyScale(double factor) {
		throw new UnsupportedOperationException();
	}

	public int ncol() {
		throw new UnsupportedOperationException();
	}

	public Point2D.Double nextPoint() {
		throw new UnsupportedOperationException();
	}

	public int nrow() {
		throw new UnsupportedOperationException();
	}

	public PixeledImage resample(double newPixSizeArcseconds) {
		// Output size scales with the ratio of pixel sizes, rounded up: 64 rows at 0.1 arcsec
		// resampled to 0.2 arcsec gives ceil(32) = 32 rows, and to 0.3 arcsec gives ceil(21.33) =
		// 22 rows.
		int nRowNew = (int)Math.ceil(pi.getRowCount() * pixSizeArcseconds / newPixSizeArcseconds);
		int nColNew = (int)Math.ceil(pi.getColumnCount() * pixSizeArcseconds / newPixSizeArcseconds);
		PixeledImage retval = new PixeledImage(nRowNew,nColNew);
		TransformTangentPlaneA7 transform = new TransformTangentPlaneA7(
				((double)retval.getColumnCount())/2.0,((double)retval.getRowCount())/2.0,0,0,newPixSizeArcseconds/3600.0,0,0
				);
		transform.toHeader(retval.header);
		PixeledImage.drizzle(retval, pi, 0.5);
		return retval;
	}

	public Coordinate getXyfpMeters() {
		return xyfpMeters;
	}

}
