/*
 * Wraps Moment.sigmaExpected at a fixed radius as a one-argument SimpleFunction of the true
 * Gaussian width.
 */
package gov.velvetro.eag.sim.extractor;

import gov.velvetro.eag.util.astronomy.SimpleFunction;

public class SigmaExpected extends SimpleFunction {

	double radius;
	public SigmaExpected(double radiusIn) {
		this.radius=radiusIn;
	}
	@Override
	public double f(double sigmaIn) {
		return Moment.sigmaExpected(sigmaIn,radius);
	}
}
