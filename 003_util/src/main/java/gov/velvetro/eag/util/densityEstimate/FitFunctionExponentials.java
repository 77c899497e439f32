package gov.velvetro.eag.util.densityEstimate;

public class FitFunctionExponentials extends FitFunction {
    
    int nExponentials;

    /**
     * Each exponential has two parameters--lambda (the inverse of the time
     * constant) and a. So n exponentials have n lambdas and n a's, for a total of 2n parameters
     * @param nExponentials number of exponentials; must be 0 or more
     */
    public FitFunctionExponentials(int nExponentials) {
        if (nExponentials < 0) throw new IllegalArgumentException("nExponentials must be >=0 but nExponentials="+nExponentials);
        this.nExponentials = nExponentials;
        this.name = "nExponentials = " + nExponentials;
        // Interleaved layout: lambda_i at index 2i and a_i at 2i+1.
        this.parameterNames = new String[nExponentials*2];
        for (int i=0; i<nExponentials; i++) {
        	this.parameterNames[2*i] = "lambda_"+i;
        	this.parameterNames[2*i+1] = "a_"+i;
        }
        this.parameters = new double[2*nExponentials];
        this.errors = new double[2*nExponentials];
    }
    
    
    /* (non-Javadoc)
	 * @see gov.velvetro.eag.util.densityEstimate.FitFunction#valueAt(double)
	 */
	public double valueAt(double x) {
        double retval = 0;
        for (int i=0; i<nExponentials; i++) {
            double lambda = parameters[2*i];
            double a = parameters[2*i+1];
            // A negative lambda is needed for decay. With zero exponentials the value is always 0.
            retval += a*Math.exp(lambda*x);
        }
        return retval;
    }

}
