package gov.velvetro.eag.util.densityEstimate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class HistogramFitTest {

	/** a histogram whose bins hold width times f at the bin centre, f a density */
	static Histogram histogram(int nBin, double min, double max, FitFunction f) {
		Histogram hg = new Histogram("h", "x", "n", nBin, min, max);
		for (int i = 0; i < nBin; i++) {
			hg.fill(hg.getBinPos(i), hg.getBinWidth(i) * f.valueAt(hg.getBinPos(i)));
		}
		return hg;
	}

	@Test
	public void gaussianFit() {
		Histogram hg = histogram(40, -5, 5, new FitFunctionGaussian(0.7, 1.3, 1000));
		FitFunctionGaussian fit = hg.fitGaussian();
		assertTrue(fit.functionMinimum.isValid());
		assertArrayEquals(new double[] {0.7, 1.3, 1000}, fit.getParameters(), 1e-3);
		assertEquals(0, hg.getFitChi2(), 1e-8);
		assertTrue(fit.getErrors()[0] > 0);

		// a fixed sigma keeps its start value, the moment of the binned data
		FitFunctionGaussian fixed = hg.fitGaussian(false, true, false);
		assertEquals(hg.getSigma(hg.getMean()), fixed.getParameter("sigma"), 0);
		assertEquals(0.7, fixed.getParameter("mean"), 1e-3);
	}

	@Test
	public void exponentialAndPolynomialFits() {
		FitFunctionExponentials decay = new FitFunctionExponentials(1);
		decay.setParameters(new double[] {-1.5, 500});
		assertArrayEquals(new double[] {-1.5, 500}, histogram(20, 0, 4, decay).fitExponential().getParameters(), 1e-3);

		FitFunctionPolynomial quadratic = new FitFunctionPolynomial(2);
		quadratic.setParameters(new double[] {1, 2, 3});
		Histogram hg = histogram(20, 0, 2, quadratic);
		assertArrayEquals(new double[] {1, 2, 3}, hg.fitPolynomial(2, false, null).getParameters(), 1e-10);
		assertArrayEquals(new double[] {1, 2, 3}, hg.fitPolynomial(2, true, null).getParameters(), 1e-10);
	}

	@Test
	public void gaussianFitErrorsAreChiSquareErrors() {
		// 5000 draws of N(3.7, 1.3): the mean's error is sigma/sqrt(N) = 0.0184, and the reduced
		// chi-square of Poisson bins is near 1
		Histogram hg = new Histogram("h", "x", "n", 60, -2, 9.5);
		Random random = new Random(7);
		for (int i = 0; i < 5000; i++) {
			hg.fill(3.7 + 1.3 * random.nextGaussian());
		}
		FitFunctionGaussian fit = hg.fitGaussian();
		assertEquals(3.7, fit.getParameter("mean"), 0.06);
		assertEquals(1.3 / Math.sqrt(5000), fit.getErrors()[0], 0.003);
		assertEquals(1, hg.getFitChi2(), 0.4);
	}
}
