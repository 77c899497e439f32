/*
 * Uniform box kernel: f gives 1/width where |x| is below width/2 and zero elsewhere, so it
 * integrates to one for positive width.
 */
package gov.velvetro.eag.util.densityEstimate;

import gov.velvetro.eag.util.astronomy.SimpleFunction;

public class UniformKernel extends SimpleFunction {
    
    double width;
    
    public UniformKernel(double width) {
        this.width = width;
    }
    
    @Override
    public double f(double x) {
        // The bound is strict: with width=2, f(0.5)=0.5 but f(1)=0.
        double value = (Math.abs(x) < width/2) ? 1/width : 0;
        return value;
    }    
}
