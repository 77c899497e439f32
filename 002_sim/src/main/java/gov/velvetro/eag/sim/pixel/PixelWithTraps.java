package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This pixel doesn't hold charge but transfers it and
 * may trap it. The list of traps is kept sorted by height.
 */
public class PixelWithTraps implements Pixel {

	/**
	 * Kept in ascending trap height; absorbElectrons and releaseTrappedCharge stop early based on
	 * that order.
	 */
	private ArrayList<ElectronTrap> traps;
	
	public ArrayList<ElectronTrap> getTraps() {
		return traps;
	}

	/**
	 * The amount of charge in the pixel after the last
	 * transfer, with any trapped charge subtracted.
	 */
	private double charge;
	
	/** 
	 * Defines the highest fraction of full well that contains trapped charge.  
	 * Traps above this height are ignored when releasing charge.
	 * Initially zero.
	 */
	private double maxHeight;
	
	/**
	 * Fill depth of pixel.
	 * Must be greater than notchDepth
	 */
	private double fullWell;
	
	/**
	 * power to which the charge fraction is raised in getChargeHeightFraction
	 */
	private double power;
	
	/**
	 * Charge at or below which the charge height fraction is zero.
	 */
	private double notchDepth;
	
	/**
	 * Orders traps by trap height
	 */
	Comparator<? super ElectronTrap> comparator = new CompareByTrapHeight();

	/**
	 * Create a new Pixel
	 * @param traps they are sorted with deepest trap (smallest trap height) first
	 * @param charge amount of initial charge in the pixel
	 * @param fullWell fill depth of pixel
	 */
	public PixelWithTraps(ArrayList<ElectronTrap> traps, double charge, double fullWell) {
		this(traps, charge, fullWell, 0.5, 0.0);
	}
	
	/**
	 * Create a new Pixel
	 * @param traps - the traps of this pixel; they are sorted with the smallest trap height first
	 * @param charge - amount of initial charge in the pixel
	 * @param fullWell - full capacity of the pixel
	 * @param power - power applied to the fraction of full well
	 * @param notchDepth - charge at or below which the charge height fraction is zero
	 */
	public PixelWithTraps(ArrayList<ElectronTrap> traps, double charge, double fullWell, double power, double notchDepth) {
		// Sorts the caller's list in place. The comparator field is already set here because field
		// initializers run before this body.
		if(traps != null) {
			Collections.sort(traps, comparator);
		}
		this.traps = traps;
		this.charge = charge;
		this.fullWell = fullWell;
		this.power = power;
		this.notchDepth = notchDepth;
		// The initial charge is absorbed at once, so getCharge reports charge net of trapping.
		absorbElectrons();
	}

	/**
	 * Get the net charge in the pixel.
	 */
	@Override
	public double getCharge() {
		return charge;
	}
	
	/**
	 * Transfer charge out of this pixel and put newCharge in its place
	 */
	@Override
	public double transferCharge(double newCharge, double time, boolean quantizeCharge) {
		// Add the charge decaying out of the traps
		if(traps != null) {
			// The height is taken once, from the charge before any decay is added back.
			double chargeHeight = getChargeHeightFraction(charge);
			for(ElectronTrap trap : traps) {
				double decayCharge = trap.decay(time, quantizeCharge, chargeHeight);
				charge += decayCharge;
			}
		}

		double retval = charge;
		
		// The new charge is absorbed into traps only after the outgoing charge, including decay,
		// has been captured.
		setCharge(newCharge);
		
		return retval;
		
	}
	
	
	/**
	 * Call this to absorb electrons into our traps.
	 */
	private void absorbElectrons() {
		if(traps == null) {
			return;
		}
		double chargeHeightFraction = getChargeHeightFraction(charge);
		// maxHeight only grows; it records the highest level the charge has reached and bounds
		// later releases.
		maxHeight = Math.max(maxHeight, chargeHeightFraction);
		for(ElectronTrap trap : traps) {
			double trapHeight = trap.getTrapHeightFraction();
			// Because traps are sorted, every later trap is also above the charge level.
			if(trapHeight > chargeHeightFraction) {
				return;
			}
			// The amount returned by absorb is removed from the pixel charge.
			charge -= trap.absorb(charge);
			maxHeight = Math.max(maxHeight, trapHeight);
		}
	}

