/*
 * Small replacement, written for this project, of MnApplication from FreeHEP jminuit
 * (org.freehep.math.minuit), which no registry serves. It holds the minimiser: a variable-metric
 * (BFGS) method with a backtracking line search in the internal coordinates of the free
 * parameters, stopping when the estimated distance to the minimum,
 * edm = g'Vg/2, is below 1e-10 * errorDef. Parameter errors then come from the curvature:
 * the covariance is 2 * errorDef * inverse(Hessian), with errorDef 1 and the Hessian taken by
 * finite differences at the minimum. The matrix inverse is commons-math3's.
 */
package org.freehep.math.minuit;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.NonPositiveDefiniteMatrixException;

public abstract class MnApplication {

	static final double ERROR_DEF = 1.0;

	final FCNBase fcn;
	MnUserParameters parameters;
	private boolean useAnalyticalDerivatives = true;

	MnApplication(FCNBase fcn, MnUserParameters parameters) {
		this.fcn = fcn;
		this.parameters = parameters.copy();
	}

	/** if false, the gradient of an FCNGradientBase is not called and differences are used */
	public void setUseAnalyticalDerivatives(boolean use) {
		useAnalyticalDerivatives = use;
	}

	/** minimises from the current parameter values, which then hold the result */
	public FunctionMinimum minimize() {
		FunctionMinimum retval = new Minimizer().run();
		parameters = retval.userParameters().copy();
		return retval;
	}

	public double[] params() {
		return parameters.values();
	}

	public double[] errors() {
		double[] retval = new double[parameters.size()];
		for (int i = 0; i < retval.length; i++) {
			retval[i] = parameters.error(i);
		}
		return retval;
	}

	public double value(int index) {
		return parameters.value(index);
	}

	public double value(String name) {
		return parameters.value(name);
	}

	/** one minimisation over the free parameters, in internal coordinates */
	private class Minimizer {
		final MnUserParameters up = parameters.copy();
		final int[] free;
		final int n;
		final double[] ext = up.values();
		int nfcn = 0;

		Minimizer() {
			int count = 0;
			for (int i = 0; i < up.size(); i++) {
				if (!up.isFixed(i)) {
					count++;
				}
			}
			free = new int[count];
			count = 0;
			for (int i = 0; i < up.size(); i++) {
				if (!up.isFixed(i)) {
					free[count++] = i;
				}
			}
			n = count;
		}

		double f(double[] u) {
			for (int i = 0; i < n; i++) {
				ext[free[i]] = up.toExternal(free[i], u[i]);
			}
			nfcn++;
			return fcn.valueOf(ext.clone());
		}

		double[] gradient(double[] u, double[] h) {
			double[] g = new double[n];
			if (useAnalyticalDerivatives && fcn instanceof FCNGradientBase) {
				f(u);
				double[] ge = ((FCNGradientBase) fcn).gradient(ext.clone());
				for (int i = 0; i < n; i++) {
					g[i] = ge[free[i]] * up.derivative(free[i], u[i]);
				}
				return g;
			}
			double[] v = u.clone();
			for (int i = 0; i < n; i++) {
				v[i] = u[i] + h[i];
				double fp = f(v);
				v[i] = u[i] - h[i];
				double fm = f(v);
				v[i] = u[i];
				g[i] = (fp - fm) / (2 * h[i]);
			}
			return g;
		}

		/** difference steps: a small part of each parameter's error estimate */
		double[] steps(double[] u, double[][] v) {
			double[] h = new double[n];
			for (int i = 0; i < n; i++) {
				double err = Math.sqrt(2 * ERROR_DEF * v[i][i]);
				if (!(err > 0) || Double.isInfinite(err)) {
					err = Math.abs(up.error(free[i]) / up.derivative(free[i], u[i]));
				}
				if (!(err > 0) || Double.isInfinite(err)) {
					err = 1;
				}
				h[i] = Math.max(1e-3 * err, 1e-10 * (1 + Math.abs(u[i])));
			}
			return h;
		}

