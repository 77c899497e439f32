/*
 * Wraps Moment.sigmaExpectedWindowed as a one-argument SimpleFunction of the true width, with the
 * radius and the weight width fixed when the object is built.
 */
package gov.velvetro.eag.sim.extractor;

import gov.velvetro.eag.util.astronomy.SimpleFunction;

public class SigmaWindowedExpected extends SimpleFunction {

	double radius;
	double sigmaWindow;
	public SigmaWindowedExpected(double radiusIn, double sigmaWindowIn) {
		this.radius=radiusIn;
		this.sigmaWindow=sigmaWindowIn;
	}
	@Override
	public double f(double sigmaTrue) {
		return Moment.sigmaExpectedWindowed(radius, sigmaWindow, sigmaTrue);
	}
}
