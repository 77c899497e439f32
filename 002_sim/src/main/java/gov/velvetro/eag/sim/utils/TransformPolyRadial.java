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
		// Each axis goes through the same polynomial on its own, and x never affects y. With
		// p(t)=2t, (1, 3) becomes (2, 6).
		c.setX(poly.valueAt(x));
		c.setY(poly.valueAt(y));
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
