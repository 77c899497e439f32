package gov.velvetro.eag.sim.random;

import gov.velvetro.eag.sim.catalog.CoordinateGenerator;
import gov.velvetro.eag.util.htm.ConvexRegion;
import gov.velvetro.eag.util.htm.HTMfunc;
import gov.velvetro.eag.util.htm.HTMrange;
import gov.velvetro.eag.util.htm.Vector3d;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A large area coordinate generator will produce samples with realizations of
 *  Poisson noise.
 */
public class UniformCoordinateGenerator implements CoordinateGenerator
{
	public boolean debug=false; // debugging flag
	public ArrayList<SphericalCoordinate> accepted = new ArrayList<SphericalCoordinate>();
	public ArrayList<SphericalCoordinate> rejected = new ArrayList<SphericalCoordinate>();
	public ArrayList<Long> htmids = new ArrayList<Long>();
	public ArrayList<Integer> nPerHtmid = new ArrayList<Integer>();
	int nPrepareNext = 0;
	
	/**
	 * constructor
	 * @param min SphericalCoordinate
	 * @param max SphericalCoordinate
	 * @param seed for random numbers
	 * @param meanObjectsPerDegreeSquared
	 */
	public UniformCoordinateGenerator(SphericalCoordinate min, 
			SphericalCoordinate max, int seed, 
			double meanObjectsPerDegreeSquared)
	{
		this.min = min;
		this.max = max;
		this.seed = seed;
		meanObjectsPerSteradian = meanObjectsPerDegreeSquared;
		// One steradian is (180/pi)^2, about 3282.8 square degrees, so 1 per square degree becomes
		// about 3283 per steradian.
		meanObjectsPerSteradian *= Math.pow(Math.toDegrees(1.),2.); 
		convexRegion = new ConvexRegion(min,max);
	}

	/**
	 * 
	 * @return solid angle in steradians
	 */
	public double steradians()
	{
		return SphericalCoordinate.steradians(min,max);
	}
	
	/**
	 * @return copy with the same limits, seed and density
	 */
	public UniformCoordinateGenerator copy()
	{
		// Divides the same factor back out so the copy gets the original per-square-degree
		// density.
		UniformCoordinateGenerator retval =
			new UniformCoordinateGenerator(min,max,seed,
					meanObjectsPerSteradian/Math.pow(Math.toDegrees(1.),2.));
		return retval;
	}

	/**
	 * 
	 * @return the random number seed for exact reproducibility
	 */
	public int getISeed()
	{
		return seed;
	}


	/**
	 * iterator
	 */
	public Iterator<SphericalCoordinate> iterator()
	{
		return this.new UniformCoordinateIterator();
	}


