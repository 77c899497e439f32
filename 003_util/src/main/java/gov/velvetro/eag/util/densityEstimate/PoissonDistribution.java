/*
 * Evaluates the Poisson probability for a fixed mean in log space and also offers cached integer
 * factorials. f and logFactorial work together, while factorial keeps its own growing list of
 * results.
 */
package gov.velvetro.eag.util.densityEstimate;

import gov.velvetro.eag.util.astronomy.SimpleFunction;

import java.util.ArrayList;

public class PoissonDistribution extends SimpleFunction {
    
    private double mean;
    // cached factorials, fList.get(n) is n!
    private ArrayList<Double> fList=new ArrayList<Double>();
    
    public PoissonDistribution(double meanIn) {
        mean=meanIn;
        fList.add(new Double(1));
    }
    
    @Override
    public double f(double x) {
        // Negative x clamps to 0 and fractions truncate; with mean 2 and x=3.7, f gives
        // 2^3·e^-2/3! ≈ 0.180.
        int ix=(int)Math.max(0,x);
        // Skipping the log at ix=0 keeps a mean of 0 from giving 0·log(0)=NaN.
        double t1=(ix==0)?0:ix*Math.log(mean);
        double t2=logFactorial(ix);
        double t3=mean;
        double value=Math.exp(t1-t2-t3);
        return(value);
    }
    
    private double logFactorial(int x) {
        double sum=0;
        for (int i=2;i<=x;i++) {
            sum+=Math.log(i);
        }
        return(sum);
    }
    
    public double factorial(int x) {
        // Extends the cache from its last entry upward, so each factorial is computed once.
        if (x>fList.size()-1) {
            for (int i=fList.size();i<=x;i++) {
                double previous=fList.get(i-1).doubleValue();
                double current=i*previous;
                fList.add(current);
            }
        }
        double retval=fList.get(x).doubleValue();
        return(retval);
    }
}
