/*
 * Derives a seed from a coordinate by hashing the sum of its x, y and z components.
 */
package gov.velvetro.eag.sim.random;

import gov.velvetro.eag.wcs.SphericalCoordinate;

public class IseedGenerator 
{
	public static int get( SphericalCoordinate sc )
	{
		//Hash it up
		double x = sc.getX();
		double y = sc.getY();
		double z = sc.getZ();
		
		// Coordinates whose components give equal sums get equal seeds.
		Double combined = new Double( x + y + z );
		int hashCode = Math.abs(combined.hashCode());
		
		return hashCode;
	}
	
}
