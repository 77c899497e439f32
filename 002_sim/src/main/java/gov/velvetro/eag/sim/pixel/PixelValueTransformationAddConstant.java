package gov.velvetro.eag.sim.pixel;

import java.io.PrintStream;

/**
 * 
 * An example of an instance of PixelValueTransformation.
 * <p>
 * This class adds a constant value to pixel fluxes.  The constant may
 * be negative thus allowing implementation of bias subtraction.
 *
 * 
 */
public class PixelValueTransformationAddConstant implements PixelValueTransformation {
	String name="unknown";
	private double constant;
	
	public PixelValueTransformationAddConstant(double constant,String name) {
		this.constant=constant;
		this.name=name;
	}
	
	/**
	 * Adds 0.0, so values pass unchanged.
	 */
	public PixelValueTransformationAddConstant() {
		this(0.0,"identity");
	}

	/**
	 * Row and column are ignored, so every pixel gets the same constant. A negative constant
	 * subtracts.
	 */
	public double transform(double x) {return x+constant;}

	@Override
	public double transform(double x, double row, double col) {
		return transform(x);
	}

	@Override
	public String getName() {
		return name;
	}
	
	public void report(PrintStream ps) {
		ps.println("      name="+name+"  add constant="+constant);
	}
}
