/*
 * Small replacement, written for this project, of the f2j "simple" LAPACK wrapper
 * org.netlib.lapack.DGGGLM, which no registry serves: it takes 2-D arrays, hands on to the served
 * org.netlib.lapack.Dggglm (net.sourceforge.f2j:arpack_combined_all) in column-major form through
 * org.netlib.util.MatConv, and copies the results back into the 2-D arrays.
 */
package org.netlib.lapack;

import org.netlib.util.MatConv;
import org.netlib.util.intW;

public class DGGGLM {
	/**
	 * Solves the general Gauss-Markov linear model: minimise ||y|| subject to d = A x + B y, with
	 * A n by m and B n by p. lwork = -1 only puts the best workspace size in work[0].
	 */
	public static void DGGGLM(int n, int m, int p, double[][] a, double[][] b, double[] d,
			double[] x, double[] y, double[] work, int lwork, intW info) {
		double[] a1 = MatConv.doubleTwoDtoOneD(a);
		double[] b1 = MatConv.doubleTwoDtoOneD(b);
		Dggglm.dggglm(n, m, p, a1, 0, a.length, b1, 0, b.length, d, 0, x, 0, y, 0, work, 0, lwork, info);
		MatConv.copyOneDintoTwoD(a, a1);
		MatConv.copyOneDintoTwoD(b, b1);
	}
}
