package gov.velvetro.eag.util.densityEstimate;

import java.util.ArrayList;
import java.util.Collection;

import org.freehep.math.minuit.FCNBase;

/** Class to compute Chi^2 statistic */
public class Chi2 implements FCNBase {
	
	//TODO cleanup:  public/private
    /** (x, y, yerr) arrays */
    Collection<double[]> points;
    FitFunction fitFunction;
    int ndf;
    
    /**
     * Each bin becomes a density contents/width with error sqrt(contents)/width; e.g. 16 counts in
     * width 2 give 8 +/- 2.
     */
    public Chi2(Histogram hg, FitFunction ff) {
        this.points = new ArrayList<double[]>();
        for (int i=0; i < hg.nBin; i++) {
        	double observed = hg.getContents(i)/hg.getBinWidth(i);
        	// Empty, negative or NaN bins are skipped, so they add nothing to the sum and do not
        	// count toward ndf.
        	if (!Double.isNaN(observed) && observed>0) {
        		double x = hg.getBinPos(i);
        		double observedError = Math.sqrt(hg.getContents(i))/hg.getBinWidth(i);
        		points.add(new double[]{x, observed, observedError});
        	}
        }
        this.fitFunction = ff;
        setNdf();
    }
    
    private void setNdf() {
        // The fit needs more points than parameters; otherwise construction fails.
        ndf = points.size() - fitFunction.getParameterCount();
        if (ndf<=0) {
        	throw new IllegalArgumentException("points.size()=" + points.size() + " nParameters=" + fitFunction.getParameterCount());
        }
    }
    
    /**
     * Keeps the caller's collection itself; later changes to it affect valueOf but not the ndf
     * fixed here.
     */
    public Chi2(Collection<double[]> points, FitFunction fitFunction) {
        this.points = points;
        this.fitFunction = fitFunction;
        setNdf();
    }
    
    public double valueOf(double[] parameters) {

        double sum = 0;
        
        // Leaves fitFunction holding the last parameters tried.
        fitFunction.setParameters(parameters);
        
        for (double[] point : points) {
        	double x = point[0];
        	double observed = point[1];
        	double observedError;
        	if (point.length>2) {
        		observedError = point[2];
        	} else {//no errors set: default to 1
        		// Two-element points are weighted as if their error were 1.
        		observedError = 1;
        	}
        	double fitVal = fitFunction.valueAt(x);
                sum += Math.pow((fitVal - observed)/(observedError), 2);
        }
        
        // The plain sum: the minimiser's errors are for a rise of 1 in it. Divide by ndf for the
        // reduced value.
        return sum;
    }

}
