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
        // x is truncated and negatives clamp to 0, so f(2.7) equals f(2) and f(-1) equals
        // exp(-mean).
        int ix=(int)Math.max(0,x);
        double t1=Math.pow(mean,ix);
        double t2=factorial(ix);
        double t3=Math.exp(mean);
        double value=t1/t2/t3;
        return(value);
    }
    
    public double factorial(int x) {
        // Factorials are cached, and the list grows on demand up to x.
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
