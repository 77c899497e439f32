package gov.velvetro.eag.util.astronomy;

/** Abstract class for extension into two dimensional functions
 */
public abstract class Simple2dFunction {
	
	/** Return the function result within respect to two parameters
	 * 
	 * @param theta theta
	 * @param phi phi
	 */
	public abstract double f(double theta, double phi);

}
