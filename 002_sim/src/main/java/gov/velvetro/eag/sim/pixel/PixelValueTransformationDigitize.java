/*
 * Turns pixel values into unsigned nBits integers by clamping and flooring, whatever the row and
 * column.
 */
package gov.velvetro.eag.sim.pixel;

import java.io.PrintStream;

public class PixelValueTransformationDigitize implements PixelValueTransformation {
	private String name;
	private int nBits;
	private double maxValue;

	public PixelValueTransformationDigitize(int nBits, String name) {
		this.name = name;
		this.nBits = nBits;
		// Exclusive upper bound: 16 bits gives 65536, so the largest output is 65535.0.
		maxValue = Math.pow(2.0, nBits);
	}
	
	public PixelValueTransformationDigitize() {
		this(16, "sixteen bit digitization");
	}

	public double transform(double x) {
		// Negative values clamp to 0.0, and in-range values are floored, so 1234.7 becomes 1234.0.
		if(x < 0.0) {
			return 0.0;
		}
		else if(x >= maxValue) {
			return maxValue - 1.0;
		}
		else {
			return Math.floor(x);
		}
	}

	public double transform(double x, double row, double col) {
		return transform(x);
	}

	public String getName() {
		return name;
	}

	public void report(PrintStream ps) {
		ps.println("      name=" + name + "  digitize with nBits=" + nBits);
	}
}
