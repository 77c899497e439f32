package gov.velvetro.eag.sim.pixel.wavelet;

import java.util.Arrays;

/**
 * Linear algebra and selection on arrays indexed from 1, as the arc fits use them.
 */
public class NR {

	/**
	 * Solves a x = b by Gauss-Jordan elimination with partial pivoting: a[1..n][1..n] is reduced to
	 * the identity and b[1..n][1..m] is replaced by the m solutions. Returns false, leaving the
	 * arrays part-way reduced, when a is singular.
	 */
	static boolean gaussj(double[][] a, int n, double[][] b, int m) {
		for (int icol = 1; icol <= n; icol++) {
			int ipivot = icol;
			for (int irow = icol + 1; irow <= n; irow++) {
				if (Math.abs(a[irow][icol]) > Math.abs(a[ipivot][icol])) {
					ipivot = irow;
				}
			}
			if (a[ipivot][icol] == 0.0) {
				return false;
			}
			double[] swap = a[ipivot];
			a[ipivot] = a[icol];
			a[icol] = swap;
			swap = b[ipivot];
			b[ipivot] = b[icol];
			b[icol] = swap;
			double pivinv = 1.0 / a[icol][icol];
			for (int l = 1; l <= n; l++) {
				a[icol][l] *= pivinv;
			}
			for (int l = 1; l <= m; l++) {
				b[icol][l] *= pivinv;
			}
			for (int irow = 1; irow <= n; irow++) {
				if (irow != icol) {
					double factor = a[irow][icol];
					for (int l = 1; l <= n; l++) {
						a[irow][l] -= factor * a[icol][l];
					}
					for (int l = 1; l <= m; l++) {
						b[irow][l] -= factor * b[icol][l];
					}
				}
			}
		}
		return true;
	}

	/** The k-th smallest of arr[1..n]; arr[1..n] is left sorted. */
	static double select(int k, int n, double[] arr) {
		Arrays.sort(arr, 1, n + 1);
		return arr[k];
	}
}
