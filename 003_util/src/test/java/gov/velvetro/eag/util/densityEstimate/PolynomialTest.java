package gov.velvetro.eag.util.densityEstimate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class PolynomialTest {

	/** points on 1 + 2x with the last one 5 too high; errors 1, the last one's 1000 */
	static ArrayList<double[]> line(boolean withErrors) {
		ArrayList<double[]> xys = new ArrayList<double[]>();
		for (int i = 0; i < 10; i++) {
			double x = 0.5 * i;
			double y = 1 + 2 * x + (i == 9 ? 5 : 0);
			xys.add(withErrors ? new double[] {x, y, i == 9 ? 1000 : 1} : new double[] {x, y});
		}
		return xys;
	}

	@Test
	public void polynomial1DFits() {
		// the outlier's large error takes it out of the weighted fit only
		assertArrayEquals(new double[] {1, 2}, new Polynomial1D(line(true), 1).getParameters(), 1e-4);
		double[] unweighted = new Polynomial1D(line(false), 1).getParameters();
		assertEquals(0.2727, unweighted[0], 1e-4);
		assertEquals(2.5455, unweighted[1], 1e-4);

		// a given a_0 is held and only a_1 is fitted
		ArrayList<double[]> xys = line(false);
		xys.remove(9);
		double[] slope = new Polynomial1D(xys, 1, null, null, new double[] {3, Double.NaN}).getParameters();
		assertEquals(3, slope[0], 0);
		assertEquals(1.2941, slope[1], 1e-4);
	}

	@Test
	public void polynomial2DFits() {
		double[] a = {1, -2, 0.5, 1, -0.3, 2};
		Polynomial2D known = new Polynomial2D(a);
		ArrayList<double[]> xyz = new ArrayList<double[]>();
		ArrayList<double[]> xyzw = new ArrayList<double[]>();
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				double x = 0.5 * i;
				double y = 0.3 * j;
				xyz.add(new double[] {x, y, known.value(x, y)});
				xyzw.add(new double[] {x, y, known.value(x, y), 0.1 + 0.01 * i});
			}
		}
		assertArrayEquals(a, new Polynomial2D(xyz, 2).getParams(), 1e-10);
		assertArrayEquals(a, new Polynomial2D(xyzw, 2).getParams(), 1e-10);
		Polynomial2D chi2 = new Polynomial2D(xyz, 2, true);
		assertArrayEquals(a, chi2.getParams(), 1e-6);
		assertEquals(6, chi2.getErrs().length);
	}

	@Test
	public void weightedFitsAreChiSquareFits() {
		// unequal errors and noise of one error's size; the expected values are numpy's fits
		// with each residual divided by its error
		ArrayList<double[]> xyw = new ArrayList<double[]>();
		ArrayList<double[]> xyzw = new ArrayList<double[]>();
		for (int i = 0; i < 25; i++) {
			double err = 0.05 + 0.1 * (i % 4);
			double noise = err * Math.sin(7.3 * i);
			double x = 0.2 * i;
			xyw.add(new double[] {x, 1.5 - 0.7 * x + 0.25 * x * x + noise, err});
			double u = 0.5 * (i % 5);
			double v = 0.3 * (i / 5);
			xyzw.add(new double[] {u, v, 1 - 2 * u + 0.5 * v + noise, err});
		}
		assertArrayEquals(new double[] {1.49711314, -0.69292916, 0.24808045},
				new Polynomial1D(xyw, 2).getParameters(), 1e-6);
		assertArrayEquals(new double[] {1.01314, -2.01185952, 0.49489974},
				new Polynomial2D(xyzw, 1).getParams(), 1e-6);
	}
}
