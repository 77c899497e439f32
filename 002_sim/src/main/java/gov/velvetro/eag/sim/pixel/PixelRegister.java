package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandom;

import java.io.PrintStream;
import java.util.ArrayList;

import org.jfree.data.xy.XYSeries;

/**
 * A one-dimensional chain of pixels clocked toward index 0, whose outgoing charge is the
 * register's output.
 */
public class PixelRegister {
	private Pixel[] pixels;
	ArrayList<SimRandom> simRandomList=new ArrayList<SimRandom>();
	
	public Pixel[] getPixels() {return pixels;}

	public PixelRegister(ArrayList<Pixel> pixels) {
		
		this.pixels=new Pixel[pixels.size()];
		
		for (int i=0;i<pixels.size();i++) {
			this.pixels[i]=pixels.get(i);
			// Pixels may share a SimRandom. The contains check keeps each one once, so
			// setDecaySeed reseeds it a single time.
			for (SimRandom simRandom:pixels.get(i).getSimRandoms()) {
				if (!simRandomList.contains(simRandom)) simRandomList.add(simRandom);
			}
		}
	}
	
	public ArrayList<SimRandom> getSimRandomList() {return simRandomList;}
	
	public int nPixels() {return pixels.length;}
	
	/**
	 * Clock one set of charges toward a readout.
	 * <p>
	 * The implementation of pixel-to-pixel charge transfer is supposed to 
	 * model the physical process wherein pixel charges are physically moved
	 * along the shift direction of the silicon.
	 * </p>
	 * 
	 * @param iPixelMax  the index of the last pixel to be clocked.
	 * The user should set iPixelMax to PixelRegister.nPixels()-1 to shift all
	 * pixels (the full register). Set iPixelMax less than PixelRegister.nPixels()-1
	 * if shifting a partial register. For example, if one wished to shift a row
	 * with 1024 columns toward a readout, iPixelMax would be 1023.
	 * 
	 * @param time The time (in seconds) between pixel shifts.  This parameter
	 * is needed by some schemes to handle trapped charge.
	 * 
	 * @param quantizeCharge If true, requests that any trapped charge released
	 * or transferred between pixels be integer valued.  
	 * 
	 * @return the charge transferred out of the first pixel
	 */
	public double clock(int iPixelMax,double time,boolean quantizeCharge) {
		// Clamps to the last pixel. A negative iPixelMax clocks nothing and returns 0.
		int iPixelMaxSafe=Math.min(iPixelMax, nPixels()-1);
		double retval=0.0;
		// Runs from the far end down to 0 so each pixel's outgoing charge becomes the next lower
		// pixel's incoming charge. The top pixel receives 0.
		for ( int iPixel=iPixelMaxSafe;iPixel>=0;iPixel--) {
			Pixel pixel=pixels[iPixel];
			retval=pixel.transferCharge(retval,time,quantizeCharge);
		}
		return retval;
	}
	
	/**
	 * Print the charge and trapped charge of each pixel to the given stream.
	 */
	public void show(String string,PrintStream out) {
		out.println("begin PixelRegister.show for "+string);
		int i=0;
		for (Pixel pixel:pixels) {
			out.println(i++ +" charge="+pixel.getCharge()+" nTrapped="+pixel.getNTrapped());
		}
	}
	
	/**
	 * @return the total amount of trapped charge in the register
	 */
	public double getNTrapped() {
		double retval=0.0;
		for (Pixel pixel:pixels) {
			retval+=pixel.getNTrapped();
		}
		return retval;
	}
	
	/**
	 * Prints each pixel holding charge to System.out.
	 * @return the total charge in the register
	 */
	public double getCharge() {
		double retval=0.0;
		int i=0;
		for (Pixel pixel:pixels) {
			double charge=pixel.getCharge();
			if (charge>0.0) System.out.println("PixelRegister.getCharge:  i="+i+" charge="+charge);
			retval+=charge;
			i++;
		}
		return retval;
	}
	
	public String getChargeString() {
		String temp="  ";
		double totalFreeCharge=0.0;
		double totalTrappedCharge=0.0;
		double totalTraps=0.0;
		int i=0;
		for (Pixel pixel:pixels) {
			totalTraps+=pixel.getNTraps();
			double freeCharge=pixel.getCharge();
			double trappedCharge=pixel.getNTrapped();
			if (freeCharge+trappedCharge>0.0) temp+="i="+i+" "+freeCharge+":"+trappedCharge+" ";
			totalFreeCharge+=freeCharge;
			totalTrappedCharge+=trappedCharge;
			i++;
		}
		String retval="free:trapped="+totalFreeCharge+":"+totalTrappedCharge+
				temp+" totalTraps="+totalTraps;
		return retval;
	}
	
