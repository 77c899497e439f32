/*
 * Base for parametrised one-variable models that a fit adjusts: a subclass constructor fills the
 * name, the parameter names and same-length value and error arrays, and its valueAt reads the
 * current values. Chi2 pushes each trial parameter set through setParameters and then calls
 * valueAt at every point. Values and errors are matched to names by index.
 */
package gov.velvetro.eag.util.densityEstimate;

import org.freehep.math.minuit.FunctionMinimum;

public abstract class FitFunction {
	
    public String name;
    protected String[] parameterNames;
    protected double[] parameters;
    protected double[] errors; // sqrt of variance
    public FunctionMinimum functionMinimum = null;
    
    public int getParameterCount() {
        return parameters.length;
    }
    
    /**
     * The getters hand out clones, so a caller changing the returned array leaves this object's
     * state untouched.
     */
    public String[] getParameterNames() {
        return parameterNames.clone();
    }
    
    public double[] getParameters() {
        return parameters.clone();
    }
    
    public double[] getErrors() {
    	return errors.clone();
    }

    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Case-insensitive linear search where the first matching name wins; an unknown name throws
     * instead of returning a default.
     */
    public double getParameter(String parameter) {
        for (int i=0; i<parameterNames.length; i++) {
            if (parameterNames[i].equalsIgnoreCase(parameter)) {
                return parameters[i];
            }
        }
        throw new IllegalArgumentException("not a valid parameter name: " + parameter + "");
    }
    
    /** Set parameters equal to the array parameters; Order must match order of parameterNames 
     * @param parameters Values of parameters
     */
    public void setParameters(double[] parameters) {
        if (parameters==null) throw new IllegalArgumentException("can not set parameters to null");
    	
    	// Only the length set by the subclass constructor is accepted, and values are copied in
    	// rather than the caller's array being kept, so later changes to that array do not reach
    	// this function.
    	if (this.parameters.length!=parameters.length) {
            throw new IllegalArgumentException("lengths need to be the same but parameter.lenght=" + parameters.length + " is not " + this.getParameterCount());
        }
        for (int i=0; i<parameters.length; i++) {
            this.parameters[i] = parameters[i];
        }
    }
    
    /** Return error for specified parameter */
    public double getError(String parameter) {
        for (int i=0; i<parameterNames.length; i++) {
            if (parameterNames[i].equalsIgnoreCase(parameter)) {
                return errors[i];
            }
        }
        throw new IllegalArgumentException("not a valid parameter name: " + parameter + "");
    }
    
    public void setErrors(double[] errors) {
        // The same length rule as setParameters applies; errors hold one standard deviation per
        // parameter, index-aligned with parameterNames.
        if (this.errors.length!=errors.length) {
            throw new IllegalArgumentException("lengths need to be the same but errors.length=" + errors.length + " is not " + this.getParameterCount());
        }
        for (int i=0; i<errors.length; i++) {
            this.errors[i] = errors[i];
        }
    }
    
    // Whether to check parameter values to see if they are valid happens in the specific FitFunction
    public abstract double valueAt(double x);
    
    @Override
    public String toString() {
        // One line per parameter as "name value +/- error", after the name line.
        String retval = name + "\n";
        for (int i=0; i<parameters.length; i++) {
            retval += parameterNames[i] + " " + parameters[i] + " +/- " + errors[i] + "\n";
        }
        return retval;
    }

}
