/*
 * Small replacement, written for this project, of com.imsl.math.Sfun from the IMSL library,
 * which no registry serves: the special function DetectorObjectProfile calls.
 */
package com.imsl.math;

public final class Sfun {
	private Sfun() {
	}

	/** @return the inverse hyperbolic cosine, log(x + sqrt(x^2 - 1)); NaN below 1 */
	public static double acosh(double x) {
		return Math.log(x + Math.sqrt(x * x - 1));
	}
}
