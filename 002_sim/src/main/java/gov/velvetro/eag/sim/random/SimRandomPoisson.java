/*
 * Draws Poisson-distributed integers from a Colt Poisson generator that is seeded through a seed
 * index, and can fill a histogram with each draw. It also builds the expected-count curve for
 * comparison. The constructor stores the absolute mean before calling setIseedIndex, because the
 * generator is built with that mean. setIseedIndex rebuilds the Mersenne Twister engine and resets
 * the draw count, so reseeding with the same index restarts the same sequence. next(meanIn) can
 * draw with a mean other than the stored one, but getTrue always uses the stored mean, scaled by
 * the draws made since the last reseed.
 */
package gov.velvetro.eag.sim.random;

import cern.jet.random.Poisson;
import cern.jet.random.engine.MersenneTwister;
import cern.jet.random.engine.RandomEngine;
import cern.jet.random.engine.RandomSeedGenerator;

import gov.velvetro.eag.util.astronomy.SimpleFunction;
import gov.velvetro.eag.util.densityEstimate.Histogram;
import gov.velvetro.eag.util.densityEstimate.PoissonDistribution;

import org.jfree.data.xy.XYSeries;

/**
 * Generates random numbers from a Poisson distribution using the JAVA
 * colt.jar package.
 */
public class SimRandomPoisson extends SimRandom
{
	/**
	 * Constructor
	 *
	 */
	public SimRandomPoisson(int iseedIndex, double meanIn, String name, boolean doHistogram)
	{
		// The mean must be set before setIseedIndex, since the Poisson object is built with it; a
		// negative input becomes positive.
		mean = Math.abs(meanIn);
		setIseedIndex(iseedIndex);
		setDoHistogram(doHistogram);
		
	}
	
	public SimRandomPoisson()
	{
		this(0, 1., "1d poisson", true);
	}
	
	public SimRandomPoisson(int iseedIndex)
	{
		this(iseedIndex, 1., "1d poisson", true);
	}

	/**
	 * set the seed index
	 *
	 */
	public void setIseedIndex(int iseedIndexIn)
	{
		iSeedIndex = iseedIndexIn;
		//  random number generator
		rsg = new RandomSeedGenerator(iSeedIndex,0);
		// Only the first seed for this index is used, so a given index always reproduces the same
		// sequence.
		RandomEngine randomGenerator = new MersenneTwister(rsg.nextSeed());
		poisson = new Poisson(mean,randomGenerator);
		// Resetting the count means getTrue only counts draws made since this seed was set.
		iGenerated = 0;
	}


	/**
	 * next
	 * calculate a random number.
	 *
	 */
	public double next()
	{
		return next(mean);
	}
	
	/**
	 * The mean passed here is used for this draw only; the count and the histogram are updated
	 * either way.
	 */
	public int next(double meanIn)
	{
		iGenerated++;
		int next = poisson.nextInt(meanIn);
		if (doHistogram) histogram.fill(next);

		return next;
	}

	public XYSeries getTrue()
	// return a series of points for the true distribution function normalized
	// to number of generated objects
	{
		XYSeries xyDistribution = new XYSeries("true");

	    // The default range is mean ± 5 sigma, clamped at zero; for mean 4 this gives 4−10 → 0 and
	    // 4+10 = 14.
	    double iMin = Math.floor (Math.max (0.,mean-5.*Math.sqrt(mean)));
	    double iMax = Math.ceil (mean+5.*Math.sqrt(mean));

		if (histogram != null)
		{
			// If a histogram exists, its range takes over so the curve lines up with the filled
			// bins.
			iMin = histogram.getMin();
			iMax = histogram.getMax();
		}

		SimpleFunction distribution = new PoissonDistribution(mean);
		for (int i=(int) iMin; i<iMax+1.; i++)
		{
			double weight =  distribution.f(i);
			// The probability times the number of draws gives the expected count at integer i.
			xyDistribution.add(i,weight*iGenerated);
		}
		return xyDistribution;
	}

	// protected
	protected double mean;
	protected Poisson poisson;
	
	
	protected void makeHistogram()
	{
		if (histogram == null)
		{
			double iMin = Math.floor (Math.max (0.,mean-5.*Math.sqrt(mean)));
			double iMax = Math.ceil (mean+5.*Math.sqrt(mean));
			// There is one bin per integer, with edges at half-integers; for mean 4 this gives 15
			// bins from −0.5 to 14.5.
			int nBin = (int) (iMax-iMin+1.);
			histogram = new Histogram (String.format("SimRandomPoisson mean=%.2f",mean),
					"value/mean", "dN/dValue", nBin, iMin-0.5,iMax+0.5);
		}
	}


}
