/*
 * Adds sigma times the next draw of the supplied SimRandomNormal to each pixel value, whatever its
 * row and column. The positional transform just passes the value to the one-argument form, and
 * setSeed sets the seed index of that same generator.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandomNormal;

import java.io.PrintStream;

/**
 * This class adds gaussian noise as the pixel value transformation. For another example, see
 * PixelValueTransformationGainPiecewiseLinear()
 */
public class PixelValueTransformationConstantGaussianNoise implements PixelValueTransformation {
	private String name;
	private double sigma;
	
	SimRandomNormal simRandomNormal;

	public PixelValueTransformationConstantGaussianNoise(double sigma, String name, SimRandomNormal simRandomNormal) {
		this.sigma = sigma;
		this.name = name;
		this.simRandomNormal = simRandomNormal;
	}
	
	public PixelValueTransformationConstantGaussianNoise() throws Exception {
		// With sigma 0.0 the result is x unchanged, so 12.5 stays 12.5, but a draw is still
		// requested.
		this(0.0, "zero width gaussian", new SimRandomNormal());
	}

	public double transform(double x) {
		return x + sigma*simRandomNormal.next();
	}

	public double transform(double x, double row, double col) {
		return transform(x);
	}

	public String getName() {
		return name;
	}
	
	public void setSeed(int seedIndex) {
		simRandomNormal.setIseedIndex(seedIndex);
	}

	public void report(PrintStream ps) {
		ps.println("      name=" + name + "  gauss noise sigma=" + sigma);
	}
	
}
