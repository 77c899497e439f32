/*
 * Spreads trapped charge along a line of pixels in one pass with a closed-form trap model, and
 * applies it to an image from the command line. An instance holds per-species trap densities and
 * lifetimes plus a notch depth, power and full well. clockV1 turns each charged pixel into
 * exponential tails added to later pixels and keeps the rest in place. main builds one instance
 * for parallel and one for serial transfer and hands both, with a sky level, to
 * PixeledImage.clockChargeAnalyticV1.
 */
package gov.velvetro.eag.sim.pixel;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.densityEstimate.FitFunction;
import gov.velvetro.eag.util.densityEstimate.FitFunctionExponentials;
import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.util.stopwatch.StopwatchCollection;

public class PixelRegisterAnalytic {
	/**
	 * rhos[j] and taus[j] belong to trap species j; the constructor stores the caller's arrays, so
	 * later changes to them reach this instance.
	 */
	double[] rhos;
	double[] taus;
	double notchDepth;
	double power;
	double fullWell;
	
	public PixelRegisterAnalytic(double[] rhos, double[] taus,double notchDepth,double power,double fullWell) {
		
		// Only null arrays and unequal lengths are rejected; the other values are stored
		// unchecked.
		if (rhos==null||taus==null||taus.length!=rhos.length) throw new
			IllegalArgumentException("rhos and taus must have length of 2 but rhos="+rhos+" taus="+taus);
		this.rhos=rhos;
		this.taus=taus;
		this.fullWell=fullWell;
		this.notchDepth=notchDepth;
		this.power=power;
	}

	/**
	 * This method uses the V1 analytic trap model to move charge across a register.
	 * <p>
	 * For each pixel holding charge, a sum of exponential tails, one per trap
	 * species with density rhos[j] and lifetime taus[j], is added to the following
	 * pixels.  The tails are scaled by the pixel index and by a power law in the
	 * fill level between notchDepth and fullWell.  The charge in the tails is
	 * removed from the pixel itself.
	 *
	 * @param charge an array of the pixel values.
	 * @param sky background level added to the charge when computing the fill level
	 * @return an array with charge transferred.
	 */
	public double[] clockV1(double[] charge,double sky) {

		// denoms[i]=e^(1/tau)-1 is the reciprocal of the sum of exp(-k/tau) over k>=1, so
		// norm/denoms[i] equals norm times that infinite sum; for tau=1 the denominator is about
		// 1.718.
		double[] denoms=new double[taus.length];
		for (int i=0;i<taus.length;i++) {
			denoms[i]=Math.exp(1.0/taus[i])-1.0;
		}
		double[] norms=new double[taus.length];

		double[] newCharge = new double[charge.length];
		// params holds -1/taus[j] at index 2j and norms[j] at 2j+1; it is shared across pixels but
		// fully rewritten before each use.
		double[] params=new double[2*taus.length];
		for (int i=0;i<charge.length;i++) {
			
			int pix0=i;
			double charge0=charge[pix0];
			// Pixels with zero or negative charge shed nothing and end with only the tails that
			// earlier pixels landed on them.
			if (charge0>0.0) {
				
				// skyNorm is the power-law fill fraction above the notch with the pixel's charge
				// on top of sky, minus the same for sky alone. Example: notchDepth 0, fullWell
				// 1000, power 0.5, sky 90 and charge0 160 give sqrt(0.25)-sqrt(0.09)=0.2.
				double skyNorm= Math.pow(Math.max(0.0,(charge0 + sky-notchDepth)/(fullWell-notchDepth)),power)
						- Math.pow(Math.max(0.0,(0 + sky-notchDepth)/(fullWell-notchDepth)),power);

				for (int j=0;j<taus.length;j++) {
					// Dividing by denoms[j] leaves pix0*rhos[j]*skyNorm as the charge this species
					// takes, so the loss grows with the pixel index and is zero at index 0;
					// pix0=100, rhos[j]=0.01 and skyNorm=0.2 remove 0.2.
					norms[j]=pix0
						   *(Math.exp(1.0/taus[j])-1.0)
						   * rhos[j]
						   * skyNorm;
					
					params[2*j]=(-1.0/taus[j]);
					params[2*j+1]=norms[j];
				}
				FitFunction ffV1=new FitFunctionExponentials(taus.length);
				ffV1.setParameters(params);
				// Tails go only to later indices and stop at the array end.
				for (int j=pix0+1;j<charge.length;j++) {
					double temp=ffV1.valueAt(j-pix0);
					newCharge[j]+=temp;
				}
				double remainingCharge =charge0;
				for (int j=0;j<taus.length;j++) {
					// The subtraction uses the full infinite tail, however many pixels follow
					// pix0.
					remainingCharge -= norms[j]/denoms[j];
				}
				// added, so tails from earlier pixels that land here are kept
				newCharge[pix0]+=remainingCharge;
			}	
		}
			// The input array is left unchanged; results go in the new array.
			return newCharge;
		}
		
