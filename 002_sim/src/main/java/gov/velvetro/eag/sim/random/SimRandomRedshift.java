/*
 * Draws redshifts between zMin and zMax from the cosmology's dV/dz function, sampling over nBin
 * bins through the SimRandomDistribution base. A uniform generator drives the sampling and is
 * seeded by setIseedIndex. next(SphericalCoordinate) reseeds from the sky position, so the same
 * position and seed always give the same redshift.
 */
package gov.velvetro.eag.sim.random;

import gov.velvetro.eag.util.astronomy.Cosmo;
import gov.velvetro.eag.util.htm.HTMfunc;
import gov.velvetro.eag.wcs.SphericalCoordinate;

public class SimRandomRedshift extends SimRandomDistribution
{
	/**
	 * constructor
	 */
	public SimRandomRedshift()
	{
	}


	// constructors
	public SimRandomRedshift(Cosmo cosmo, double zMin, double zMax,
			 int nBin)
	{
		this(cosmo, 678, zMin, zMax,nBin);
	}


	public SimRandomRedshift(Cosmo cosmo,
			int seed, double zMin, double zMax, int nBin)
	{
		// Equal limits are accepted; only a reversed range is rejected.
		if (zMin > zMax)
		{
			throw new IllegalArgumentException
			("zMin="+zMin+" zMax="+zMax+" does not make sense");
		}

		if (nBin <= 0)
		{
			throw new IllegalArgumentException
			("nBin="+nBin+" does not make sense");
		}

		this.cosmo = cosmo;
		minValue = zMin;
		maxValue = zMax;

		// Bin width; for example, z from 0 to 1 with 10 bins gives 0.1.
		deltaValue = (zMax-zMin)/((double) nBin);
		this.nBin = nBin;
		this.seed = seed;
		setDistribution (cosmo.getdVdzFunc());

		simRandomUniform = new SimRandomUniform();
		setIseedIndex(seed);
	}

    public double volume() 
    {
	    double volume = cosmo.volume(minValue,maxValue) 
		    * Math.pow(cosmo.getCH0(),3.);
	    return volume;
    }
    
	public SimRandomRedshift copy()
	{
		// The copy takes the uniform generator's current seed index as its seed, which can differ
		// from this object's seed once next(sc) has reseeded it.
		SimRandomRedshift retval = 
			new SimRandomRedshift (cosmo.copy(),
				  simRandomUniform.iSeedIndex,
				  minValue, maxValue, nBin);
		return retval;
	}

	public double next(SphericalCoordinate sc)
	{
		// This is the HTM id of the position at depth 13. Adding the seed before turning it into
		// an index gives different seeds different streams for the same trixel.
		long thisHtm = HTMfunc.lookupId(sc.getLongitude(),
				sc.getLatitude(), 13);
		int iSeedIndexTemp = HTMfunc.indexFromHtm(thisHtm+seed);
		setIseedIndex(iSeedIndexTemp);
		return next();
	}
	
	private boolean definedAsDistancePc;
	public void setDefinedAsDistancePc(boolean definedAsDistancePc)
	{
		this.definedAsDistancePc = definedAsDistancePc;
	}
	public boolean getDefinedAsDistancePc()
	{
		return definedAsDistancePc;
	}
	

	//protected
	protected Cosmo cosmo;

	// private
	private int seed;
	
}
