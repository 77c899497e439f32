package gov.velvetro.eag.sim.pixel.wavelet;

import java.io.PrintStream;

/**
 * Downhill simplex (Nelder-Mead) minimization of fChiSquare over the variables that
 * setupOptimization defines. Subclasses read the trial values from m_variable[...].fvalue in
 * fChiSquare; Optimize ends with one more fChiSquare call at the best point found.
 */
public abstract class SimplexOptimize {

	/** Number of variables, and how many of them are fitted; the others keep their fvalue. */
	int m_inum_total_variables;
	int m_inum_opt_variables;
	COptimizeVariable[] m_variable;
	/** m_ilookup[i] is the index in m_variable of fitted variable i. */
	int[] m_ilookup;
	/** When set, every iteration's best chi-square and point are printed here. */
	PrintStream m_FwriteAmoebaText;
	/** 1: stop after m_fsim_limit iterations at the latest; otherwise only the tolerance stops. */
	int m_iopt_limit_type;
	double m_fsim_limit;

	abstract void setupOptimization();

	abstract double fChiSquare();

	/** fChiSquare at point x of the fitted variables, each first kept within its fmin and fmax. */
	private double evaluate(double[] x) {
		for (int i = 0; i < m_inum_opt_variables; i++) {
			COptimizeVariable variable = m_variable[m_ilookup[i]];
			x[i] = Math.max(variable.fmin, Math.min(variable.fmax, x[i]));
			variable.fvalue = x[i];
		}
		return fChiSquare();
	}

	/** The point a fraction f of the way from c to w (negative f: beyond c, away from w). */
	private static double[] along(double[] c, double[] w, double f) {
		double[] x = new double[c.length];
		for (int i = 0; i < c.length; i++) {
			x[i] = c[i] + f * (w[i] - c[i]);
		}
		return x;
	}

	/**
	 * Minimizes from the variables' fvalue, with a first simplex of one fstep along each fitted
	 * variable, until the worst and best chi-square of the simplex agree to the fraction tol.
	 */
	void Optimize(double tol) {
		int n = m_inum_opt_variables;
		double[][] p = new double[n + 1][n];
		double[] y = new double[n + 1];
		for (int j = 0; j <= n; j++) {
			for (int i = 0; i < n; i++) {
				COptimizeVariable variable = m_variable[m_ilookup[i]];
				p[j][i] = variable.fvalue + (i == j - 1 ? variable.fstep : 0.0);
			}
			y[j] = evaluate(p[j]);
		}
		int ilo = 0;
		for (int iter = 0; m_iopt_limit_type != 1 || iter < m_fsim_limit; iter++) {
			int ihi = 0;
			ilo = 0;
			for (int j = 1; j <= n; j++) {
				if (y[j] < y[ilo]) ilo = j;
				if (y[j] > y[ihi]) ihi = j;
			}
			int inhi = ilo;
			for (int j = 0; j <= n; j++) {
				if (j != ihi && y[j] > y[inhi]) inhi = j;
			}
			if (m_FwriteAmoebaText != null) {
				m_FwriteAmoebaText.println(iter + " " + y[ilo] + " " + java.util.Arrays.toString(p[ilo]));
			}
			if (2.0 * Math.abs(y[ihi] - y[ilo]) <= tol * (Math.abs(y[ihi]) + Math.abs(y[ilo]) + 1.0e-20)) {
				break;
			}
			double[] centroid = new double[n];
			for (int j = 0; j <= n; j++) {
				for (int i = 0; j != ihi && i < n; i++) {
					centroid[i] += p[j][i] / n;
				}
			}
			double[] xr = along(centroid, p[ihi], -1.0);
			double yr = evaluate(xr);
			if (yr < y[ilo]) {
				double[] xe = along(centroid, p[ihi], -2.0);
				double ye = evaluate(xe);
				p[ihi] = ye < yr ? xe : xr;
				y[ihi] = Math.min(ye, yr);
			} else if (yr < y[inhi]) {
				p[ihi] = xr;
				y[ihi] = yr;
			} else {
				// contract halfway toward the better of the reflected and the worst point
				double[] xc = along(centroid, yr < y[ihi] ? xr : p[ihi], 0.5);
				double yc = evaluate(xc);
				if (yc < Math.min(yr, y[ihi])) {
					p[ihi] = xc;
					y[ihi] = yc;
				} else {
					// shrink the simplex toward its best point
					for (int j = 0; j <= n; j++) {
						if (j != ilo) {
							p[j] = along(p[ilo], p[j], 0.5);
							y[j] = evaluate(p[j]);
						}
					}
				}
			}
		}
		for (int j = 0; j <= n; j++) {
			if (y[j] < y[ilo]) ilo = j;
		}
		evaluate(p[ilo]);
	}
}
