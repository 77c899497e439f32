package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.SphericalCoordinate;

/**
 * Supplies PSFs by focal-plane position in meters, sky position or detector object, and convolves
 * whole images.
 */
public interface PSFFactory
{
    public PSF getPsf(Coordinate locationOnFocalPlaneMeters);

    /** TODO - consider removing because different object types need different PSFs
        so use getPsf(DetectorObject detectorObject) with visitor pattern instead */
    public PSF getPsf(SphericalCoordinate location);

    public PSF getPsf(DetectorObject detectorObject);
    
    /* Perhaps the PSFs should be generated in a single convolution operation
       depending on more than location, e.g. demands of the objects physics TBD. */
    public void convolve(PixeledImage pi)
        throws Exception;

    public void convolve(PixeledImage pi,
            BackgroundLight backgroundLight);

    /**
     * The constant factories shown ignore this call.
     */
    public void moveTelescope(SphericalCoordinate location);
}
