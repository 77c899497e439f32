/*
 * Draws uniform doubles from a Colt Uniform generator over [min, max], seeded through a
 * non-negative seed index, with an optional histogram of the draws and a flat expected curve for
 * comparison. Every constructor chains to the three-argument form, which seeds first, then sets
 * the range, which defaults to [0, 1], and leaves the histogram off. The five-argument form then
 * turns the histogram on and builds a kernel density estimate. next() counts and records each
 * draw, while next(minIn, maxIn) draws from the same stream without counting or recording.
 */
package gov.velvetro.eag.sim.random;

import cern.jet.random.Uniform;
import cern.jet.random.engine.MersenneTwister;
import cern.jet.random.engine.RandomEngine;
import cern.jet.random.engine.RandomSeedGenerator;

import gov.velvetro.eag.util.astronomy.SimpleFunction;
import gov.velvetro.eag.util.densityEstimate.Histogram;
import gov.velvetro.eag.util.densityEstimate.KernelDensityEstimate;
import gov.velvetro.eag.util.densityEstimate.UniformKernel;

import org.jfree.data.xy.XYSeries;

/**
 * Generates random numbers from a Uniform distribuation using the jet
 * colt.jar package.
 */
public class SimRandomUniform extends SimRandom
{
	
	/**
	 * Constructor
	 *
	 */
	public SimRandomUniform(int iseedIndex, double minIn, double maxIn,
			String name, boolean doHistogram)
	{
		// This must run first so that min and max are set before the histogram and the kernel
		// estimate use them.
		this(iseedIndex, minIn,maxIn);
		setDoHistogram(doHistogram);
		SimpleFunction kernel = new UniformKernel(0.1);
		kernelDensityEstimate = new KernelDensityEstimate(min,max, 100, kernel);
	}
	
	public SimRandomUniform(int iseedIndex, double minIn, double maxIn)
	{
		setIseedIndex(iseedIndex);
		min = minIn;
		max = maxIn;
		// The histogram starts off; turning it on afterwards works because makeHistogram reads min
		// and max, which are set above.
		setDoHistogram(false);
	}
	
	public SimRandomUniform()
	{
		this(0);
	}

	public SimRandomUniform(String name)
	{
		this(0,name);
	}

	public SimRandomUniform(int iseedIndex)
	{
		this(iseedIndex, 0., 1.);
	}

	public SimRandomUniform(int iseedIndex, String name)
	{
		this(iseedIndex, 0., 1., name, true);
	}


	/**
	 * set the seed index
	 * iseedIndexIn to create the internal random number generator
	 *
	 */
	public void setIseedIndex(int iseedIndexIn)
	{
		// Negative indices are rejected before any generator is built.
		if (iseedIndexIn < 0)
		{
			throw 
			new IllegalArgumentException("iseedIndexIn can not be negative but " +
					"iseedIndexIn="+iseedIndexIn);
		}
 
		iSeedIndex = iseedIndexIn;
		//  random number generator
		rsg = new  RandomSeedGenerator(iSeedIndex,0);
		RandomEngine randomGenerator = new MersenneTwister(rsg.nextSeed());
		uniform = new Uniform(randomGenerator);
		iGenerated = 0;
	}


	/**
	 * next
	 * calculate a random number.
	 *
	 */
	public double next()
	{
		iGenerated++;
		double next = uniform.nextDoubleFromTo(min,max);
		if (doHistogram) histogram.fill(next);
		return next;
	}
	
	public double next(double minIn, double maxIn)
	{
		// This draw advances the shared stream but is neither counted nor histogrammed, so getTrue
		// leaves it out.
		double retval = uniform.nextDoubleFromTo(minIn,maxIn);
		return retval;
	}

	public XYSeries getTrue()
	// return a series of points for the true distribution function normalized
	// to number of generated objects
	{
		double minValue = min;       
		double maxValue = max;
		XYSeries xyDistribution = new XYSeries("true");

		int nx = 200;
		if (histogram != null) nx = histogram.getNBin();
		// The point count follows the histogram's bins so the curve matches; for 100 bins and 1000
		// draws this gives 101 points, each at 10.
		double deltaX = (maxValue-minValue)/((double)nx);
		for (int ix=0; ix<nx+1; ix++)
		{
			double x = minValue+deltaX*ix;
			double value = ((double)iGenerated)/nx;
			xyDistribution.add(x,value);
		}

		return xyDistribution;
	}
	
	// private
	private Uniform uniform;
	private double min;
	private double max;
	
	protected void makeHistogram()
	{
		if (histogram == null)
		{
			// Fixed at 100 bins across [min, max].
			histogram = 
			new Histogram ("SimRandomUniform", "value", "dN/dValue", 100, min, max);
		}
	}

}
