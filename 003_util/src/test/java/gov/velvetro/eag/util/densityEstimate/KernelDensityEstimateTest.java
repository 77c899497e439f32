package gov.velvetro.eag.util.densityEstimate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KernelDensityEstimateTest {

	@Test
	public void epanechnikovEstimateIsADensity() {
		// one value at 0, kernel width 2: the estimate peaks at 0.75 and integrates to 1
		KernelDensityEstimate kde = new KernelDensityEstimate(-2, 2, 400, new EpanechnikovKernel(2));
		kde.add(0);
		double[] density = kde.getEstimates();
		assertEquals(0.75, density[200], 1e-12);
		double area = 0;
		for (double d : density) {
			area += d * 0.01;
		}
		assertEquals(1, area, 1e-4);
	}

	@Test
	public void fractionalWeightsAreNormalizedByTheirSum() {
		// half a point at 0 is still a density peaking at 0.75; so are 0.5 + 1.5 points there
		KernelDensityEstimate kde = new KernelDensityEstimate(-2, 2, 400, new EpanechnikovKernel(2));
		kde.add(0, 0.5);
		assertEquals(0.75, kde.getEstimates()[200], 1e-12);
		kde.add(0, 1.5);
		assertEquals(0.75, kde.getEstimates()[200], 1e-12);
		assertEquals(2, kde.getNPoints(), 0);
	}
}
