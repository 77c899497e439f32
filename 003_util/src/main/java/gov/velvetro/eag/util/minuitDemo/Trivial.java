package gov.velvetro.eag.util.minuitDemo;

import org.freehep.math.minuit.FCNBase;
import org.freehep.math.minuit.FunctionMinimum;
import org.freehep.math.minuit.MnMigrad;
import org.freehep.math.minuit.MnUserParameters;

public class Trivial {
    
    /**
     * Minimizes 1 + x^2 starting from x = 1 and returns the function value at the minimum, which
     * should be close to 1.
     */
    public static double run() {

        // The first part defines the function to optimise.
        // The function should take an double[] as its parameters
        // It should return a double, as the value of the function.

        FCNBase myFunction = new FCNBase() {
           public double valueOf(double[] par) {
              double x = par[0];
              return 1+ x*x;
           }
        };

        // Now, we define the parameters and initial step sizes

        MnUserParameters myParameters = new MnUserParameters();
        // 0.1 is the initial step size for x, not a limit on its range.
        myParameters.add("x", 1.,  0.1);

        // Now finally, we create the objects that define the min and minimize!

        MnMigrad migrad = new MnMigrad(myFunction, myParameters);
        FunctionMinimum min = migrad.minimize();

        return min.fval();
        
    }
}
