/*
 * Minimizes x squared three times with Migrad, each time from x = 1 with step 0.1 and with its own
 * function and parameter objects, and prints each minimum. The third run also computes Minos
 * errors for parameter 0 from its minimum.
 */
package gov.velvetro.eag.util.minuitDemo;

import org.freehep.math.minuit.FunctionMinimum;
import org.freehep.math.minuit.MinosError;
import org.freehep.math.minuit.MnMigrad;
import org.freehep.math.minuit.MnMinos;
import org.freehep.math.minuit.MnUserParameters;

public class Quad1FMain {
    public static void main(String[] args) {
        Quad1F fcn = new Quad1F();
        MnUserParameters upar = new MnUserParameters();
        upar.add("x", 1.,  0.1);
        MnMigrad migrad = new MnMigrad(fcn, upar);
        // Makes Migrad estimate derivatives numerically instead of calling Quad1F.gradient; the
        // later runs leave this setting at its default.
        migrad.setUseAnalyticalDerivatives(false);
        FunctionMinimum min = migrad.minimize();
        System.out.println("min= "+ min);
        
        Quad1F fcn1 = new Quad1F();
        MnUserParameters upar1 = new MnUserParameters();
        upar1.add("x", 1.,  0.1);
        MnMigrad migrad1 = new MnMigrad(fcn1, upar1);
        FunctionMinimum min1 = migrad1.minimize();
        System.out.println("min= "+ min1);
        
        Quad1F fcn2 = new Quad1F();
        MnUserParameters upar2 = new MnUserParameters();
        upar2.add("x", 1.,  0.1);
        MnMigrad migrad2 = new MnMigrad(fcn2, upar2);
        FunctionMinimum min2 = migrad2.minimize();
        // Minos takes the same function and the FunctionMinimum that Migrad found, so it can only
        // run after minimize.
        MnMinos minos = new MnMinos(fcn2, min2);
        MinosError me = minos.minos(0);
        System.out.printf(
            "par0: %g %g %g\n", 
            min2.userState().value(0),
            me.lower(),
            me.upper());
        
        // Second Minos call on the same minimum, printed in the same format as the first.
        MinosError me2 = minos.minos(0, 4.);
        System.out.printf(
            "par0: %g %g %g\n", 
            min2.userState().value(0),
            me2.lower(),
            me2.upper());
    }

}