	/**
	 * @return the charge that has been trapped.
	 */
	public double getNTrapped() {
		double retval = 0.0;
		if(traps != null) {
			for(ElectronTrap trap : traps) {
				retval += trap.getContents();
			}
		}
		return retval;
	}

	@Override
	public Pixel copy(double chargeIn) {
		ArrayList<ElectronTrap> newTraps = null;
		if(traps != null) {
			newTraps = new ArrayList<ElectronTrap>();
			// Each trap is copied empty, so the copy's constructor absorbs into traps of its own.
			for(ElectronTrap trap : traps) {
				newTraps.add(trap.copy());
			}
		}
		PixelWithTraps retval = new PixelWithTraps(newTraps, chargeIn, fullWell, power, notchDepth);
		return retval;
	}

	public void addTrap(ElectronTrap trap) {
		if(traps == null) {
			traps = new ArrayList<ElectronTrap>();
		}
		traps.add(trap);
		// Re-sorting keeps the ascending order that absorbing and releasing depend on.
		Collections.sort(traps, comparator);
	}
		

	@Override
	public void setCharge(double charge) {
		this.charge = charge;
		absorbElectrons();
	}
	
	/**
	 * Go through the traps, releasing trapped charge from those above the
	 * current charge height. Stop at traps above the highest we've entered.
	 */
	@Override
	public double releaseTrappedCharge() {
		double retval = 0.0;
		if(traps == null) {
			return retval;
		}
		double chargeHeightFraction = getChargeHeightFraction(charge);
		for(ElectronTrap trap : traps) {
			double trapHeight = trap.getTrapHeightFraction();
			// Sorted order means no later trap has been reached either.
			if(trapHeight > maxHeight) {
				break;
			}
			// Only traps between the current charge height and maxHeight give up their charge.
			if(trapHeight > chargeHeightFraction) {
				retval += trap.releaseTrappedCharge();
			}
		}
		return retval;
	}
	
	/**
	 * Set the decay seed of every trap in this pixel
	 */
	@Override
	public void setDecaySeed(int decaySeed) {
		if(traps != null) {
			for(ElectronTrap trap : traps) {
				trap.setDecaySeed(decaySeed);
			}
		}
	}

	@Override
	public ArrayList<SimRandom> getSimRandoms() {
		ArrayList<SimRandom> retval = new ArrayList<SimRandom>();
		if(traps != null) {
			for(ElectronTrap trap : traps) {
				for(SimRandom sr: trap.getSimRandoms()) {
					// Traps may share a generator; contains drops repeats by equals.
					if(!retval.contains(sr)) retval.add(sr);
				}
			}
		}
		return retval;
	}
	
	 /**
	   * @return the number of trap objects.
	   */
	  public double getNTraps() {
	    if (traps == null) return 0.0;
	    return traps.size();
	  }
	
	  
	  
	/**
	 * Compare traps based on their trap height
	 */
	private class CompareByTrapHeight implements Comparator<ElectronTrap> {

		/**
		 * Compare based on trap height. Equal heights compare as equal.
		 */
		@Override
		public int compare(ElectronTrap et0, ElectronTrap et1) {
			double th0 = et0.getTrapHeightFraction();
			double th1 = et1.getTrapHeightFraction();
			if(th0 < th1) {
				return -1;
			}
			else if(th0 > th1) {
				return 1;
			}
			else {
				return 0;
			}
		}
		
	}

	public double getChargeHeightFraction(double chargeIn) {
		double chargeHeightFraction;
		// With fullWell 100000, notchDepth 0 and power 0.5, a charge of 25000 gives (0.25)^0.5 =
		// 0.5, and a charge at fullWell gives 1.
		if(chargeIn <= notchDepth) {
			chargeHeightFraction = 0.0;
		}
		else {
			chargeHeightFraction = Math.pow((chargeIn - notchDepth)/(fullWell - notchDepth), power);
		}
		return chargeHeightFraction;
	}
	


}
