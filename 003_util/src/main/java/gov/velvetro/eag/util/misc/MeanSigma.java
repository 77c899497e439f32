/*
 * Summarizes a list of values as a mean and a sample standard deviation, each with its standard
 * error. It also turns that summary into a Gaussian fit function with the parameters mean, sigma
 * and n.
 */
package gov.velvetro.eag.util.misc;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import gov.velvetro.eag.util.densityEstimate.FitFunctionGaussian;

import java.util.Hashtable;

public class MeanSigma {
    /**
     * 
     * @param dal
     * @return retval contains  Strings "mean", "meanError", "sigma", "sigmaError", "n"
     */
    public static Hashtable<String,Double> getMeanSigma(DoubleArrayList dal) {
        double mean = Descriptive.mean(dal);
        // sampleVariance divides by n - 1, around the mean just computed.
        double sigma = Math.sqrt(Descriptive.sampleVariance(dal, mean));
        double meanError = sigma/Math.sqrt(dal.size());
        // Example: sigma 2 and n 100 give meanError 2/10 = 0.2 and sigmaError 2/sqrt(200) = 0.141.
        double sigmaError = sigma/Math.sqrt(2.0*dal.size());
        Hashtable<String,Double> retval = new Hashtable<String,Double>();
        retval.put("mean", mean);
        retval.put("meanError", meanError);
        retval.put("sigma", sigma);
        retval.put("sigmaError", sigmaError);
        // n is stored as a double because the table holds only Double values.
        retval.put("n", (double)dal.size());
        return retval;
    }
    
    public static FitFunctionGaussian getFitFunctionGaussian(DoubleArrayList dal) {
        Hashtable<String,Double> ht = getMeanSigma(dal);
        FitFunctionGaussian retval = new FitFunctionGaussian();
        // Looks up the three keys by name, so they must match the keys that getMeanSigma puts.
        retval.setParameters(new double[] {ht.get("mean"), ht.get("sigma"), ht.get("n")});
        return retval;
    }
    
}
