/*
 * Sum of nGaussians normal curves, each taking three parameters in the order mean, sigma,
 * normalization; curve i reads indices 3i, 3i+1 and 3i+2.
 */
package gov.velvetro.eag.util.densityEstimate;

public class FitFunctionGaussians extends FitFunction {
    
    int nGaussians;
    
    public FitFunctionGaussians(int nGaussians) {
        if (nGaussians < 0) throw new IllegalArgumentException("nGaussians must be >=0 but nGaussians="+nGaussians);
        this.nGaussians = nGaussians;
        this.name = "nGaussians = " + nGaussians;
        // Zero curves leave every array empty, and valueAt then returns 0.
        this.parameterNames = new String[3*nGaussians];
        for (int i=0; i<nGaussians; i++) {
        	this.parameterNames[3*i] = "mean_"+i;
        	this.parameterNames[3*i+1] = "sigma_"+i;
        	this.parameterNames[3*i+2] = "normalization_"+i;
        }
        this.parameters = new double[3*nGaussians];
        this.errors = new double[3*nGaussians];
    }

    public double valueAt(double x) {
        double retval = 0;
        for (int i=0; i<nGaussians; i++) {
        	double m = parameters[3*i];
        	double s = parameters[3*i+1];
        	double c = parameters[3*i+2];
        	// Each term matches FitFunctionGaussian, so normalization_i is that curve's area.
        	retval += c*Math.exp(-0.5*(x-m)*(x-m)/(s*s))/(Math.sqrt(2*Math.PI)*s);
        }
        return retval;
    }
    
}
