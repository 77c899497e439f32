/*
 * Small replacement, written for this project, of com.imsl.math.Complex from the IMSL library,
 * which no registry serves: an immutable complex number with the static and instance forms the
 * shapelet code and its complex Matrix call.
 */
package com.imsl.math;

public final class Complex {
	private final double re;
	private final double im;

	public Complex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	public static double real(Complex z) {
		return z.re;
	}

	public static Complex plus(Complex a, Complex b) {
		return new Complex(a.re + b.re, a.im + b.im);
	}

	public static Complex minus(Complex a, Complex b) {
		return new Complex(a.re - b.re, a.im - b.im);
	}

	public static Complex times(Complex a, Complex b) {
		return new Complex(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
	}

	public static Complex times(Complex a, double b) {
		return new Complex(a.re * b, a.im * b);
	}

	public static Complex over(Complex a, double b) {
		return new Complex(a.re / b, a.im / b);
	}

	public static Complex over(Complex a, Complex b) {
		double d = b.re * b.re + b.im * b.im;
		return new Complex((a.re * b.re + a.im * b.im) / d, (a.im * b.re - a.re * b.im) / d);
	}

	/** @return |z| */
	public static double abs(Complex z) {
		return Math.hypot(z.re, z.im);
	}

	/** @return e^z */
	public static Complex exp(Complex z) {
		double r = Math.exp(z.re);
		return new Complex(r * Math.cos(z.im), r * Math.sin(z.im));
	}

	/** @return z^n by repeated products; a negative n gives 1/z^-n */
	public static Complex pow(Complex z, int n) {
		Complex retval = new Complex(1, 0);
		for (int i = 0; i < Math.abs(n); i++) {
			retval = times(retval, z);
		}
		return n < 0 ? over(new Complex(1, 0), retval) : retval;
	}

	public Complex plus(Complex b) {
		return plus(this, b);
	}

	public Complex minus(Complex b) {
		return minus(this, b);
	}

	public Complex times(Complex b) {
		return times(this, b);
	}

	public Complex times(double b) {
		return times(this, b);
	}

	public Complex over(double b) {
		return over(this, b);
	}
}
