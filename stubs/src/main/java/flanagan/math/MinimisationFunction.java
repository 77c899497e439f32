/*
 * Small replacement, written for this project, of flanagan.math.MinimisationFunction from the
 * Flanagan library, which no registry serves: a function of several parameters to be minimised.
 */
package flanagan.math;

public interface MinimisationFunction {
	double function(double[] param);
}
