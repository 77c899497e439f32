/*
 * A pixel whose transfer loss grows as its charge shrinks: the given cti is scaled by
 * sqrt(chargeNought/charge), so small packets lose a larger share, and no traps are modelled.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandom;

import java.util.ArrayList;

public class PixelCtiSqrtQ implements Pixel {
	private double cte;
	private double chargeNought;
	private double charge;
	
	public PixelCtiSqrtQ(double cti,double charge) {
		// chargeNought defaults to 1620, the charge at which the effective cti equals the given
		// cti.
		this(cti,charge,1620.0);
	}
	
	public PixelCtiSqrtQ(double cti,double charge,double chargeNought) {
		if (cti<0.0||cti>1.0) throw
			new Error("cti must be between 0.0 and 1.0 but cti="+cti);
		cte=1.0-cti;
		if (charge<0.0) throw new Error("charge must be >= 0 but charge="+charge);
		this.charge=charge;
		this.chargeNought=chargeNought;		
	}
	
	public double getCharge() {return charge;}

	public double transferCharge(double newCharge,double time,boolean quantizeCharge) {
		double retval;
		// An empty pixel skips the square root, which would divide by zero, and simply takes in
		// newCharge.
		if (charge>0.0) {
			// The cap at 1.0 means at most the whole charge stays behind. Example: cti 0.01,
			// chargeNought 1620 and charge 405 give 0.02, so the call returns 396.9 and keeps 8.1
			// plus newCharge.
			double effectiveCti=Math.min(1.0,(1.0-cte)*Math.sqrt(chargeNought/charge));
			double effectiveCte=1.0-effectiveCti;
			retval=effectiveCte*charge;
			setCharge(newCharge+(1.0-effectiveCte)*charge);
		} else {
			retval=0.0;
			setCharge(newCharge);
		}
		return retval;
	}
	
	public double getNTrapped() {return 0.0;}

	public Pixel copy(double charge) {
		// The copy is built with this pixel's chargeNought.
		PixelCtiSqrtQ retval=new PixelCtiSqrtQ(1.0-cte,charge,chargeNought);
		return retval;
	}
	
	public void setCharge(double charge) {this.charge=charge;}

	public double releaseTrappedCharge() {return 0.0;};

	public void setDecaySeed(int decaySeed) {}
	
	public ArrayList<SimRandom> getSimRandoms() {return new ArrayList<SimRandom>();}
	
	public double getNTraps() {return 0.0;}
}
