/*
 * Small replacement, written for this project, of MnMinimize from FreeHEP jminuit
 * (org.freehep.math.minuit), which no registry serves: the minimisation of MnApplication, run a
 * second time from where the first stopped when the first is not valid.
 */
package org.freehep.math.minuit;

public class MnMinimize extends MnApplication {
	public MnMinimize(FCNBase fcn, MnUserParameters parameters) {
		super(fcn, parameters);
	}

	@Override
	public FunctionMinimum minimize() {
		FunctionMinimum retval = super.minimize();
		return retval.isValid() ? retval : super.minimize();
	}
}
