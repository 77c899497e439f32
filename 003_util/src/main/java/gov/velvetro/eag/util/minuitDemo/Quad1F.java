/*
 * Gives Minuit the function x squared of its single parameter, together with its exact gradient
 * 2x; the minimum lies at x = 0.
 */
package gov.velvetro.eag.util.minuitDemo;

import org.freehep.math.minuit.FCNGradientBase;

public class Quad1F implements FCNGradientBase{
    @Override
    public double valueOf(double[] par) {
        double x = par[0];
        double retval = x*x;
        return retval;
    }

    @Override
    public double[] gradient(double[] par) {
        double x = par[0];
        return new double[]{2.0*x};
    }
    
}
