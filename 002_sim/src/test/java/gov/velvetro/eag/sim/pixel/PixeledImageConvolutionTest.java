/*
 * Checks that the explicit, FFTW and JNT convolution paths agree, and that explicit convolution
 * respects a cutout's row and column origin. It also checks that a PSF factory returns the stored
 * PSF nearest a focal-plane position, whether it is asked by focal-plane or by sky coordinate.
 * Gaussian and sech PSFs must keep their own widths and rescale to match a PSF built at the new
 * width.
 */
package gov.velvetro.eag.sim.pixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import gov.velvetro.eag.sim.repository.image.FitsDataFormat;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.TransformLinear;
import gov.velvetro.eag.wcs.TransformTangentPlaneA7;
import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.util.LinkedList;
import org.junit.Test;

public class PixeledImageConvolutionTest {

	@Test
	public void fftPathsAgreeWithExplicitSummation() {
		// a source well inside a 12 x 20 image, so the FFT's wrap-around adds nothing
		PixeledImage image = new PixeledImage(12, 20);
		image.setByRowCol(5, 8, 10);
		image.setByRowCol(6, 12, 4);
		image.setByRowCol(4, 9, 1);
		PixeledImage kernel = new PixeledImage(3, 5);
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 5; c++) {
				// The kernel peaks at 1 at (1, 2) and falls faster along rows than along columns,
				// so a path that swapped rows and columns would disagree.
				kernel.setByRowCol(r, c, Math.exp(-(r - 1)*(r - 1) - 0.5*(c - 2)*(c - 2)));
			}
		}
		PixeledImage explicit = image.convolveExplicit(kernel, 0);
		PixeledImage fftw = image.convolveFftw(kernel);
		PixeledImage jnt = image.convolveJnt(kernel);
		for (int r = 0; r < 12; r++) {
			for (int c = 0; c < 20; c++) {
				assertEquals(explicit.getByRowCol(r, c), fftw.getByRowCol(r, c), 1e-9);
				assertEquals(explicit.getByRowCol(r, c), jnt.getByRowCol(r, c), 1e-9);
			}
		}
		// At (5, 8) the 10 there is weighted by the kernel peak of 1. The 1 at (4, 9) adds exp(-1
		// - 0.5) = exp(-1.5). The 4 at (6, 12) is four columns away, outside the 5-wide kernel.
		assertEquals(10 + Math.exp(-1.5), explicit.getByRowCol(5, 8), 1e-9);
	}

	@Test
	public void explicitConvolutionOfACutoutUsesItsOwnPixels() {
		PixeledImage cutout = new PixeledImage(5, 5);
		cutout.setRow0Col0(10, 20);
		cutout.setByRowCol(12, 22, 1.0);
		PixeledImage kernel = new PixeledImage(3, 3);
		kernel.setScalar(1.0);
		// The unit at (12, 22) is the cutout's centre, so the 3 x 3 box spreads it over rows 11 to
		// 13 and columns 21 to 23, all inside: the sum is 9 and the corner (10, 20) stays 0.
		PixeledImage out = cutout.convolveExplicit(kernel, 0);
		assertEquals(9, out.getSum(), 1e-12);
		assertEquals(1, out.getByRowCol(11, 21), 1e-12);
		assertEquals(0, out.getByRowCol(10, 20), 1e-12);
	}

	@Test
	public void psfForASkyPositionIsTheNearestInTheFocalPlane() throws Exception {
		// two PSFs 1 cm either side of the centre of a detector with 10 micron pixels
		LinkedList<Object> psfs = new LinkedList<Object>();
		for (double x : new double[] {0.01, -0.01}) {
			PixeledImage psf = new PixeledImage(5, 5);
			psf.header.addValue("PIXSIZE", 0.27, "arcsec");
			psf.header.addValue("XFPM", x, "m");
			psf.header.addValue("YFPM", 0.0, "m");
			psfs.add(psf);
		}
		String dir = Files.createTempDirectory("psfs").toString();
		new ImageRepository(dir).put("psfs.fit", psfs, FitsDataFormat.DOUBLE, true);
		// At 1e-5 m per pixel with the reference at pixel 1000, column 0 lies 1000 * 1e-5 = 0.01 m
		// from the centre.
		TransformLinear pixelToFocalPlane = new TransformLinear(1000, 1000, 0, 0, 1e-5, 0);
		TransformTangentPlaneA7 pixelToSky = new TransformTangentPlaneA7(1000, 1000, 150, 2, 0.27/3600, 0, 0);
		PSFFactoryPixeledImage factory = new PSFFactoryPixeledImage(dir, "psfs.fit", pixelToFocalPlane, pixelToSky);
		// column 0 lies 1 cm left of the centre, at the second PSF
		PSF expected = factory.getPsf(new Coordinate(-0.01, 0));
		assertEquals(-0.01, ((PSFPixeledImage) expected).getXyfpMeters().getX(), 1e-12);
		// assertSame needs the identical object, so the sky-position lookup must resolve to the
		// same stored PSF as the direct focal-plane lookup.
		assertSame(expected, factory.getPsf(pixelToSky.forward(new Coordinate(0, 1000))));
	}

	@Test
	public void psfsKeepTheirOwnWidth() {
		PSFFactoryConstantGaussian narrow = new PSFFactoryConstantGaussian(2.0);
		// A second factory of width 7 is built and discarded; the first must still report 2.0.
		new PSFFactoryConstantGaussian(7.0);
		assertEquals(2.0, narrow.getPsf(new Coordinate(0, 0)).getScale(), 0);
		// a rescaled PSF matches one built at the new width
		Point2D.Double centre = new Point2D.Double(0, 0);
		PSFGaussian gauss = new PSFGaussian(2.0);
		gauss.multiplyScale(2.0);
		// Doubling a width-2 PSF must give, at its centre, the intensity of a new width-4 PSF to
		// within 1e-15.
		assertEquals(new PSFGaussian(4.0).intensity(centre), gauss.intensity(centre), 1e-15);
		PSFSech sech = new PSFSech(2.0);
		sech.multiplyScale(2.0);
		assertEquals(new PSFSech(4.0).intensity(centre), sech.intensity(centre), 1e-15);
	}
}
