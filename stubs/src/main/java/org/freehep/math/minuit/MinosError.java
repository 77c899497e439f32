/*
 * Small replacement, written for this project, of MinosError from FreeHEP jminuit
 * (org.freehep.math.minuit), which no registry serves: the asymmetric errors MnMinos finds.
 */
package org.freehep.math.minuit;

public class MinosError {
	private final double lower;
	private final double upper;

	MinosError(double lower, double upper) {
		this.lower = lower;
		this.upper = upper;
	}

	/** @return the (negative) distance from the minimum down to where the function rises by errDef */
	public double lower() {
		return lower;
	}

	/** @return the (positive) distance from the minimum up to where the function rises by errDef */
	public double upper() {
		return upper;
	}
}
