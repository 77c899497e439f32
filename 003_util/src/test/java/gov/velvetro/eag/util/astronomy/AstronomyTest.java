package gov.velvetro.eag.util.astronomy;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class AstronomyTest {

	@Test
	public void flatLambdaDistances() {
		Cosmo cosmo = new CosmoLambdaFlat(0.7);
		// comoving distance to z=1 for matter 0.3, lambda 0.7: 0.771427 c/H0
		assertEquals(0.771427 / 2, cosmo.angularDistance(1), 1e-6);
		assertEquals(0.771427 * 2, cosmo.luminosityDistance(1), 1e-5);
		assertEquals(44.0694, cosmo.distanceModulus(1), 1e-3);
		assertEquals(4 * Math.PI / 3 * Math.pow(0.771427, 3), cosmo.volume(0, 1), 1e-5);
		// with no lambda, matter alone: D_C = 2 (1 - 1/sqrt(1+z))
		assertEquals(2 * (1 - 1 / Math.sqrt(3)) / 3, new CosmoLambdaFlat(0).angularDistance(2), 1e-8);
		// a copy keeps a Hubble constant that was set
		cosmo.setHubbleConstant(0.05);
		Cosmo copy = cosmo.copy();
		assertEquals(0.5, copy.getLittleH(), 1e-12);
		assertEquals(cosmo.distanceModulus(1), copy.distanceModulus(1), 1e-12);
	}

	@Test
	public void integrateAndReverseFind() {
		SimpleFunction sin = new SimpleFunction() {
			public double f(double x) {
				return Math.sin(x);
			}
		};
		assertEquals(2, Integrate.qRomb(sin, 0, Math.PI, 1e-10), 1e-10);
		assertEquals(1 - Math.exp(-2), Integrate.qRombXGaussian(0, 2, 1e-10), 1e-10);
		SimpleFunction cube = new SimpleFunction() {
			public double f(double x) {
				return x * x * x;
			}
		};
		ReverseFinder finder = new ReverseFinder(cube, 1e-9);
		assertEquals(3, finder.getX(27), 1e-9);
		assertEquals(-1, finder.getX(2e6), 0);
		finder.setMin(-10);
		assertEquals(-2, finder.getX(-8), 1e-9);
	}

	@Test
	public void polySampKeepsFluxOnAShiftedGrid() {
		Random random = new Random(3);
		double[][] src = new double[10][8];
		double sum = 0;
		for (double[] row : src) {
			for (int j = 0; j < row.length; j++) {
				row[j] = random.nextDouble();
				sum += row[j];
			}
		}
		for (double drizzle : new double[] {1, 0.5}) {
			// destination pixels of the source's size, shifted by 0.5 in x and 0.25 in y, covering it
			double[][] x = new double[12][10];
			double[][] y = new double[12][10];
			for (int r = 0; r < 12; r++) {
				for (int c = 0; c < 10; c++) {
					x[r][c] = c - 1 + 0.5;
					y[r][c] = r - 1 + 0.25;
				}
			}
			double[][] dest = new double[11][9];
			new PolySamp2(src, drizzle, false).polySampIncrement(x, y, dest);
			double destSum = 0;
			for (double[] row : dest) {
				for (double v : row) {
					destSum += v;
				}
			}
			assertEquals(sum, destSum, 1e-9);
			if (drizzle == 1) {
				// covers x 2.5..3.5 and y 4.25..5.25 of the source
				double expected = 0.375 * (src[4][2] + src[4][3]) + 0.125 * (src[5][2] + src[5][3]);
				assertEquals(expected, dest[5][3], 1e-12);
			}
		}
	}

	@Test
	public void integrateSphereSamplesTheWholePhiRange() {
		Simple2dFunction cosPhi = new Simple2dFunction() {
			public double f(double theta, double phi) {
				return Math.cos(phi);
			}
		};
		// cos(phi) over a full turn gives 0; over the half turn AntennaResponse uses, 2 times 2
		assertEquals(0, Integrate.integrateSphere(cosPhi, 0, 1, 0, 2 * Math.PI, 0.01, 0.01), 0.01);
		assertEquals(4, Integrate.integrateSphere(cosPhi, -1, 1, -Math.PI / 2, Math.PI / 2, 0.01, 0.01), 0.001);
	}
}
