/*
 * A pixel that loses a fixed fraction cti of its charge at every transfer; the lost part stays
 * behind and joins the next clock's input, and no traps are modelled, so the trap queries return
 * zero.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandom;

import java.util.ArrayList;

public class PixelCtiConstant implements Pixel {
	private double cte;
	private double charge;
	
	public PixelCtiConstant(double cti,double charge) {
		if (cti<0.0||cti>1.0) throw
			new Error("cti must be between 0.0 and 1.0 but cti="+cti);
		cte=1.0-cti;
		if (charge<0.0) throw new Error("charge must be >= 0 but charge="+charge);
		setCharge(charge);
	}
	
	public double getCharge() {return charge;}

	/**
	 * time and quantizeCharge are ignored. With cti 0.1, charge 100 and newCharge 50, this returns
	 * 90 and keeps 60.
	 */
	public double transferCharge(double newCharge,double time,boolean quantizeCharge) {
		double retval=cte*charge;
		charge=newCharge+(1.0-cte)*charge;
		return retval;
	}
	
	public double getNTrapped() {return 0.0;}

	public Pixel copy(double charge) {
		PixelCtiConstant retval=new PixelCtiConstant(1.0-cte,charge);
		return retval;
	}
	
	public void setCharge(double charge) {this.charge=charge;}

	public double releaseTrappedCharge() {return 0.0;};

	public void setDecaySeed(int decaySeed) {}
	
	public ArrayList<SimRandom> getSimRandoms() {return new ArrayList<SimRandom>();}
	
	public double getNTraps() {return 0.0;}
}
