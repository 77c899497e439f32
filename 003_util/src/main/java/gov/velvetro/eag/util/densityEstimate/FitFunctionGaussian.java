/*
 * A single normal curve whose normalization parameter is its area, so valueAt gives density times
 * area and integrate gives the area between two limits through the error function.
 */
package gov.velvetro.eag.util.densityEstimate;

import cern.jet.stat.Probability;

public class FitFunctionGaussian extends FitFunction {
    
    public FitFunctionGaussian() {
        name = "gaussian";
        parameterNames = new String[]{"mean", "sigma", "normalization"};
        parameters = new double[3];
        errors = new double[3];
    }
    
    public FitFunctionGaussian(double mean, double sigma, double normalization) {
        // Chaining to the no-argument constructor allocates the three arrays before they are
        // filled.
        this();
        parameters[0] = mean;
        parameters[1] = sigma;
        parameters[2] = normalization;
    }

    public double valueAt(double x) {
        double m = parameters[0];
        double s = parameters[1];
        double c = parameters[2];
        // At x=m with s=1 and c=1 this gives 1/√(2π) ≈ 0.399.
        double value = c*Math.exp(-0.5*(x-m)*(x-m)/(s*s))/(Math.sqrt(2*Math.PI)*s);
        return value;
    }
    
    @Override
    public String toString() {
        String retval = name + "\n";
        for (int i=0; i<parameters.length; i++) {
            retval += parameterNames[i] + " " + parameters[i] + " +/- " + errors[i] + "\n";
        }
        // Sigma divided by the square root of the normalization, e.g. sigma 2 with normalization
        // 100 gives 0.2.
        double expectedMeanSigma = parameters[1]/Math.sqrt(parameters[2]);
        retval += " expectedMeanSigma=" + expectedMeanSigma;
        return retval;
    }
    
    /**
     * Integrate normal distribution using the error function.
     * @param x0 Lower limit
     * @param x1 Upper limit
     * @return The integral of gaussian from x0 to x1 
     */
    public double integrate(double x0, double x1) {
        double m = parameters[0]; // mean of gaussian
        double s = parameters[1]; // sigma of gaussian
        double c = parameters[2]; // Normalization constant
        // With k = 1/(s√2), the limits m−s and m+s give c·erf(0.707) ≈ 0.683c.
        double k = 1 / s / Math.sqrt(2);
        double integral = c * (Probability.errorFunction(k * (x1 - m)) - Probability.errorFunction(k * (x0 - m))) / 2;
        return integral;
    }
}
