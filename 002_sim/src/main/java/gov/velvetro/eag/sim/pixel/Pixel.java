/*
 * One pixel of a charge register: transferCharge takes the charge arriving from the neighbouring
 * pixel and returns the charge this pixel passes on toward the readout.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandom;

import java.util.ArrayList;

public interface Pixel {
	public double getCharge();
	
	public double transferCharge(double newCharge,double time,boolean quantizeCharge);
	
	public void setCharge(double charge);
	
	public double getNTrapped();
	
	public Pixel copy(double charge);

	public double releaseTrappedCharge();

	public void setDecaySeed(int decaySeed);
	
	public ArrayList<SimRandom> getSimRandoms();

	public double getNTraps();
}
