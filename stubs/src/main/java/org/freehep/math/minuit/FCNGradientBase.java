/*
 * Small replacement, written for this project, of FCNGradientBase from FreeHEP jminuit
 * (org.freehep.math.minuit), which no registry serves: a function that also gives its gradient.
 */
package org.freehep.math.minuit;

public interface FCNGradientBase extends FCNBase {
	/** @return the partial derivatives of valueOf at par, one per parameter */
	double[] gradient(double[] par);
}
