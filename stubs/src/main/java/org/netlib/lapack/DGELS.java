/*
 * Small replacement, written for this project, of the f2j "simple" LAPACK wrapper
 * org.netlib.lapack.DGELS, which no registry serves: it takes 2-D arrays, hands on to the served
 * org.netlib.lapack.Dgels (net.sourceforge.f2j:arpack_combined_all) in column-major form through
 * org.netlib.util.MatConv, and copies the results back into the 2-D arrays.
 */
package org.netlib.lapack;

import org.netlib.util.MatConv;
import org.netlib.util.intW;

public class DGELS {
	/**
	 * Least squares or minimum norm solution of op(A) X = B with A m by n; on return the leading
	 * rows of b hold X.
	 */
	public static void DGELS(String trans, int m, int n, int nrhs, double[][] a, double[][] b,
			double[] work, int lwork, intW info) {
		double[] a1 = MatConv.doubleTwoDtoOneD(a);
		double[] b1 = MatConv.doubleTwoDtoOneD(b);
		Dgels.dgels(trans, m, n, nrhs, a1, 0, a.length, b1, 0, b.length, work, 0, lwork, info);
		MatConv.copyOneDintoTwoD(a, a1);
		MatConv.copyOneDintoTwoD(b, b1);
	}
}
