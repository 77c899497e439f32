package gov.velvetro.eag.util.densityEstimate;

import gov.velvetro.eag.util.astronomy.SimpleFunction;

/**
 * An Epanechnikov kernel is a SimpleFunction
 */
public class EpanechnikovKernel extends SimpleFunction {

    double u;
    
    public EpanechnikovKernel(double width) {
        // u is the half-width, so the kernel is nonzero only for |x| < width/2.
        this.u = width/2;
    }
    
    public double f(double x) {
        x = x/u;
        // The peak at x=0 is 0.75/u; e.g. width 4 gives u=2 and a peak of 0.375.
        double k = (Math.abs(x)<1 ? 0.75*(1-x*x)/u : 0);
        return k;
    }

}
