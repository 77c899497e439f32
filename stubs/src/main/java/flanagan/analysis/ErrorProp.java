/*
 * Small replacement, written for this project, of flanagan.analysis.ErrorProp from the Flanagan
 * library, which no registry serves: a value with its error, propagated to first order.
 */
package flanagan.analysis;

public class ErrorProp {
	private final double value;
	private final double error;

	public ErrorProp(double value, double error) {
		this.value = value;
		this.error = error;
	}

	/** @return sqrt(a), with error |error(a)| / (2 sqrt(a)) */
	public static ErrorProp sqrt(ErrorProp a) {
		double r = Math.sqrt(a.value);
		return new ErrorProp(r, Math.abs(a.error) / (2 * r));
	}

	public double getError() {
		return error;
	}
}
