/*
 * Small replacement, written for this project, of FunctionMinimum from FreeHEP jminuit
 * (org.freehep.math.minuit), which no registry serves: the result of one minimisation.
 */
package org.freehep.math.minuit;

public class FunctionMinimum {
	private final MnUserParameters parameters;
	private final double fval;
	private final double edm;
	private final int nfcn;
	private final boolean valid;

	FunctionMinimum(MnUserParameters parameters, double fval, double edm, int nfcn, boolean valid) {
		this.parameters = parameters;
		this.fval = fval;
		this.edm = edm;
		this.nfcn = nfcn;
		this.valid = valid;
	}

	/** @return the parameters at the minimum, with errors from the curvature */
	public MnUserParameters userParameters() {
		return parameters;
	}

	/** @return the state at the minimum; it gives the parameter values by index */
	public MnUserParameters userState() {
		return parameters;
	}

	public double fval() {
		return fval;
	}

	/** @return true if the estimated distance to the minimum is small and the curvature positive */
	public boolean isValid() {
		return valid;
	}

	@Override
	public String toString() {
		return String.format("%n valid=%b fval=%g edm=%g nfcn=%d%n%s", valid, fval, edm, nfcn, parameters);
	}
}
