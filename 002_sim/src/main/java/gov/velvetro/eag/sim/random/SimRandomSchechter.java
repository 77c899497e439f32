/*
 * Draws absolute magnitudes from a Schechter luminosity function between two magnitude limits,
 * sampling through the SimRandomDistribution base. set builds the magnitude form of the function
 * from phiStar, alpha and mStar, and seeds a uniform generator. It then integrates the function
 * over the limits with Romberg integration to get the space density, and rejects a non-positive
 * result. next(SphericalCoordinate) reseeds from the position's HTM trixel plus the seed, so draws
 * repeat for a fixed position. copy rebuilds the object from its parameters and carries over the
 * filter.
 */
package gov.velvetro.eag.sim.random;

import gov.velvetro.eag.sim.catalog.AstronomicalFilter;
import gov.velvetro.eag.util.astronomy.Integrate;
import gov.velvetro.eag.util.astronomy.SimpleFunction;
import gov.velvetro.eag.util.htm.HTMfunc;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.io.File;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public class SimRandomSchechter extends SimRandomDistribution
	implements SimRandomLuminosity
{
	// constructors
	public SimRandomSchechter(int seed, double phiStar, double alpha, double mStar,
			double mMin, double mMax, int nBin)
	{
		set(seed,phiStar,alpha,mStar,mMin,mMax,nBin);
	}

	private void set(int seed, double phiStar, double alpha, double mStar,
			double minMagnitude, double maxMagnitude, int nBin )
	{
		this.phiStar = phiStar;
		this.alpha = alpha;
		this.mStar = mStar;
		minValue = minMagnitude;
		maxValue = maxMagnitude;

		// The width divides by nBin+1, not nBin; for example, −24 to −16 with 7 bins gives 1.0.
		deltaValue = (maxMagnitude-minMagnitude)/((double) (nBin+1));
		this.nBin = nBin;
		this.seed = seed;

		SimpleFunction temp =  new SimpleFunction()
		{
			public double f(double magnitude)
			{
		    	// The 0.4·ln10 factor comes from converting luminosity to magnitude. At magnitude
		    	// = mStar the function reduces to 0.4·ln10·phiStar·e^−1.
		    	double norm = 0.4*Math.log(10.)*phiStar;
		    	double powerTerm = Math.pow(10.,0.4*(mStar-magnitude)*(alpha+1.));
		    	double inside = -Math.pow(10.,0.4*(mStar-magnitude));
		    	double expTerm = Math.exp(inside);

				return norm*powerTerm*expTerm;
			}
		};

		// The distribution must be set before the integration below, which reads
		// super.distribution.
		setDistribution(temp);
		simRandomUniform = new SimRandomUniform();
		setIseedIndex(seed);

    	// Romberg integration over the magnitude limits with tolerance 0.001; zero or negative
    	// results are rejected below.
    	spaceDensity = Integrate.qRomb(super.distribution, minValue, maxValue, 0.001);
        if (spaceDensity <= 0.)
        {
	        throw new IllegalArgumentException(
	        		"not positive space density: "+ spaceDensity
	        		+" minValue="+minValue+" maxValue="+maxValue);
        }
	}

	public void setFilterName(String filterName)
	{
		this.filterName = filterName;
	}

	/**
	 * The filter's name replaces any name set earlier; setFilterName alone leaves the filter
	 * unchanged.
	 */
	public void setFilter(AstronomicalFilter filter)
	{
		this.filter = filter;
		filterName = filter.getName();
	}
	public String getFilterName()
	{
		return filterName;
	}
	
	public double getSpaceDensity()
	{	
		return spaceDensity;
	}
	
	public double getSurfaceDensity()
	{
		return Double.NaN;
	}
	
	public void toPNG(String fileName,int sizeX,int sizeY)
	throws Exception
	{
		JFreeChart chart = getChart();
	    ChartUtilities.saveChartAsPNG(new File(fileName+".png"), chart,
	    		sizeX, sizeY);
	}
	
	public int getISeed()
	{
		return getIseedIndex();
	}
	
	public SimRandomLuminosity copy()
	{
		 // The copy is seeded with the current seed index rather than the stored seed, and its
		 // space density is integrated again.
		 SimRandomSchechter retval = new  SimRandomSchechter(getISeed(),
		    		 phiStar,  alpha,  mStar,
		    		 minValue,  maxValue,  nBin);
		retval.filter = filter;
		retval.filterName = filterName;
		return retval;
	}
	
	public AstronomicalFilter getFilter()
	{
		return filter;
	}
	
	public double next(SphericalCoordinate sc)
	{
		long thisHtm = HTMfunc.lookupId(sc.getLongitude(),
				sc.getLatitude(), 13);
		// Same position-to-seed mapping as the redshift generator: HTM depth 13 plus the seed.
		int iSeedIndexTemp = HTMfunc.indexFromHtm(thisHtm+seed);
		setIseedIndex(iSeedIndexTemp);
		return next(true);
	}
	


	AstronomicalFilter filter=null;
	double phiStar;
	double alpha;
	double mStar;
	int    seed;	
	double spaceDensity;
	private String filterName;
	


}
