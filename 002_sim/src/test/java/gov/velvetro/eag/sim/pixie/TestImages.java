package gov.velvetro.eag.sim.pixie;

import java.util.Random;

/**
 * Sky images for the GUI worker and wavelet tests: Gaussian noise with a tangent plane WCS, to
 * which stars and an arc are added.
 */
public class TestImages {

	/** RA and Dec (degrees) of pixel (n/2, n/2) of the sky images, and their scale. */
	public static final double RA0 = 150.0, DEC0 = 2.0, DEG_PER_PIXEL = 1.0e-4;

	/** n by n pixels of noise (mean sky, sigma 5); pixel (n/2, n/2), from 0, is at RA0, DEC0. */
	public static PixieImage sky(int n, double sky, long seed) {
		PixieImage image = new PixieImage(n, n);
		Random random = new Random(seed);
		for (double[] row : image.getPix()) {
			for (int ij = 0; ij < n; ij++) {
				row[ij] = sky + 5.0 * random.nextGaussian();
			}
		}
		image.addHeadercard("CRPIX1", n / 2 + 1, "");
		image.addHeadercard("CRPIX2", n / 2 + 1, "");
		image.addHeadercard("CRVAL1", RA0, "");
		image.addHeadercard("CRVAL2", DEC0, "");
		image.addHeadercard("CD1_1", -DEG_PER_PIXEL, "");
		image.addHeadercard("CD2_2", DEG_PER_PIXEL, "");
		return image;
	}

	/** A Gaussian star (sigma 1.5 pixels) of the given peak at row, col. */
	public static void star(PixieImage image, int row, int col, double peak) {
		double[][] pix = image.getPix();
		for (int ii = 0; ii < pix.length; ii++) {
			for (int ij = 0; ij < pix[ii].length; ij++) {
				pix[ii][ij] += peak * Math.exp(-((ii - row) * (ii - row) + (ij - col) * (ij - col)) / 4.5);
			}
		}
	}

	/** amp added along 40 degrees of a 3 pixel wide circle of radius 100 about (row 10, col 20). */
	public static void arc(PixieImage image, double amp) {
		double[][] pix = image.getPix();
		for (int ii = 0; ii < pix.length; ii++) {
			for (int ij = 0; ij < pix[ii].length; ij++) {
				double angle = Math.toDegrees(Math.atan2(ii - 10, ij - 20));
				if (Math.abs(Math.hypot(ii - 10, ij - 20) - 100) < 1.5 && angle > 25 && angle < 65) {
					pix[ii][ij] += amp;
				}
			}
		}
	}
}
