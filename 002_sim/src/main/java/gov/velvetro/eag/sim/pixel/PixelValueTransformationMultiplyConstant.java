package gov.velvetro.eag.sim.pixel;

import java.io.PrintStream;

/**
 * This is the simplest example of a PixelValueTransformation. It
 * just multiplies by a constant. It's useful as a gain adjustment.
 * For another example, see PixelValueTransformationGainPiecewiseLinear()
 */
public class PixelValueTransformationMultiplyConstant implements PixelValueTransformation {
	String name = "unknown";
	private double constant;
	

	public PixelValueTransformationMultiplyConstant(double constant, String name) {
		this.constant = constant;
		this.name = name;	
	}
	
	/**
	 * The default constant 1.0 makes transform return its input unchanged, so the instance can sit
	 * in a chain without effect.
	 */
	public PixelValueTransformationMultiplyConstant() {
		this(1.0, "identity");
	}

	public double transform(double x) {
		return x*constant;
	}

	public double transform(double x, double row, double col) {
		return transform(x);
	}

	public String getName() {
		return name;
	}

	public void report(PrintStream ps) {
		ps.println("      name=" + name + "  multiply constant=" + constant);
	}
}