	/**
	 * Iterator over the coordinates
	 */
	private class UniformCoordinateIterator 
	implements Iterator<SphericalCoordinate>
	{
		/**
		 * Constructor.  If hasNext() false, there are no objects in this space.
		 */
		UniformCoordinateIterator()
		{
			// Finds the first trixel with a nonzero count. If there is none, hasNext stays false.
			nextHtm();
			prepareNext();
		}  // cosntructor

		public boolean hasNext()
		{
			return hasNext;
		}

		/** return current coordinate and then prepare the next one. */
		public SphericalCoordinate next()
		{
			// After the last point next is null, so calling next() when hasNext() is false returns
			// null.
			SphericalCoordinate retval = next;
			prepareNext();
			return retval;
		}


		/** not implemented */
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
		
		// private iterators and variables
		private HTMrange htmRange =
			new HTMrange(convexRegion,depth, true).setDepth(depth);
		Iterator<Long> htmIterator = htmRange.iterator();
		int nObjectsThisHtm = 0;
		Long thisHtm = null;
		private SimRandomPoisson srp = new SimRandomPoisson();
		boolean hasNext=false;
		boolean htmValid=false;
		SphericalCoordinate next;
		RandomSphere randomSphere;
		double azimuthOffset;
		
		/**
		 * Method to prepare the next value and set hasNext and  next.
		 */
		private void prepareNext()
		{
			if (!htmValid) {hasNext=false; next=null; return;}
			
			// start after htm loop to pick up new htm
			while (true)
			{
				if (nObjectsThisHtm == 0)
				{
					nextHtm();
					if (!htmValid) {hasNext=false; next=null; return;}
				}		
				
				next = nextInThisHtm();
				// The count drops even for points outside the region. Each trixel's count is fixed
				// by trixel and seed, and the region only filters.
				nObjectsThisHtm--;
				boolean contained = convexRegion.contains(next);
				if (contained)
				{
					if (debug) accepted.add(next);
					hasNext=true;
					return;
				}
				else
				{
					if (debug) rejected.add(next);
				}
			}  // sampling while loop 			
		}
		
		/**
		 * Generate a sample
		 * @return SphericalCoordinate in this htm
		 */
		private SphericalCoordinate nextInThisHtm()
		{
			// Rejection sampling: draw in the box around the trixel, rotate back, and keep only
			// points whose HTM id at this depth is the trixel.
			int thisDepth = HTMfunc.idLevel(thisHtm);
			while (true)
			{
				SphericalCoordinate tempSc =
					randomSphere.next();
				Vector3d tempV3d =
					new Vector3d(tempSc.getLongitude(), tempSc.getLatitude());
				tempV3d.rotZ(-azimuthOffset);
				Long tempHtm = HTMfunc.lookupid(tempV3d, thisDepth);
				if (thisHtm.equals(tempHtm))
				{
					 SphericalCoordinate retval =
					     new SphericalCoordinate(tempV3d.ra(), tempV3d.dec());
					return retval;
				}
			}
		}

		/**
		 * Method to do thisHtm = htmIterator.next(), and to reset
		 * the SimRandomPoisson seed.
		 */
		private void nextHtm()
		{
			while (htmIterator.hasNext())
			{
				thisHtm = htmIterator.next();
				if (debug) htmids.add(thisHtm);
				double htmArea = HTMfunc.steradians(thisHtm);
				double mean = htmArea * meanObjectsPerSteradian;
				// Seeded by trixel id plus seed, so a trixel always gets the same count regardless
				// of region or iteration order. The mean is trixel area times density.
				int srpSeed = HTMfunc.indexFromHtm(thisHtm+seed);
				srp.setIseedIndex(srpSeed);
				nObjectsThisHtm = srp.next(mean);
				if (debug) nPerHtmid.add(nObjectsThisHtm);
				if (nObjectsThisHtm > 0)
				{
					htmValid = true;
					makeRandomSphere();
					return;  //  exit loop if more than zero objects
				}
			}  // htm loop
			htmValid = false;  // loop exhausted;
		}

		/**
		 * Create a small sphere within which to sample.
		 */
		private void makeRandomSphere()
		{
			Vector3d[] corners = HTMfunc.idToTriangle(thisHtm);  // outside corners
			// Rotating corner 0 to azimuth 180 keeps the triangle away from the 0/360 seam, so the
			// min and max azimuth bound it. nextInThisHtm undoes this rotation.
			azimuthOffset = 180. - corners[0].ra();
			// Start values lie past the extremes so the first corner sets each bound.
			double azMin = 360.;
			double azMax = 0.;
			double altMin = 90.;
			double altMax = -90.;
			for (int i=0; i<3; i++)
			{
				corners[i].rotZ(azimuthOffset);
				azMin = Math.min(azMin, corners[i].ra());
				azMax = Math.max(azMax, corners[i].ra());
				altMin = Math.min(altMin, corners[i].dec());
				altMax = Math.max(altMax, corners[i].dec());
			}

			// Uses the same seed index as the trixel's count, so positions are reproducible too.
			int iSeedIndex = HTMfunc.indexFromHtm(thisHtm+seed);
			randomSphere = 
				new RandomSphere(iSeedIndex, altMin, altMax, azMin, azMax);
		}

	}  // iterator class

	ConvexRegion convexRegion;
	SphericalCoordinate min;
	SphericalCoordinate max;
	int seed;
	double meanObjectsPerSteradian;  // objects per steradian
	
	public String checkSums()
	{
		String retval = "debug not enabled";
		if (debug)
		{
			int nAccepted = accepted.size();
			int nRejected = rejected.size();
			// After one full iteration with debug on, nAccepted plus nRejected equals sum.
			int sum = 0;
			for (Integer nper : nPerHtmid) sum += nper.intValue();
			int nHtmid = nPerHtmid.size();
			retval = String.format(
					"nAccepted=%5d  nRejected=%5d  nAR=%5d sum=%5d nHtmid=%3d nPrepareNext=%5d ",
			nAccepted,nRejected,nAccepted + nRejected,sum, nHtmid,nPrepareNext);
			for (int ihtmid=0; ihtmid<nPerHtmid.size(); ihtmid++)
			{
				retval += "  ithmid="+ihtmid+":"+nPerHtmid.get(ihtmid);
			}
		}
		return retval;
	}

}
