package gov.velvetro.eag.util.astronomy;

/** Abstract class for extension into one-dimensional functions 
 */
public abstract class SimpleFunction {

    /**
     * Return the function result
     * @param x the value to use in calculating the function
     */
    public abstract double f(double x);

}
