package gov.velvetro.eag.util.astronomy;

/**
 * Simple normal distribution function.<br>
 * 
 *
 */
public class NormalDistribution extends SimpleFunction {

	private double mean;
	private double sigma;
	
	/** Create normal distribution with mean mean and standard deviation sigma */
	public NormalDistribution(double mean, double sigma) {
		this.mean = mean;
		this.sigma = sigma;
	}
	
    /* (non-Javadoc)
	 * The normal distribution
	 * @param x = value at which pdf will be calculated
	 */
	public double f(double x) {
		// Density that integrates to 1; at x=mean it is about 0.399/sigma. A sigma of 0 gives a
		// non-finite result.
		double value = 1/(Math.sqrt(2*Math.PI)*sigma) * Math.exp( -( (x-mean)*(x-mean)/(2*sigma*sigma) ) );
		return value;
	}
	
}
