package gov.velvetro.eag.sim.pixel;

import static org.junit.Assert.assertEquals;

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
		assertEquals(10 + Math.exp(-1.5), explicit.getByRowCol(5, 8), 1e-9);
	}
}
