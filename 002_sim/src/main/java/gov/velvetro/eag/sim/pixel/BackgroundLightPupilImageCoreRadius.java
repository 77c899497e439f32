package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.TransformLinear;

/**
 *  Implementation of a background affected by the pupil.
 *  The return value is constant*(1 + 0.06*coreRadiusMm^2/(rho+coreRadiusMm)^2),
 *  where rho is the distance in mm from center.
 */
public class BackgroundLightPupilImageCoreRadius implements BackgroundLight {
	private TransformLinear colRowToMm;
	private double constant;
	private Coordinate center;
	private double coreRadiusMm;
/**
 * Background approaches constant far from center; near center it is raised by a term
 * proportional to coreRadiusMm^2/(radius+coreRadiusMm)^2
 */
	public BackgroundLightPupilImageCoreRadius(TransformLinear colRowToMm, double constant, Coordinate center, double coreRadiusMm) {
		this.colRowToMm = colRowToMm;
		this.constant = constant;
		this.center = center;
		this.coreRadiusMm = coreRadiusMm;
	}

/**
 *  Return the background light value at row_p and col_p.
 */
	public double getLightInPixel(double row_p, double col_p) {
		// Coordinate takes the column as x and the row as y.
		Coordinate position = new Coordinate(col_p,row_p);
		// The transform works in place, so a fresh Coordinate is made on each call.
		colRowToMm.forwardInPlace(position);
		double r = center.linearSeparation(position);
		// At r=0 the extra term is 0.06, and at r=coreRadiusMm it is 0.015. With coreRadiusMm=0 at
		// r=0 it is 0/0 = NaN.
		double extra = 0.06*Math.pow(coreRadiusMm,2.)/Math.pow(r + coreRadiusMm,2.);
		double value = constant*(1. + extra);
		return value;
	}

	public String toString() {
		return "BackgroundLightPupilImage:  colRowToMm=" + colRowToMm + " center=" + center + " coreRadiusMm=" + coreRadiusMm + " constant=" + constant;
	}
}
