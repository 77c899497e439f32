package gov.velvetro.eag.sim.random;

import gov.velvetro.eag.wcs.SphericalCoordinate;

/**
 * Generate points uniformly distributed on a cone shape.
 * The shape is chosen by specifying the mean direction
 * and the radius of the cone in degrees.
 * <p>
 * The random number stream is initialized based on the seeds passed
 * in to the constructor.  The random number stream can be re-initialized
 * by calling setIseedIndex().
 */
public class RandomCone 
{
    private SphericalCoordinate center;
    private double openingAngleDegrees;
    
    
    
    private SimRandomUniform uniform1;
    private SimRandomUniform uniform2;
    
    /**
     * Throws for a non-positive opening angle. The azimuth stream uses iSeedIndex and the altitude
     * stream uses iSeedIndex+5.
     */
    public RandomCone( int iSeedIndex, SphericalCoordinate center, double openingAngleDegrees )
    {
    	if( openingAngleDegrees <= 0 )
    	{
    		throw new IllegalArgumentException( "opening angle must be > 0 but openingAngleDegrees=" + openingAngleDegrees );
    	}
    	
    	uniform1 = new SimRandomUniform();
    	uniform2 = new SimRandomUniform();

    	initSeeds( iSeedIndex );
    	
        this.center = center;
        this.openingAngleDegrees = openingAngleDegrees;        
    }
    
    private void initSeeds( int iSeedIndex )
    {
        uniform1.setIseedIndex( iSeedIndex );  //azimuth
        uniform2.setIseedIndex( iSeedIndex+5 );  //altitude
    	
    }
    
    public RandomCone()
    {
    	this( 1, new SphericalCoordinate( 0, 0 ), 1 );
    }
    
    
    /**
     * Rejection sampling: points are drawn uniformly over the whole sphere and kept only when they
     * lie strictly within openingAngleDegrees of center. For a 1-degree cone, (1-cos 1°)/2 is
     * about 7.6e-5, so roughly one draw in 13,000 is kept.
     */
    public SphericalCoordinate next()
    {
    	SphericalCoordinate retval  = null;
    	
    	boolean isGood = false;
    	
    	//throw points on the whole sphere until one falls inside the cone
    	while( !isGood )
    	{    		
    		//get 2 uniform random numbers
            double u = uniform1.next();
            double v = uniform2.next();

            //set the coordinate system
            //azimuth range is [0 to 360]
            double azimuth = u * 360;

            //altitude range is [-90, 90], because 0 is at the
            //equator, pi/2 is at the (positive) pole, and -pi/2
            //is at the negative pole.
            //For this algorithm, it is easier to use the angle phi,
            //which is defined from 0 to 180 (because it is near
            //the pole).
            double phi = Math.acos( 2 * v - 1 ) * 180 / Math.PI;
            double altitude = 90 - phi;

            retval = new SphericalCoordinate( azimuth, altitude );
    		
    		double separation = 0;
    		// With no center the separation stays 0, so the first point is always accepted and the
    		// cone covers the whole sphere.
    		if( center == null )
    		{    			
    		}
    		else
    		{
    			separation = center.separation(retval);
    		}
    		
    		isGood = separation < openingAngleDegrees;
    	}

        return retval;
    }

    public void setIseedIndex( int seedIndex )
    {
    	initSeeds( seedIndex );
    }
    
    /**
     * Reports the azimuth stream's index, which is the index passed in. The altitude stream runs 5
     * higher.
     */
    public int getSeed()
    {
    	return uniform1.getIseedIndex();
    }

    
}
