/*
 * Small replacement, written for this project, of MnMigrad from FreeHEP jminuit
 * (org.freehep.math.minuit), which no registry serves: the variable-metric minimisation of
 * MnApplication.
 */
package org.freehep.math.minuit;

public class MnMigrad extends MnApplication {
	public MnMigrad(FCNBase fcn, MnUserParameters parameters) {
		super(fcn, parameters);
	}
}
