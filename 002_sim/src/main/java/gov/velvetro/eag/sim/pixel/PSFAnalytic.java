/*
 * A PSF that holds only an angular scale and a focal-plane coordinate. getScale and getXyfpMeters
 * are the only members that return; every other method throws UnsupportedOperationException, so it
 * can serve only callers that use those two.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.wcs.Coordinate;

import java.awt.geom.Point2D;

public class PSFAnalytic implements PSF
{
    /**
     * Returned unchanged by getScale; multiplyScale throws, so the value stays as given to the
     * constructor.
     */
    private double scaleArcsec;

    public enum Type
    {
        GAUSSIAN, BOX;
    }
    
    /** TODO move this somewhere more relevant */
    Coordinate coordinate = new Coordinate(0.0,0.0);
    
    public PSFAnalytic(Type type, double scaleArcsec)
    {
        this.scaleArcsec = scaleArcsec;
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.pixel.PSF#convolve(gov.velvetro.eag.sim.pixel.PixeledImage)
     */
    @Override
    public void convolve(PixeledImage pixeledImage)
    {
        // Each convolve, kernel, eigenvalue, sampling and size method throws, so nothing can
        // render through this PSF.
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.pixel.PSF#convolve(gov.velvetro.eag.sim.pixel.PixeledImage, gov.velvetro.eag.sim.pixel.BackgroundLight)
     */
    @Override
    public void convolve(PixeledImage pixeledImage,
            BackgroundLight backgroundLight)
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.pixel.PSF#convolve(gov.velvetro.eag.sim.pixel.PSF)
     */
    @Override
    public void convolve(PSF p)
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.pixel.PSF#getEigenvalues()
     */
    @Override
    public double[][] getEigenvalues()
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.pixel.PSF#getKernel()
     */
    @Override
    public PixeledImage getKernel()
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.pixel.PSF#getScale()
     */
    @Override
    public double getScale()
    {
        return scaleArcsec;
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.pixel.PSF#intensity(java.awt.geom.Point2D.Double)
     */
    @Override
    public double intensity(Point2D.Double location)
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.pixel.PSF#multiplyScale(double)
     */
    @Override
    public void multiplyScale(double scale)
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.pixel.PSF#ncol()
     */
    @Override
    public int ncol()
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.pixel.PSF#nextPoint()
     */
    @Override
    public Point2D.Double nextPoint()
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.pixel.PSF#nrow()
     */
    @Override
    public int nrow()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Coordinate getXyfpMeters()
    {
        return this.coordinate;
    }
}
