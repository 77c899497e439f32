/*
 * Moves a planar coordinate in place by passing its distance from the origin through a
 * one-variable polynomial and scaling both components by one shared factor.
 */
package gov.velvetro.eag.sim.utils;

import gov.velvetro.eag.util.densityEstimate.Polynomial1D;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.TransformPlanar;

public class TransformPolyRadial implements TransformPlanar {
	Polynomial1D poly;
	public TransformPolyRadial(Polynomial1D p){
		this.poly=p;
	}
	
	@Override
	public void forwardInPlace(Coordinate c) {
		double x= c.getX();
		double y = c.getY();
		// The radius goes through the polynomial and the direction is kept. With
		// p(t)=2t, (1, 3) becomes (2, 6).
		double r = Math.hypot(x, y);
		// The origin is returned unchanged, since dividing by a zero radius would give NaN.
		if (r == 0) {
			return;
		}
		// A negative polynomial value flips the point through the origin: r=5 with p(5)=-5 gives
		// scale -1.
		double scale = poly.valueAt(r) / r;
		c.setX(x * scale);
		c.setY(y * scale);
	}
	
	@Override
	public String getDescription() {
		String retval = String.format("order=(%d)", this.poly.getOrder());
		return retval;
	}
	
	public Polynomial1D getPoly(){
		return this.poly;
	}

}
