package gov.velvetro.eag.util.densityEstimate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.colt.list.DoubleArrayList;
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

	@Test
	public void gaussianIntegralIsItsNormalization() {
		// the normalization is the area under valueAt, whatever sigma: all of it is 100, and
		// mean plus or minus one sigma holds 68.27
		FitFunctionGaussian gaussian = new FitFunctionGaussian(1, 2, 100);
		assertEquals(100, gaussian.integrate(-50, 50), 1e-9);
		assertEquals(68.27, gaussian.integrate(-1, 3), 0.01);
	}

	@Test
	public void poissonForLargeMeansAndItsFitFunctionText() {
		// P(150; 150) = 0.0325554, though 150^150 alone overflows a double
		assertEquals(0.0325554, new PoissonDistribution(150).f(150), 1e-7);
		assertEquals(2 * Math.exp(-2), new PoissonDistribution(2).f(2), 1e-12);
		// the two-parameter fit function prints sqrt(mean)/sqrt(normalization)
		assertTrue(new FitFunctionPoisson(4, 100).toString().contains("expectedMeanSigma=0.2"));
	}

	@Test
	public void variableBinWidthHistogramHoldsTheLargestValue() {
		// 1..10 in 3 bins from 1, 4 and 7: the last bin holds 7, 8, 9 and 10
		DoubleArrayList values = new DoubleArrayList(new double[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
		HistogramVariableBinWidth hg = new HistogramVariableBinWidth("h", "x", values, 3);
		assertEquals(3, hg.getNBin());
		assertEquals(4, hg.getContents(2), 0);
		assertEquals(10, hg.getContents(), 0);
		assertEquals(0, hg.getOverflow(), 0);
	}
}
