package gov.velvetro.eag.shapelets.functions;

import static org.junit.Assert.assertEquals;

import cern.jet.stat.Probability;

import org.junit.Test;

public class ShapeletsTest {

	static final int N = 32;
	static final double BETA = 3;
	static final int NMAX = 10;

	/** pixel integrals of a round Gaussian of the given flux, centre (row, col) and sigma */
	static double[][] gaussian(double row, double col, double sigma, double flux) {
		double[][] image = new double[N][N];
		for (int i = 0; i < N; i++) {
			for (int j = 0; j < N; j++) {
				image[i][j] = flux
						* (Probability.normal((i + 1 - row) / sigma) - Probability.normal((i - row) / sigma))
						* (Probability.normal((j + 1 - col) / sigma) - Probability.normal((j - col) / sigma));
			}
		}
		return image;
	}

	static double[][] decompose(double[][] image) {
		return new Decompose(image, N / 2, N / 2, BETA).getFnn2(NMAX);
	}

	static double[][] tab(double[] vector) {
		return BasisFunction.vector2Tab(vector);
	}

	static void assertVectors(double[] expected, double[] actual, int n, double delta) {
		for (int i = 0; i < n; i++) {
			assertEquals("coefficient " + i, expected[i], actual[i], delta);
		}
	}

	@Test
	public void decomposeGivesMomentsAndRebuildsTheImage() {
		double[][] image = gaussian(16.5, 15.6, 3, 1000);
		double[][] f = decompose(image);
		ImageMoments moments = new ImageMoments(BETA, f);
		assertEquals(1000, moments.getFlux(), 1e-3);
		// offsets from the expansion centre (16, 16)
		assertEquals(0.5, moments.getYc(), 1e-5);
		assertEquals(-0.4, moments.getXc(), 1e-5);

		double[][] rebuilt = new ShapeRecomp(N, N, 1, BETA, f, NMAX).getImage();
		double sum = 0;
		for (int i = 0; i < N; i++) {
			for (int j = 0; j < N; j++) {
				sum += rebuilt[i][j];
				// the finite expansion smooths the pixel steps: within 2% of the peak of 17.7
				assertEquals(image[i][j], rebuilt[i][j], 0.35);
			}
		}
		assertEquals(1000, sum, 0.01);
	}

	@Test
	public void polarTransforms() {
		double[][] f = decompose(gaussian(16.7, 16, 3, 1000));
		double[] v = BasisFunction.tab2Vector(f);
		assertVectors(v, ShapeletsTransform.p2c(ShapeletsTransform.c2p(v)), v.length, 1e-10);

		// a centroid 0.7 along the rows turns to 0.7 along the columns
		ImageMoments turned = new ImageMoments(BETA, tab(ShapeletsTransform.rotate(v, 90)));
		assertEquals(1000, turned.getFlux(), 1e-3);
		assertEquals(0, turned.getYc(), 1e-6);
		assertEquals(-0.7, turned.getXc(), 1e-6);

		// shear of a round object: ellipticity 2 gamma, as the Cartesian shear gives
		double[][] round = decompose(gaussian(16, 16, 3, 1000));
		double[] r = BasisFunction.tab2Vector(round);
		double[] sheared = ShapeletsTransform.p2c(ShapeletsTransform.shear(ShapeletsTransform.c2p(r), 0.05, 0.03));
		double[] e = new ImageMoments(BETA, tab(sheared)).getEll();
		assertEquals(0.1, e[0], 1e-6);
		assertEquals(0.06, e[1], 1e-6);
		assertVectors(BasisFunction.tab2Vector(ShapeletsTransform.shear(round, 0.05, 0.03)), sheared, r.length, 1e-6);

		// dilation by k widens the radius by about 1 + k and keeps the flux
		double[] dilated = ShapeletsTransform.p2c(ShapeletsTransform.dilate(ShapeletsTransform.c2p(r), 0.05));
		ImageMoments before = new ImageMoments(BETA, round);
		ImageMoments after = new ImageMoments(BETA, tab(dilated));
		assertEquals(1000, after.getFlux(), 1e-3);
		assertEquals(1.05, after.getR2() / before.getR2(), 0.005);
		assertVectors(BasisFunction.tab2Vector(ShapeletsTransform.dilate(round, 0.05)), dilated, r.length, 1e-6);
	}

