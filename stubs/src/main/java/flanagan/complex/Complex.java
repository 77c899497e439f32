/*
 * Small replacement, written for this project, of flanagan.complex.Complex from the Flanagan
 * library, which no registry serves: a complex number with the members sim/crt calls. Every
 * operation returns a new number.
 */
package flanagan.complex;

public class Complex {
	private final double re;
	private final double im;

	public Complex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	public Complex plus(Complex b) {
		return new Complex(re + b.re, im + b.im);
	}

	public Complex minus(Complex b) {
		return new Complex(re - b.re, im - b.im);
	}

	public Complex times(Complex b) {
		return new Complex(re * b.re - im * b.im, re * b.im + im * b.re);
	}

	public Complex times(double b) {
		return new Complex(re * b, im * b);
	}

	public Complex over(Complex b) {
		double d = b.squareAbs();
		return new Complex((re * b.re + im * b.im) / d, (im * b.re - re * b.im) / d);
	}

	public Complex conjugate() {
		return new Complex(re, -im);
	}

	/** @return |this|^2 */
	public double squareAbs() {
		return re * re + im * im;
	}

	public static double squareAbs(Complex z) {
		return z.squareAbs();
	}

	/** @return e^(i arg) */
	public static Complex expPlusJayArg(double arg) {
		return new Complex(Math.cos(arg), Math.sin(arg));
	}

	/** @return e^(-i arg) */
	public static Complex expMinusJayArg(double arg) {
		return new Complex(Math.cos(arg), -Math.sin(arg));
	}
}
