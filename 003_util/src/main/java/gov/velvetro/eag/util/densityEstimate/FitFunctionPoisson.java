/*
 * Scales a PoissonDistribution by a normalization and keeps that object in step with the parameter
 * array.
 */
package gov.velvetro.eag.util.densityEstimate;

/** Fit Poisson distribution */
public class FitFunctionPoisson extends FitFunction {

	private PoissonDistribution poissonDistribution;
	private double mean;
	private double normalization;

	public FitFunctionPoisson(double mean, double normalization) {
        name = "poisson";
        parameterNames = new String[]{"mean", "normalization"};
        parameters = new double[2];
        errors = new double[2];
		setMean(mean);
		setNormalization(normalization);
    }

	private void setNormalization(double normalization) {
		this.normalization = normalization;
		parameters[1] = normalization;
	}

	public void setMean (double mean) {
		poissonDistribution = new PoissonDistribution(mean);
		this.mean = mean;
		this.parameters[0] = mean;
	}
	
    public double valueAt(double x) {
    	// setParameters writes the array directly and bypasses setMean, so comparing the array
    	// with the cached fields is how a new mean or normalization reaches the distribution; a
    	// rebuild happens only when a value has changed.
    	if (parameters[0]!=mean) {
    		setMean(parameters[0]);
    	}
    	if (parameters[1]!=normalization) {
    		setNormalization(parameters[1]);
    	}
        double value = normalization*poissonDistribution.f(x);
        return value;
    }
    
    @Override
    public String toString() {
        String retval = name + "\n";
        for (int i=0; i<parameters.length; i++) {
            retval += parameterNames[i] + " " + parameters[i] + " +/- " + errors[i] + "\n";
        }
        // √mean/√normalization, e.g. mean 4 with normalization 100 gives 0.2.
        double expectedMeanSigma = Math.sqrt(parameters[0])/Math.sqrt(parameters[1]);
        retval += " expectedMeanSigma=" + expectedMeanSigma;
        return retval;
    }
}
