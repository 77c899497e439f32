/*
 * Small replacement, written for this project, of FCNBase from FreeHEP jminuit
 * (org.freehep.math.minuit), which no registry serves: the function that MnMigrad, MnMinimize
 * and MnMinos minimise.
 */
package org.freehep.math.minuit;

public interface FCNBase {
	/** @return the function value at the parameter values par, in the order they were added */
	double valueOf(double[] par);
}