		FunctionMinimum run() {
			double[] u = new double[n];
			for (int i = 0; i < n; i++) {
				u[i] = up.toInternal(free[i]);
			}
			double fu = f(u);
			if (n == 0) {
				return new FunctionMinimum(up, fu, 0, nfcn, true);
			}
			double[][] v = startMetric(u, fu);
			double[] h = steps(u, v);
			double[] g = gradient(u, h);
			double edm = edm(g, v);
			int maxfcn = 2000 + 1000 * n + 50 * n * n;
			boolean converged = edm < 1e-10 * ERROR_DEF;
			while (!converged && nfcn < maxfcn) {
				double[] d = times(v, g);
				double slope = 0;
				for (int i = 0; i < n; i++) {
					d[i] = -d[i];
					slope += g[i] * d[i];
				}
				if (!(slope < 0)) {
					v = startMetric(u, fu);
					continue;
				}
				// backtracking line search with quadratic interpolation
				double alpha = 1;
				double[] un = new double[n];
				double fn = Double.NaN;
				boolean accepted = false;
				for (int iter = 0; iter < 30; iter++) {
					for (int i = 0; i < n; i++) {
						un[i] = u[i] + alpha * d[i];
					}
					fn = f(un);
					if (fn <= fu + 1e-4 * alpha * slope) {
						accepted = true;
						break;
					}
					double next = -slope * alpha * alpha / (2 * (fn - fu - slope * alpha));
					alpha = Double.isNaN(next) ? alpha / 10 : Math.max(alpha / 10, Math.min(alpha / 2, next));
				}
				if (!accepted) {
					break;
				}
				h = steps(un, v);
				double[] gn = gradient(un, h);
				double[] s = new double[n];
				double[] y = new double[n];
				double sy = 0;
				for (int i = 0; i < n; i++) {
					s[i] = un[i] - u[i];
					y[i] = gn[i] - g[i];
					sy += s[i] * y[i];
				}
				if (sy > 0) {
					v = bfgs(v, s, y, sy);
				}
				u = un;
				fu = fn;
				g = gn;
				edm = edm(g, v);
				converged = edm < 1e-10 * ERROR_DEF;
			}
			// errors from the curvature at the minimum
			double[][] cov = invert(hessian(u, fu, steps(u, v)));
			boolean posdef = cov != null;
			if (!posdef) {
				cov = v;
			}
			for (int i = 0; i < n; i++) {
				up.setValue(free[i], up.toExternal(free[i], u[i]));
				up.setError(free[i], Math.sqrt(2 * ERROR_DEF * cov[i][i]) * Math.abs(up.derivative(free[i], u[i])));
			}
			boolean valid = posdef && edm < 2e-4 * ERROR_DEF;
			return new FunctionMinimum(up, fu, edm, nfcn, valid);
		}

		/** diagonal inverse curvature from second differences along each parameter's step */
		double[][] startMetric(double[] u, double fu) {
			double[][] v = new double[n][n];
			double[] w = u.clone();
			for (int i = 0; i < n; i++) {
				double h = Math.abs(up.error(free[i]) / up.derivative(free[i], u[i]));
				if (!(h > 0) || Double.isInfinite(h)) {
					h = 0.1 * (1 + Math.abs(u[i]));
				}
				w[i] = u[i] + h;
				double fp = f(w);
				w[i] = u[i] - h;
				double fm = f(w);
				w[i] = u[i];
				double g2 = (fp - 2 * fu + fm) / (h * h);
				v[i][i] = g2 > 0 ? 1 / g2 : h * h;
			}
			return v;
		}

		double[][] hessian(double[] u, double fu, double[] h) {
			double[][] a = new double[n][n];
			double[] w = u.clone();
			for (int i = 0; i < n; i++) {
				w[i] = u[i] + h[i];
				double fp = f(w);
				w[i] = u[i] - h[i];
				double fm = f(w);
				w[i] = u[i];
				a[i][i] = (fp - 2 * fu + fm) / (h[i] * h[i]);
				for (int j = 0; j < i; j++) {
					double sum = 0;
					for (int k = 0; k < 4; k++) {
						double si = (k & 1) == 0 ? 1 : -1;
						double sj = (k & 2) == 0 ? 1 : -1;
						w[i] = u[i] + si * h[i];
						w[j] = u[j] + sj * h[j];
						sum += si * sj * f(w);
					}
					w[i] = u[i];
					w[j] = u[j];
					a[i][j] = a[j][i] = sum / (4 * h[i] * h[j]);
				}
			}
			return a;
		}
	}

	static double edm(double[] g, double[][] v) {
		double[] vg = times(v, g);
		double retval = 0;
		for (int i = 0; i < g.length; i++) {
			retval += g[i] * vg[i];
		}
		return retval / 2;
	}

	static double[] times(double[][] v, double[] g) {
		double[] retval = new double[g.length];
		for (int i = 0; i < g.length; i++) {
			for (int j = 0; j < g.length; j++) {
				retval[i] += v[i][j] * g[j];
			}
		}
		return retval;
	}

	/** BFGS update of the inverse Hessian: (I - r s y')V(I - r y s') + r s s', r = 1/(s'y) */
	static double[][] bfgs(double[][] v, double[] s, double[] y, double sy) {
		int n = s.length;
		double[] vy = times(v, y);
		double yvy = 0;
		for (int i = 0; i < n; i++) {
			yvy += y[i] * vy[i];
		}
		double[][] retval = new double[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				retval[i][j] = v[i][j] - (s[i] * vy[j] + vy[i] * s[j]) / sy + (1 + yvy / sy) * s[i] * s[j] / sy;
			}
		}
		return retval;
	}

	/** @return the inverse of the symmetric matrix a, or null if a is not positive definite */
	static double[][] invert(double[][] a) {
		try {
			return new CholeskyDecomposition(new Array2DRowRealMatrix(a), 1e-6, 0).getSolver().getInverse().getData();
		} catch (NonPositiveDefiniteMatrixException e) {
			return null;
		}
	}
}