	public static void main(String[] args) throws JSAPException {
		JSAP jsap=new JSAP();
		
		jsap.registerParameter(
				new FlaggedOption("irIn")
				.setStringParser(JSAP.STRING_PARSER)
				.setRequired(true)
				.setLongFlag("irIn"));

		jsap.registerParameter(
				new FlaggedOption("fnIn")
				.setStringParser(JSAP.STRING_PARSER)
				.setRequired(true)
				.setLongFlag("fnIn"));

		jsap.registerParameter(
				new FlaggedOption("irOut")
				.setStringParser(JSAP.STRING_PARSER)
				.setRequired(true)
				.setLongFlag("irOut"));

		jsap.registerParameter(
				new FlaggedOption("fnOut")
				.setStringParser(JSAP.STRING_PARSER)
				.setRequired(true)
				.setLongFlag("fnOut"));


		jsap.registerParameter(
				new FlaggedOption("parallelTrapsPerPixel")
				.setStringParser(JSAP.STRING_PARSER)
				.setRequired(true)
				.setLongFlag("parallelTrapsPerPixel"));
		
		jsap.registerParameter(
				new FlaggedOption("parallelLifetimes")
				.setStringParser(JSAP.STRING_PARSER)
				.setRequired(true)
				.setLongFlag("parallelLifetimes"));
	
		
		jsap.registerParameter(
				new FlaggedOption("parallelNotchDepth")
				.setStringParser(JSAP.DOUBLE_PARSER)
				.setRequired(true)
				.setLongFlag("parallelNotchDepth"));
		

		jsap.registerParameter(
				new FlaggedOption("parallelPower")
				.setStringParser(JSAP.DOUBLE_PARSER)
				.setRequired(true)
				.setLongFlag("parallelPower"));
		
		jsap.registerParameter(
				new FlaggedOption("parallelFullWell")
				.setStringParser(JSAP.DOUBLE_PARSER)
				.setRequired(true)
				.setLongFlag("parallelFullWell"));
		
		
		jsap.registerParameter(
				new FlaggedOption("serialTrapsPerPixel")
				.setStringParser(JSAP.STRING_PARSER)
				.setRequired(true)
				.setLongFlag("serialTrapsPerPixel"));
		
		jsap.registerParameter(
				new FlaggedOption("serialLifetimes")
				.setStringParser(JSAP.STRING_PARSER)
				.setRequired(true)
				.setLongFlag("serialLifetimes"));
	
		
		jsap.registerParameter(
				new FlaggedOption("serialNotchDepth")
				.setStringParser(JSAP.DOUBLE_PARSER)
				.setRequired(true)
				.setLongFlag("serialNotchDepth"));

		jsap.registerParameter(
				new FlaggedOption("serialPower")
				.setStringParser(JSAP.DOUBLE_PARSER)
				.setRequired(true)
				.setLongFlag("serialPower"));
		
		jsap.registerParameter(
				new FlaggedOption("serialFullWell")
				.setStringParser(JSAP.DOUBLE_PARSER)
				.setRequired(true)
				.setLongFlag("serialFullWell"));

		
		
		jsap.registerParameter(new FlaggedOption(
				"sky")
				.setStringParser(JSAP.DOUBLE_PARSER)
				.setRequired(true)
				.setLongFlag("sky"));
		
		jsap.registerParameter(
				new FlaggedOption("showStopwatch")
				.setStringParser(JSAP.BOOLEAN_PARSER)
				.setRequired(true)
				.setLongFlag("showStopwatch"));
		
		
		JSAPResult result = jsap.parse(args);
		 ImageRepository irIn = new ImageRepository(result.getString("irIn"));
		 String fnIn=result.getString("fnIn");
		 ImageRepository irOut = new ImageRepository(result.getString("irOut"));
		 String fnOut=result.getString("fnOut");
		 double[] parallelTrapsPerPixel=
				 StringUtil.toDoubleArray(result.getString("parallelTrapsPerPixel"));
		 double[] parallelLifetimes=
				 StringUtil.toDoubleArray(result.getString("parallelLifetimes"));
		 double parallelNotchDepth=
				 result.getDouble("parallelNotchDepth");
		 double parallelPower=
				 result.getDouble("parallelPower");
		 double parallelFullWell=
				 result.getDouble("parallelFullWell");
		 
		 double[] serialTrapsPerPixel=
				 StringUtil.toDoubleArray(result.getString("serialTrapsPerPixel"));
		 double[] serialLifetimes=
				 StringUtil.toDoubleArray(result.getString("serialLifetimes"));
		 double serialNotchDepth=
				 result.getDouble("serialNotchDepth");
		 double serialPower=
				 result.getDouble("serialPower");
		 double serialFullWell=
				 result.getDouble("serialFullWell");
		 
		 double sky=result.getDouble("sky");
		 
		 // Parallel and serial settings build separate instances, so each direction keeps its own
		 // traps, notch, power and full well.
		 PixelRegisterAnalytic parallelPra=new PixelRegisterAnalytic(
				 parallelTrapsPerPixel,parallelLifetimes,
				 parallelNotchDepth,parallelPower,parallelFullWell);
		 
		 PixelRegisterAnalytic serialPra=new PixelRegisterAnalytic(
				 serialTrapsPerPixel,serialLifetimes,
				 serialNotchDepth,serialPower,serialFullWell);
		 
		 PixeledImage pi=irIn.getPixeledImage(fnIn);
		 // Only the analytic clocking sits between the stopwatch start and stop; the timing report
		 // prints only when showStopwatch is true.
		 StopwatchCollection.start("PixeledImage.clockChargeAnalytic");
		 pi.clockChargeAnalyticV1(parallelPra,serialPra,sky);
		 StopwatchCollection.stop("PixeledImage.clockChargeAnalytic");
		 irOut.put(fnOut, pi);
		 if (result.getBoolean("showStopwatch")) StopwatchCollection.report(System.out);

	}

}
