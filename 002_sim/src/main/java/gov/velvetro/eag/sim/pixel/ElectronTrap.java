package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandom;

import java.util.ArrayList;

/**
 * A charge trap in a pixel. absorb, decay and releaseTrappedCharge each return the charge they
 * moved, so callers can keep a running balance.
 */
public interface ElectronTrap {
    double decay(double time,boolean quantizeCharge,double chargeHeightFraction);
    double absorb(double chargeIn);
    double releaseTrappedCharge();
    double getContents();
	 
	 /**
		* Set the decay exponential seed
		* @param decaySeed
		*/
	 void setDecaySeed(int decaySeed);
    /**
     * The fraction of pixel center depth described by the trap. A negative number
	  * means a trap of this type has no meaning.
     */
    double getTrapHeightFraction();
	/**
	 * Returns a list of the SimRandoms used during operation of this object.
	 */
	public ArrayList<SimRandom> getSimRandoms();
	/**
	 * Returns the trap depth size
	 */
	public double getTrapDepth();
	/**
	 * Returns a new, empty trap with the same settings, for another pixel.
	 */
	public ElectronTrap copy();
	
}
