/*
 * Models the average behaviour of many traps in a pixel by splitting trapsPerPixel evenly over
 * nLevels height bins; bin i covers heights i/nLevels up to (i+1)/nLevels. absorb converts a
 * charge to a height fraction and fills bins from the bottom up. decay releases an exponential
 * share of the occupied traps lying above a given height, and getContents and releaseTrappedCharge
 * sum or clear the occupancy. Loops that stop at the first empty bin rely on occupied bins being
 * contiguous from level 0.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandom;

import java.util.ArrayList;

public class ElectronTrapCB1Mean implements ElectronTrap {
	  private double trapsPerPixel;
	  private double lifetime;
	  private double fullWell;
	  private double power = powerDefault;
     private double notchDepth=notchDepthDefault;
     // additional fields for this electron trap
     private int nLevels;
     public static final int nLevelsDefault=1000;  // default for nLevels
     public static final double powerDefault=.5;  // default for power
     public static final double notchDepthDefault=0;  // no notch depth.
	  // fillFraction[i]*trapsPerPixel/nLevels is the number of occupied traps
     // at height[i], i.e. for pixel absolute depth
     // heights[i]<= distance from imaging surface
     // in units of river width from bulk surface<heights[i]+1/nlevels.
	  private double[] heights;
	  private double[] fillFraction;
	  
	  public ElectronTrapCB1Mean(double trapsPerPixel,double lifetime,double fullWell) {
		  this(trapsPerPixel,lifetime,fullWell,powerDefault, notchDepthDefault, nLevelsDefault);
	  }
	  public ElectronTrapCB1Mean(double trapsPerPixel,double lifetime,double fullWell, double power, double notchDepth, int nLevels) {
		  //fill the fields;
		  this.trapsPerPixel = trapsPerPixel;
		  this.lifetime = lifetime;
		  this.fullWell = fullWell;
         this.power=power;
         this.notchDepth=notchDepth;
         this.nLevels=nLevels;
         heights=new double[nLevels];
         fillFraction=new double[nLevels];
         for(int i=0;i<nLevels;++i) {
            heights[i]=((double)i)/nLevels;
         }
	  }
	  public void setLifetimeTrapsPerPixel(double lifetime,double trapsPerPixel) {
        this.lifetime=lifetime;
        this.trapsPerPixel=trapsPerPixel;   
        // Stops at the first empty bin, so only the occupied run starting at level 0 is cleared.
        for(int i=0;i<fillFraction.length && fillFraction[i]!=0;++i) {
            fillFraction[i]=0;
        }
	  }
     
	  public double absorb(double chargeIn) {
           double chargeHeight=getChargeHeightFraction(chargeIn);
           
           double chargeAbsorbed=0;
           // With nLevels 1000 and a charge height of 0.0025, bins 0 and 1 are fully covered. Bin
           // 2 is half covered (dh*nLevels = 0.5), so it gains half its empty traps, and bin 3 has
           // dh below zero, which ends the loop.
           for(int i=0;i<nLevels;++i) {
              double dh=chargeHeight-heights[i];
              if(dh>0) {
                 double temp=trapsPerPixel*(1-fillFraction[i])/nLevels;
                 double hFraction=Math.min(dh*nLevels, 1);
                 chargeAbsorbed+=temp*hFraction;
                 fillFraction[i]+=(1-fillFraction[i])*hFraction; // Adds the newly absorbed share to the existing fill.
              } else {
                 break; //nothing can be absorbed anymore.
              }
           }
           return chargeAbsorbed;
	  }
     
	  /**
	   * chargeHeight is used directly as a height fraction here, unlike absorb, which converts a
	   * charge amount through getChargeHeightFraction.
	   */
	  public double decay(double time,boolean quantizeCharge,double chargeHeight) {
     	  if(quantizeCharge) {
			  throw new IllegalArgumentException("quantizeCharge can not be "+
			  	"true in mean electron traps");
		  }
		   double exp=Math.exp(-time/lifetime);
           double retval=0;
           for(int i=0;i<nLevels;++i) {
             if(fillFraction[i]<=0) {
                break; 
             }
             // dh is the share of bin i lying above chargeHeight, capped at 1 below; bins wholly
             // under the charge release nothing.
             double dh=nLevels*(heights[i]+1/((double)nLevels)-chargeHeight); //charge occupancy+absorption in units of river width above bulk surface
             if(dh>0) {
                // Release part of the occupied traps at level i.
                double qReleased=(1-exp)*trapsPerPixel*fillFraction[i]/nLevels;
                double hFraction=Math.min(dh,1);
                qReleased=qReleased*hFraction;
                retval+=qReleased;
                // Subtracting qReleased*nLevels/trapsPerPixel equals
                // (1-exp)*fillFraction*hFraction, so the fraction shrinks but never goes below
                // zero.
                fillFraction[i]-=qReleased*nLevels/trapsPerPixel;
             }
           }
           return retval;
	  }
     
     public double getContents() {
        double contents=0;
        for(int i=0;i<nLevels;++i) {
           double temp=trapsPerPixel*fillFraction[i]/nLevels;
           contents+=temp;
        }
        return contents;
     }
     
     public ArrayList<SimRandom> getSimRandoms() {
    	 return new ArrayList<SimRandom>();
     }
	 
	 public double releaseTrappedCharge() {
		 double retval = getContents();
		 for(int i=0; i<nLevels; i++) {
			 fillFraction[i] = 0;
		 }
		 return retval;
	 }
	 
	 /**
	  * Does nothing.
	  */
	 public void setDecaySeed(int decaySeed) { 
 	 }
     public double getTrapHeightFraction() {
		 return -1.;
     }
     
     private double getChargeHeightFraction(double chargeIn) {
           double chargeHeightFraction;
           // At or below notchDepth the height is 0, so absorb takes nothing. With power 0.5, a
           // charge a quarter of the way from notchDepth to fullWell maps to height 0.5.
           if(chargeIn <= notchDepth) {
              chargeHeightFraction=0;
           } else {
              chargeHeightFraction=Math.pow((chargeIn-notchDepth)/(fullWell-notchDepth),power);  // Transform to assymptotic depth units.
           }
           return chargeHeightFraction;
     }
     @Override
     public double getTrapDepth() {
    	 // Reports the total trap count, which is what getContents returns when every bin is full.
    	 return trapsPerPixel;
     }
     @Override
     public ElectronTrap copy() {
    	 return new ElectronTrapCB1Mean(trapsPerPixel, lifetime, fullWell, power, notchDepth, nLevels);
     }
}
