/*
 * Polynomial a_0 + a_1·x + … + a_n·x^n, where order n gives n+1 parameters indexed by power.
 */
package gov.velvetro.eag.util.densityEstimate;

public class FitFunctionPolynomial extends FitFunction {
    
    /**
     * 
     * @param order order must be an integer equal to 0, 1, or more
     */
    public FitFunctionPolynomial(int order) {
        if (order < 0) throw new IllegalArgumentException("order must be >=0 but order="+order);
        this.name = "polynomial order " + order;
        this.parameterNames = new String[order+1];
        for (int i=0; i<=order; i++) {
        	this.parameterNames[i] = "a_"+i;
        }
        this.parameters = new double[order+1];
        this.errors = new double[order+1];
    }

    public double valueAt(double x) {
        double retval = parameters[0];
        // Powers are built by repeated multiplication; parameters [1,2,3] at x=2 give 1+4+12=17.
        double xn = 1;
        for (int i=1; i<parameters.length; i++) {
            xn = xn * x;
            retval += parameters[i]*xn;
        }
        return retval;
    }
}
