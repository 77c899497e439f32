package gov.velvetro.eag.util.densityEstimate;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import gov.velvetro.eag.util.astronomy.SimpleFunction;

/**
 * Estimates a density on nValues evenly spaced points starting at min. Each added value adds its
 * weight times the kernel at its distance from every point.
 */
public class KernelDensityEstimate{
    
    //min 
    private double min;
    //max 
    private double max;
    //number of x values of the estimation
    private int nValues;
    //total weight of the points included
    private double totalWeight;
    //kernel of the estimation
    private SimpleFunction kernel;
    private double[] estimates;
    private double[] variances;
    
    public KernelDensityEstimate(double min, double max, int nValues, SimpleFunction kernel) {
        this.min=min;
        this.max=max;
        this.nValues=nValues;
        this.kernel=kernel;
        estimates=new double[nValues];
        variances=new double[nValues];
        for (int i=0;i<nValues;i++) {
            estimates[i]=0;
            variances[i]=0;
        }
        totalWeight=0;
    }
    
    public KernelDensityEstimate(DoubleArrayList list, int nValues) {
        if (list.size()!=0) {
            this.min=Descriptive.min(list);
            this.max=Descriptive.max(list);
            this.nValues=nValues;
            // The kernel parameter equals the grid spacing. For example, min 0, max 10 and nValues
            // 5 give 2.
            this.kernel=new UniformKernel((max-min)/nValues);
            estimates=new double[nValues];
            variances=new double[nValues];
            for (int i=0;i<nValues;i++) {
                estimates[i]=0;
                variances[i]=0;
            }
            totalWeight=0;
        }
    }
    
    /**
     * The x value corresponding to a given index
     */
    public double x(int index) {
        // Spacing divides by nValues, so max itself is never sampled. For example, min 0, max 10
        // and nValues 5 give points 0, 2, 4, 6, 8.
        double valueSpacing=(max-min)/(nValues);
        double x=min+index*valueSpacing;
        return(x);
    }
    
    /**
     * Allow (only) one entry, (maybe a weighted entry).
     */
    public void add(double value, double weight) {
        totalWeight+=weight;
        for (int index=0;index<nValues;index++) {
            double increment=weight*kernel.f(value-x(index));
            estimates[index]+=increment;
            // Squared contributions are summed so that the standard deviation is the root of this
            // sum.
            variances[index]+=increment*increment;
        }
    }
    
    /**
     * Add a single (unweighted) value to the estimation.
     */
    public void add(double value) {
        add(value,1);
    }
    
    /**
     * Add a set of (unweighted) values to the estimation.
     */
    public void add(Iterable<Double> values) {
        for (double value: values) {
            add(value);
        }
    }
    
    /**
     * The x corresponding to the y values.
     */
    public double[] getX() {
        double[] x=new double[nValues];
        for (int i=0;i<nValues;i++) {
            x[i]=x(i);
        }
        return(x);
    }

    /**
     * The probability densities.
     */
    public double[] getEstimates() {
        double[] densities=new double[nValues];
        for (int i=0;i<nValues;i++) {
            // Dividing by the total weight of the entries normalizes the sums. Before any add,
            // totalWeight is 0 and each density is 0/0, which is NaN.
            densities[i]=estimates[i]/totalWeight;
        }
        return(densities);
    }
    
    /**
     * The standard deviations of the probability densities.
     */
    public double[] getStandardDeviations() {
        double[] sigma=new double[nValues];
        for (int i=0;i<nValues;i++) {
            sigma[i]=Math.sqrt(variances[i])/totalWeight;
        }
        return(sigma);
    }
    
    /**
    *The mean of the estimate.
    */
    public double getMean() {
        // Weights are the raw sums, and the normalization by totalWeight cancels in the ratio.
        double valueSum=0;
        double weightSum=0;
        for(int i=0;i<nValues;i++) {
            double value=x(i);
            double weight=estimates[i];
            valueSum+=value*weight;
            weightSum+=weight;
        }
        return(valueSum/weightSum);
    }
    
    /** 
    * The standard deviation of the estimate.  Uses all points.  
    */
    public double getSigma() {
        double mean=getMean();
        double valueSum=0;
        double weightSum=0;
        for(int i=0;i<nValues;i++) {
            double value=Math.pow(x(i),2);
            double weight=estimates[i];
            valueSum+=value*weight;
            weightSum+=weight;
        }
        // Variance is taken as the weighted mean of x squared minus the mean squared, over the
        // grid only.
        double sigma=Math.sqrt((valueSum/weightSum-mean*mean));
        return(sigma);
    }
    
    public double getMin() {
        return(min);
    }
    
    public double getMax() {
        return(max);
    }
    
    public double getNPoints() {
        return(totalWeight);
    }
    
}
