/*
 * Checked exception whose four constructors pass the message and cause straight to Exception,
 * adding no fields of its own.
 */
package gov.velvetro.eag.sim.catalog;

public class IntegralNotDefinedException extends Exception {
	private static final long serialVersionUID = -4379218101030564241L;

	public IntegralNotDefinedException() {
	}

	public IntegralNotDefinedException(String message) {
		super(message);
	}

	public IntegralNotDefinedException(String message, Throwable cause) {
		super(message, cause);
	}

	public IntegralNotDefinedException(Throwable cause) {
		super(cause);
	}
}
