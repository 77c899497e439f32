/*
 * Factory holding one PSFGaussian built at construction and returned for every object, focal-plane
 * coordinate and sky position. convolve delegates to that PSF, and moveTelescope does nothing
 * because the PSF does not depend on pointing.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.SphericalCoordinate;

public class PSFFactoryConstantGaussian implements PSFFactory
{
    /**
     * Per instance, so each factory keeps the PSF it was constructed with.
     */
    private PSF psf;

    public PSFFactoryConstantGaussian(double sigma, double radiusMax, int nPoints, SimRandomUniform simRandomUniform)
    {
        psf = new PSFGaussian(sigma, radiusMax, nPoints, simRandomUniform);
    }

    public PSFFactoryConstantGaussian()
    {
        // The no-argument form uses sigma 5.0.
        this(5.0);
    }

    public PSFFactoryConstantGaussian(double sigma)
    {
        // radiusMax is fixed at 30.0 whatever sigma is, with Profiles.DEFAULT_NPOINTS points and a
        // new SimRandomUniform.
        this(sigma, 30.0, Profiles.DEFAULT_NPOINTS, new SimRandomUniform());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * gov.velvetro.eag.sim.pixel.PSFFactory#getPsf(gov.velvetro.eag.sim.pixel.DetectorObject
     * )
     */
    @Override
    public PSF getPsf(DetectorObject detectorObject)
    {
        // Same instance every time, so changing the returned PSF changes it for all later callers.
        return psf;
    }

    @Override
    public PSF getPsf(Coordinate location)
    {
        return psf;
    }

    @Override
    public void convolve(PixeledImage pi) throws Exception
    {
        psf.convolve(pi);
    }

    @Override
    public void convolve(PixeledImage pi, BackgroundLight backgroundLight)
    {
        psf.convolve(pi, backgroundLight);
    }

    @Override
    public void moveTelescope(SphericalCoordinate location)
    {
    }

    @Override
    public PSF getPsf(SphericalCoordinate location)
    {
        return psf;
    }
}
