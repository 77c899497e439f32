/*
 * Models one charge trap of fixed size. absorb fills the trap to trapDepth when the incoming
 * charge reaches that size. decay releases charge after a time step, either all at once from an
 * exponential random draw or as the expected fraction. releaseTrappedCharge empties the trap.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandom;
import gov.velvetro.eag.sim.random.SimRandomExponential;

import java.util.ArrayList;

public class ElectronTrapCB1 implements ElectronTrap {
    private double contents = 0;
	 private SimRandomExponential sre;
    private double trapHeightFraction;
	 private double trapDepth = 1.0;

    /**
     * Constructor
     * @param sre provides the exponential decay
     * @param trapHeightFraction the position of the trap divided by the pixel depth
     */
    public ElectronTrapCB1(SimRandomExponential sre,double trapHeightFraction) {
		 this(sre, trapHeightFraction, 1.0);
	 } 

    public ElectronTrapCB1(SimRandomExponential sre, double trapHeightFraction, double trapDepth) {
        this.sre = sre;
        // Only the height fraction is range-checked, and a value outside [0,1] raises an Error.
        if(trapHeightFraction<0 || trapHeightFraction>1) {
            throw new Error("trapHeightFraction must be in [0,1] but trapHeightFraction="+trapHeightFraction);
        }
        this.trapHeightFraction=trapHeightFraction;
		  this.trapDepth = trapDepth;
    }
	 
	public double decay(
			double time,
			boolean quantizeCharge,
			double chargeHeightFraction) {
		double retval;
		if(time<0) {
			throw new IllegalArgumentException("time can not be negative but time="+time);
		}
		// Charge standing above the trap's height keeps it covered, so nothing is released.
		if(trapHeightFraction < chargeHeightFraction) {
			retval=0;
		} else if(quantizeCharge) {
			// Quantized release needs a completely full trap, and the exponential draw acts as a
			// release time. With time 2, a draw of 1.3 frees the whole trapDepth, while a draw of
			// 3.1 frees nothing.
			if(contents==trapDepth) {
				double value=sre.next();
				if(value < time) {
					retval=trapDepth;
					contents=0;
				} else {
					retval=0;
				}
			} else {
				retval=0;
			}
		} else {
			// Expected release: with lambda 0.5 and time 2 the fraction is 1-e^-1, about 0.63, so
			// a full trap of depth 1 gives up about 0.63.
			double fraction = 1-Math.exp(-time*sre.getLambda());
			retval=contents*fraction;
			contents=contents-retval;
		}
		return retval;
	}

	public double getContents() {
		return contents;
	}

	public double absorb(double chargeIn) {
		double retval = 0;
		// All or nothing: charge smaller than trapDepth is not captured, and a partly filled trap
		// is topped up to exactly trapDepth.
		if(contents < trapDepth && chargeIn >= trapDepth) {
			retval = trapDepth - contents;
			contents = trapDepth;
		}
		return retval;
	}
	
	public double releaseTrappedCharge() {
		double retval = contents;
		contents = 0;
		return retval;
	}

	 /**
	  * Set the seed index of the exponential decay generator.
	  * @param decaySeed the seed index
	  */
	 public void setDecaySeed(int decaySeed) {
		 sre.setIseedIndex(decaySeed);
	 }

	public ArrayList<SimRandom> getSimRandoms() {
		ArrayList<SimRandom> retval = new ArrayList<SimRandom>();
		retval.add(sre);
		return retval;
	}

	 @Override
	 public double getTrapHeightFraction() {
		 return trapHeightFraction;
	 }

	@Override
	public double getTrapDepth() {
		return trapDepth;	
	}

	@Override
	public ElectronTrap copy() {
		// The copy starts empty but holds the same generator object, so setDecaySeed on one also
		// affects the others.
		return new ElectronTrapCB1(sre, trapHeightFraction, trapDepth);
	}

}
