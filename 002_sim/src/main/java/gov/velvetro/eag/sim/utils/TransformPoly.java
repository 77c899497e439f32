/*
 * Moves a planar coordinate in place through two two-variable polynomials: xPoly gives the new x
 * and yPoly the new y, each evaluated at the old point.
 */
package gov.velvetro.eag.sim.utils;

import gov.velvetro.eag.util.densityEstimate.Polynomial2D;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.TransformPlanar;

public class TransformPoly implements TransformPlanar {
	Polynomial2D xPoly, yPoly;
	
	public TransformPoly(Polynomial2D xPoly, Polynomial2D yPoly){
		this.xPoly=xPoly;
		this.yPoly=yPoly;
	}

	@Override
	public void forwardInPlace(Coordinate c) {
		// Both old values are read first, so yPoly still sees the original x after setX overwrites
		// it.
		double x= c.getX();
		double y = c.getY();
		c.setX(xPoly.value(x, y) );
		c.setY(yPoly.value(x, y) );
	}
	
	@Override
	public String getDescription() {
		String retval = String.format("order=(%d,%d)", this.xPoly.getOrder(), this.yPoly.getOrder());
		return retval;
	}
	
	public Polynomial2D getXPoly(){
		return this.xPoly;
	}
	
	public Polynomial2D getYPoly(){
		return this.yPoly;
	}
	

}
