package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.wcs.Coordinate;

import java.awt.geom.Point2D;

/**
 * A point spread function, used either as a kernel for convolving images or as a source of sampled
 * points.
 */
public interface PSF
{
    public Point2D.Double nextPoint();

    /* Describe the infinitesimal point source distribution as a function of
       position.  In general, the normalization is immaterial because generate
       points each with flux/npoint */
    public double intensity(Point2D.Double location);

    public int nrow();

    public int ncol();

    public PixeledImage getKernel();

    public double[][] getEigenvalues();

    public void convolve(PixeledImage pixeledImage);

    public void convolve(PixeledImage pixeledImage,
                         BackgroundLight backgroundLight);

    /**
     * PSFAnalytic returns its scale in arcseconds here.
     */
    public double getScale();

    public void convolve(PSF p);

    public void multiplyScale(double scale);

    public Coordinate getXyfpMeters();
}