	@Test
	public void convolutionsKeepTheFlux() {
		double[][] f = decompose(gaussian(16, 16, 3, 1000));
		double psf = 2;
		double gamma = GaussConvolve.getGamma(BETA, psf);
		ImageMoments g = new ImageMoments(gamma, GaussConvolve.convolve(BETA, f, psf));
		assertEquals(1000, g.getFlux(), 1e-3);
		ImageMoments before = new ImageMoments(BETA, f);
		// Gaussian widths add in quadrature: R^2 grows by 2 psf^2
		assertEquals(before.getR2() * before.getR2() + 2 * psf * psf, g.getR2() * g.getR2(), 1e-3);

		double[][] kernel = new Decompose(gaussian(16, 16, psf, 1), N / 2, N / 2, psf).getFnn2(NMAX);
		Convolution convolution = new Convolution(BETA, psf, NMAX);
		ImageMoments c = new ImageMoments(convolution.getGamma(), convolution.convolve(f, kernel));
		assertEquals(1000, c.getFlux(), 1e-2);
		double k = new ImageMoments(psf, kernel).getR2();
		assertEquals(before.getR2() * before.getR2() + k * k, c.getR2() * c.getR2(), 1e-3);
	}

	@Test
	public void projectIsRowsFirstLikeGetFnn2() {
		// elongated along the rows and off centre, so a transposed table shows
		double[][] image = new double[N][N];
		for (int i = 0; i < N; i++) {
			for (int j = 0; j < N; j++) {
				double y = i + 0.5 - 18, x = j + 0.5 - 15;
				image[i][j] = Math.exp(-y * y / 32 - x * x / 8);
			}
		}
		// project centres pixel i on i, getFnn2 on i + 0.5: the same sums otherwise
		double[][] p = new Decompose(image, N / 2, N / 2, BETA).project(NMAX);
		double[][] f = new Decompose(image, N / 2 + 0.5, N / 2 + 0.5, BETA).getFnn2(NMAX);
		for (int n1 = 0; n1 <= NMAX; n1++) {
			for (int n2 = 0; n1 + n2 <= NMAX; n2++) {
				assertEquals("f[" + n1 + "][" + n2 + "]", f[n1][n2], p[n1][n2], 1e-9);
			}
		}
	}

	@Test
	public void recompositionSumsTheWholeTriangle() throws Exception {
		double[][] f = decompose(gaussian(16.5, 15.6, 3, 1000));
		// a coefficient vector, as ShapeletsTransform gives, holds the triangle n1 + n2 <= NMAX
		ShapeRecomp r = new ShapeRecomp(N, N, 1, BETA, BasisFunction.tab2Vector(f), NMAX);
		double[][] image = r.getImage();
		for (int i = 10; i < 22; i += 3) {
			for (int j = 10; j < 22; j += 3) {
				assertEquals(r.getFlux(i + 0.5, j + 0.5), image[i][j], 1e-12);
			}
		}
		// rows as short as the triangle
		double[][] triangle = new double[4][];
		for (int n1 = 0; n1 <= 3; n1++) {
			triangle[n1] = java.util.Arrays.copyOf(f[n1], 4 - n1);
		}
		assertEquals(new ShapeRecomp(N, N, 1, BETA, triangle, 3).getFlux(16.5, 15.5),
				new ShapeRecomp(N, N, 1, BETA, triangle, 3).getImage()[16][15], 1e-12);
	}

	@Test
	public void zeroWidthKernelLeavesCoefficients() {
		double[] v = BasisFunction.tab2Vector(decompose(gaussian(16, 16, 3, 1000)));
		double[] c = GaussConvolve.convolve(BETA, v, 0);
		for (int i = 0; i < v.length; i++) {
			assertEquals("coefficient " + i, v[i], c[i], 0);
		}
		assertEquals(BETA, GaussConvolve.getGamma(BETA, 0), 0);
	}
}
