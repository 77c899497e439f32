package gov.velvetro.eag.sim.pixel;

import java.io.PrintStream;

/**
 * This class applies a piecewise linear pixel gain.
 * For example, a set of points might be
 * 	double[] valueIn = {0.0, 100.0, 200.0, 300.0, 400.0, 500.0, 600.0};
 *	double[] valueOut = {0.0, 100.0, 150.0, 150.0, 150.0, 150.0, 300.0};
 *This works by finding the valueIn interval containing
 *the input pixel value and then using a linear interpolation between
 *the corresponding valueOut points. Values outside the range are
 *clamped to the first or last valueOut.
 */
public class PixelValueTransformationGainPiecewiseLinear implements PixelValueTransformation {
	private String name;
	private double[] valueIn;
	private double[] valueOut;

	/**
	 * valueIn must increase for the search and interpolation to hold. Both arrays are kept by
	 * reference, so later changes to them alter the gain.
	 */
	public PixelValueTransformationGainPiecewiseLinear(double[] valueIn, double[] valueOut, String name) throws Exception{
		if(valueIn == null || valueOut == null || valueIn.length != valueOut.length || valueIn.length < 2) {
			throw(new Exception("lengths of x and y must be the same and > 1"));
		}
		this.valueIn = valueIn;
		this.valueOut = valueOut;
		this.name = name;
	} 

	public double transform(double x) {
		// Index 0 is treated as below the first point and index >= length as beyond the last.
		// Otherwise x lies between valueIn[index-1] and valueIn[index].
		int index = Profiles.binarySearch(valueIn, x);
		if(index == 0) {
			return valueOut[0];
		}
		else if(index >= valueOut.length) {
			return valueOut[valueOut.length - 1];
		}
		else {
			// With the class example, x=150 gives 100 + (150-100)*(150-100)/(200-100) = 125.
			return valueOut[index - 1] + 
				(x - valueIn[index - 1]) * (valueOut[index] - valueOut[index - 1])/(valueIn[index] - valueIn[index - 1]);
		}
	}

	public double transform(double x, double row, double col) {
		return transform(x);
	}

	public String getName() {
		return name;
	}

	public void report(PrintStream ps) {
		ps.println("      name=" + name + "  piecewise gain with n endpoints = " + valueIn.length);
	}
}
