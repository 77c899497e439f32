/*
 * Sum of two decaying exponentials, norm1·e^(−x/tau1) + norm2·e^(−x/tau2), with parameters in that
 * index order; for example, norm1=2 and norm2=3 give 5 at x=0.
 */
package gov.velvetro.eag.util.densityEstimate;

public class FitFunctionDoubleExponential extends FitFunction {

    public FitFunctionDoubleExponential() {
        name = "doubleExponential";
        parameterNames = new String[]{"norm1", "tau1", "norm2", "tau2"};
        parameters = new double[4];
        errors = new double[4];
    }
    
    public double valueAt(double x) {
        double norm1 = parameters[0];
        double tau1 = parameters[1];
        double norm2 = parameters[2];
        double tau2 = parameters[3];
        double value = norm1*Math.exp(-x/tau1) + norm2*Math.exp(-x/tau2);

        return value;
    }

}
