/*
 * Serves one fixed sky position as a coordinate source: the iterator never ends and returns the
 * stored coordinate each time, while solid angle and seed are both zero.
 */
package gov.velvetro.eag.sim.random;

import gov.velvetro.eag.sim.catalog.CoordinateGenerator;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.util.Iterator;

public class ConstantCoordinateGenerator implements CoordinateGenerator
{
	private SphericalCoordinate coord = null;
	
	public ConstantCoordinateGenerator( SphericalCoordinate coord )
	{
		this.coord = coord;
	}
	
	public double steradians() 
	{
		return 0;
	}

	@Override
	public CoordinateGenerator copy() 
	{
		ConstantCoordinateGenerator retval = new ConstantCoordinateGenerator( coord.copy() );
		return retval;
	}

	@Override
	public int getISeed() 
	{
		return 0;
	}
	
	@Override
	public Iterator<SphericalCoordinate> iterator() 
	{
		return new ConstantCoordinateIterator();
	}
	
	/**
	 * hasNext is always true, so any loop over this iterator must stop on its own count.
	 */
	private class ConstantCoordinateIterator implements Iterator<SphericalCoordinate>
	{
		@Override
		public boolean hasNext() 
		{
			return true;
		}

		@Override
		public SphericalCoordinate next() 
		{
			// Each call returns the same stored instance, not a copy.
			return coord;
		}

		@Override
		public void remove() 
		{
			throw new UnsupportedOperationException();			
		}
	}

}
