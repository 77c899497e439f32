/*
 * Small replacement, written for this project, of MnMinos from FreeHEP jminuit
 * (org.freehep.math.minuit), which no registry serves. For a parameter it finds, on each side of
 * the minimum, where the function minimised over the other free parameters rises by errDef above
 * the minimum: commons-math3's Brent solver finds that crossing once it is bracketed, starting
 * from the parabolic error.
 */
package org.freehep.math.minuit;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.solvers.BrentSolver;

public class MnMinos {
	private final FCNBase fcn;
	private final FunctionMinimum minimum;

	public MnMinos(FCNBase fcn, FunctionMinimum minimum) {
		this.fcn = fcn;
		this.minimum = minimum;
	}

	/** @return the errors of parameter par where the function rises by 1 */
	public MinosError minos(int par) {
		return minos(par, MnApplication.ERROR_DEF);
	}

	/** @return the errors of parameter par where the function rises by errDef */
	public MinosError minos(int par, double errDef) {
		return new MinosError(-crossing(par, -1, errDef), crossing(par, 1, errDef));
	}

	private double crossing(final int par, final int sign, final double errDef) {
		final MnUserParameters best = minimum.userParameters();
		// errors at the minimum are for a rise of 1; they scale with its square root
		double step = best.error(par) * Math.sqrt(errDef / MnApplication.ERROR_DEF);
		if (!(step > 0) || Double.isInfinite(step)) {
			step = 1;
		}
		UnivariateFunction rise = new UnivariateFunction() {
			public double value(double t) {
				return profile(best, par, best.value(par) + sign * t) - minimum.fval() - errDef;
			}
		};
		double hi = step;
		for (int i = 0; i < 50 && rise.value(hi) < 0; i++) {
			hi *= 2;
		}
		return new BrentSolver(1e-9 * step).solve(1000, rise, 0, hi);
	}

	/** @return the minimum of the function over the other free parameters, par held at value */
	private double profile(MnUserParameters best, int par, double value) {
		MnUserParameters up = best.copy();
		up.setValue(par, value);
		up.fix(par);
		return new MnMigrad(fcn, up).minimize().fval();
	}
}
