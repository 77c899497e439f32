package gov.velvetro.eag.sim.pixel;

/**
 *  Implementation of a constant number for the background.
 */
public class BackgroundLightConstant implements BackgroundLight {
	private double constantPhotonsPerPixel;

/**
 * Fix the value of the background light
 */
	public BackgroundLightConstant(double constantPhotonsPerPixel) {
		this.constantPhotonsPerPixel = constantPhotonsPerPixel;
	}

/**
 * Set the background light to 0
 */
	public BackgroundLightConstant() {
		// No background at all.
		this(0.);
	}

/**
 *  Return the background light value at row_p and col_p.
 */
	public double getLightInPixel(double row_p, double col_p) {
		return constantPhotonsPerPixel;
	}

	public String toString() {
		String retval = "BackgroundLightConstant with constantPhotonsPerPixel=" + constantPhotonsPerPixel;
		return retval;
	}

	public double getConstantPhotonsPerPixel() {
		return constantPhotonsPerPixel;
	}
}
