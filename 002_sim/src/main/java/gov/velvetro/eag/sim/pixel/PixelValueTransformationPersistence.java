package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.util.astronomy.SimpleFunction;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Apply some number of persistence effects to a single pixeled image.
 * Each persistence is just a PixeledImage with an associated time and distribution.
 * The time represents the time at which the PixeledImage effect began.
 * The distribution is a persistence function, i.e. a function of time
 * since the effect began.
 * 
 *
 */
public class PixelValueTransformationPersistence implements PixelValueTransformation {
	
	private double timeBegin;
	private double timeEnd;
	
	   
	/**
	 * Each persist adds its own term to the result, so the order of addition does not change the
	 * sum.
	 */
	private Collection<Persist> persists = new ArrayList<Persist>();
	
	/**
	 * Specify integration region at construction. Clients can then add persist events
	 */
	public PixelValueTransformationPersistence(double timeBegin, double timeEnd) {
		this.timeBegin = timeBegin;
		this.timeEnd = timeEnd;
	}
	
	/**
	 * Add a persist event.
	 */
	public void addPersist(PixeledImage pixeledImage, double timeZero, double a1, double a2, double tau1, double tau2) {
		persists.add(new Persist(pixeledImage, timeZero, a1, a2, tau1, tau2));
	}

	@Override
	public String getName() {
		return String.format("persistence");
	}

	@Override
	public void report(PrintStream ps) {
		ps.println("report for " + getName());
		for(Persist persist : persists) {
			persist.report(ps);
		}
		
	}

	@Override
	public double transform(double x, double row, double col) {
		double retval = x;
		for(Persist persist : persists) {
			// Each persist adds its image value times the share of its tail that falls inside the
			// fixed window from timeBegin to timeEnd.
			retval += persist.pixeledImage.getByRowColNoOffset(row, col) * persist.evaluate(timeBegin, timeEnd);
		}
		return retval;
	}
	
	/**
	 * Each Persist object represents a single effect, a single PixeledImage with an associated
	 * distribution in time and a point in time the persist began.
	 */
	private class Persist {
		
		
		/**
		 * The time at which this persist effect began.
		 */
		private double timeZero;
		
		/**
		 * The function describing the persist distribution
		 */
		private DoubleExpPersist function;
		
		private PixeledImage pixeledImage;
		
		/**
		 * Construct a new Persist
		 */
		private Persist(PixeledImage pixeledImage, double timeZero, double a1, double a2, double tau1, double tau2) {
			this.pixeledImage = pixeledImage;
			this.timeZero = timeZero;
			
			function = new DoubleExpPersist(a1, a2, tau1, tau2);
			
		}
		
		/**
		 * Write a report of this Persist object to the PrintStream
		 */
		public void report(PrintStream ps) {
			String report = String.format("  persist:  timeZero=%f %s", timeZero, function.getReport());
			ps.println(report);
		}
		
		/**
		 * Evaluate the persist function integrated between timeBegin and timeEnd,
		 * as the difference of the cumulative function at both times.
		 */
		private double evaluate(double timeBeginIn, double timeEndIn) {
			
			// Times are measured from timeZero. f is cumulative with f(0)=0, so a1=1, a2=0, tau1=1
			// over one unit after timeZero gives 1 - e^-1, about 0.632.
			double vBegin = function.f(Math.max(0.0, timeBeginIn-timeZero));
			double vEnd = function.f(Math.max(0.0, timeEndIn-timeZero));
			double retval = vEnd - vBegin;
			
			return retval;
		}
	}
		
	/**
	 * Function to model the tail in a persist effect.
	 * Defines two time constants and two amplitude constants.
	 */
	private class DoubleExpPersist extends SimpleFunction {

		
		
		
		private double a1;
		private double a2;
		private double tau1;
		private double tau2;
		
		private DoubleExpPersist(double a1, double a2, double tau1, double tau2) {
			this.a1 = a1;
			this.a2 = a2;
			this.tau1 = tau1;
			this.tau2 = tau2;
		}
		
		public String getReport() {
			String report = String.format(" DoubleExpPersist:  a1=%f a2=%f tau1=%f tau2=%f", a1, a2, tau1, tau2);
			return report;
		}
		


		@Override
		public double f(double t) {
			

			double retval;
			
			// For positive tau, each term rises from 0 at t=0 toward its amplitude, so a1 + a2 is
			// the limit as t grows large.
			retval = a1*(1.0 - Math.exp(-t/tau1)) + a2*(1.0 - Math.exp(-t/tau2));


			
			return retval;
		}
	}
	


}
