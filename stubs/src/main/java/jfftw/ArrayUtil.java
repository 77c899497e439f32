/*
 * Replaces jfftw.ArrayUtil of the FFTW Java binding (not served by any registry): a small
 * replacement written for this project, with only the members the project calls.
 * Complex arrays are interleaved doubles: element k has its real part at 2k, its imaginary
 * part at 2k+1.
 */
package jfftw;

public class ArrayUtil {

	/** One complex value read out of an interleaved array. */
	public static class Complex {
		public final double r;
		public final double i;

		public Complex(double r, double i) {
			this.r = r;
			this.i = i;
		}

		public double modulus() {
			return Math.hypot(r, i);
		}
	}

	public static Complex getComplex(double[] a, int k) {
		return new Complex(a[2*k], a[2*k + 1]);
	}

	public static void setComplex(double[] a, int k, double r, double i) {
		a[2*k] = r;
		a[2*k + 1] = i;
	}

	/** a = a*b, element by element, in complex arithmetic. */
	public static void mult(double[] a, double[] b) {
		for (int k = 0; k < a.length; k += 2) {
			double r = a[k]*b[k] - a[k + 1]*b[k + 1];
			a[k + 1] = a[k]*b[k + 1] + a[k + 1]*b[k];
			a[k] = r;
		}
	}

	/** a = a*s */
	public static void mult(double[] a, double s) {
		for (int k = 0; k < a.length; k++) {
			a[k] *= s;
		}
	}
}