	/**
	 * @return the charge amount in the pixel, or NaN if i is out of range
	 */
	public double getCharge(int i) {
		double retval=Double.NaN;
		try {
			retval=pixels[i].getCharge();			
		} catch (ArrayIndexOutOfBoundsException e) {}
		return retval;
	}

	/**
	 * @return the amount of trapped charge in the pixel, or NaN if i is out of range
	 */
	public double getTrapped(int i) {
		double retval=Double.NaN;
		try {
			retval=pixels[i].getNTrapped();			
		} catch (ArrayIndexOutOfBoundsException e) {}
		return retval;
	}
	
	public double getTraps(int i) {
		// Only PixelWithTraps report traps here. Other pixels and out-of-range indices give 0, not
		// NaN.
		Object pixel=null;
		try {
			pixel=pixels[i];
			if (!(pixel instanceof PixelWithTraps)) return 0.0;
			return ((PixelWithTraps)pixel).getNTraps();			
		} catch (ArrayIndexOutOfBoundsException e) {return 0.0;}
	}
	
	
	/**
	 * Print the charge, trapped charge and traps of nPix pixels starting at iPix
	 * to the given stream.
	 */
	public void dump(String message,PrintStream ps,int iPix,int nPix) {
		ps.println(message+" ----------- iPix="+iPix+" nPix="+nPix);

		String lineI=     "      i: ";
		String lineIPix=  "   iPix:";
		String lineCharge=" charge:";
		String lineTrapped="trapped:";
		String lineTraps=  "  traps:";
		// Indices outside the register print NaN for charge and trapped, and 0 for traps.
		for (int i=iPix;i<iPix+nPix;i++) {
			lineI +=String.format("%10d", i-iPix);
			lineIPix +=String.format("%10d",i);
			lineCharge +=String.format("%10.4f", getCharge(i));
			lineTrapped+=String.format("%10.4f", getTrapped(i));
			lineTraps+=String.format("%10.4f", getTraps(i));
		}
		ps.println(lineI);
		ps.println(lineIPix);
		ps.println(lineCharge);
		ps.println(lineTrapped);
		ps.println(lineTraps);
	}
	
	public XYSeries getXYSeries(String label,int iPix,int nPix) {
		XYSeries retval=new XYSeries(label);
		for (int i=iPix;i<iPix+nPix;i++) {
			double charge = getCharge(i);
			// Out-of-range indices are skipped, so the series may hold fewer than nPix points; x
			// counts from 0 at iPix.
			if (!Double.isNaN(charge)) retval.add(i-iPix,getCharge(i));
		}
		return retval;
	}
	
	public void setDecaySeed(int decaySeed) {
		for (SimRandom simRandom: simRandomList) simRandom.setIseedIndex(decaySeed);
	}

	
	public double getMaxCharge(int pixelMax) {
		// Starts at the lowest double so negative charges still count. pixelMax is exclusive, and
		// with pixelMax<=0 this start value is returned.
		double retval=-Double.MAX_VALUE;
		for (int i=0;i<pixelMax;i++) {
			double charge= pixels[i].getCharge();
			retval = Math.max(retval,charge);
		}
		return retval;
	}
	
	/**
	 * Print the free and trapped charge on summary line or debug.
	 * <p>
	 * @param string A string to be output in front of the summary print. 
	 * @param out System.out or alternative for printing.
	 */
	public void summarize(String string,PrintStream out) {
		out.println(string+" "+getChargeString());		
	}


	public void clear() {
		for (Pixel pixel:pixels) {
			pixel.setCharge(0.0);
			pixel.releaseTrappedCharge();
		}
	}


	public double[] clockCharge(int pix0,double time,boolean quantizeCharge) {
		// pix0 must lie between 0 and pixels.length, or the array size is negative.
		double[] retval=new double[pixels.length-pix0];
		int iPixelMax=pixels.length;
		// One clock per pixel, each covering one fewer pixel; the first call's range is clamped to
		// the last index. With 4 pixels and pix0=1, the outputs of clocks 2 to 4 are returned.
		for (int i=0;i<pixels.length;i++) {
			double value=clock(iPixelMax,time,quantizeCharge);
			if (i>=pix0) retval[i-pix0]=value;
			iPixelMax--;
		}
		return retval;
	}

}
