package gov.velvetro.eag.matrix;

import com.imsl.math.Complex;

/**
 * A dense matrix of complex numbers, as ShapeletsTransform uses it to change shapelet
 * coefficients between the Cartesian and the polar basis.
 */
public class Matrix {

	private final Complex[][] a;
	private final int m;
	private final int n;

	/** wraps the array itself, which must be rectangular */
	public Matrix(Complex[][] a) {
		this.a = a;
		this.m = a.length;
		this.n = a[0].length;
	}

	/** an m by n matrix of zeros */
	public Matrix(int m, int n) {
		this.m = m;
		this.n = n;
		a = new Complex[m][n];
		Complex zero = new Complex(0, 0);
		for (Complex[] row : a) {
			java.util.Arrays.fill(row, zero);
		}
	}

	/** @return the live array, so writes to it change this matrix */
	public Complex[][] getArray() {
		return a;
	}

	/** @return a copy of rows i0 to i1 and columns j0 to j1, bounds included */
	public Matrix getMatrix(int i0, int i1, int j0, int j1) {
		Complex[][] b = new Complex[i1 - i0 + 1][j1 - j0 + 1];
		for (int i = i0; i <= i1; i++) {
			for (int j = j0; j <= j1; j++) {
				b[i - i0][j - j0] = a[i][j];
			}
		}
		return new Matrix(b);
	}

	/** @return this times b */
	public Matrix times(Matrix b) {
		if (b.m != n) {
			throw new IllegalArgumentException("inner dimensions differ: " + n + " and " + b.m);
		}
		Matrix c = new Matrix(m, b.n);
		for (int i = 0; i < m; i++) {
			for (int j = 0; j < b.n; j++) {
				Complex sum = c.a[i][j];
				for (int k = 0; k < n; k++) {
					sum = Complex.plus(sum, Complex.times(a[i][k], b.a[k][j]));
				}
				c.a[i][j] = sum;
			}
		}
		return c;
	}

	/** @return the elements column by column */
	public Complex[] getColumnPackedCopy() {
		Complex[] retval = new Complex[m * n];
		for (int i = 0; i < m; i++) {
			for (int j = 0; j < n; j++) {
				retval[i + j * m] = a[i][j];
			}
		}
		return retval;
	}

	/** @return the inverse of this square matrix, by Gauss-Jordan elimination with partial pivoting */
	public Matrix inverse() {
		if (m != n) {
			throw new IllegalArgumentException("matrix is not square: " + m + " by " + n);
		}
		Complex[][] w = getMatrix(0, m - 1, 0, n - 1).a;
		Complex[][] inv = new Matrix(n, n).a;
		for (int i = 0; i < n; i++) {
			inv[i][i] = new Complex(1, 0);
		}
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int i = col + 1; i < n; i++) {
				if (Complex.abs(w[i][col]) > Complex.abs(w[pivot][col])) {
					pivot = i;
				}
			}
			if (Complex.abs(w[pivot][col]) == 0) {
				throw new ArithmeticException("matrix is singular");
			}
			Complex[] t = w[col]; w[col] = w[pivot]; w[pivot] = t;
			t = inv[col]; inv[col] = inv[pivot]; inv[pivot] = t;
			Complex p = w[col][col];
			for (int j = 0; j < n; j++) {
				w[col][j] = Complex.over(w[col][j], p);
				inv[col][j] = Complex.over(inv[col][j], p);
			}
			for (int i = 0; i < n; i++) {
				Complex f = w[i][col];
				if (i != col && Complex.abs(f) != 0) {
					for (int j = 0; j < n; j++) {
						w[i][j] = Complex.minus(w[i][j], Complex.times(f, w[col][j]));
						inv[i][j] = Complex.minus(inv[i][j], Complex.times(f, inv[col][j]));
					}
				}
			}
		}
		return new Matrix(inv);
	}
}
