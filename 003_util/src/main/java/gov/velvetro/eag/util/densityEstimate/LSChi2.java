package gov.velvetro.eag.util.densityEstimate;

import org.freehep.math.minuit.FCNBase;

/**
 * Chi2 figure-of-merit implementation with input data for least-squares
 * minimization of linear coefficients.
 */
public class LSChi2 implements FCNBase {

    int nData;
    int nCoef;
    double a[][];
    double b[][];

    /**
     * Constructor.
     * 
     * @param a The 2-D array of basis functions:  a[iCoef][iData] is the
     * value for data point iData for coefficient iCoef, so that
     * a.length is nCoef and a[0].length is nData.
     * @param b The 2-D array of data values:
     * b[iData][0]=value at i-th dataPoint
     * so that b.length=nData.
     *
     */
    public LSChi2(double a[][], double b[][]) {
        // a is indexed [coefficient][data point], while b is [data point][0].
        nData = b.length;
        nCoef = a.length;
        // Only a[0] is checked against nData, and a must have at least one row.
        if (nData!=a[0].length) {
            throw new IllegalArgumentException(
            "nData="+nData+" a[0].length="+a[0].length);
        }
        this.a = a;
        this.b = b;
    }

    /**
     * Implements method of FCNBase.
     *
     * @param coefs The coefficients, including normalization, so
     * that coefs.length=nCoef.
     *
     * @return The chi2 value for coefs, which is
     * Sum_iData((Sum_iCoef(coefs[iCoef]*a[iCoef][iData])-b[iData][0])^2)/(nData-nCoef).
     */
    @Override
    public double valueOf(double[] coefs) {
        if (nCoef!=coefs.length) {
            throw new IllegalArgumentException(
                "nCoef="+nCoef+" coefs.length="+coefs.length);
        }
        double chi2 = 0;
        for (int iData=0; iData<nData; iData++) {
            double fitValue = 0;
            for (int iCoef=0; iCoef<nCoef; iCoef++) {
                fitValue += a[iCoef][iData]*coefs[iCoef];
            }
            chi2 += Math.pow(fitValue-b[iData][0],2);
        }
        // The sum is divided by the degrees of freedom. For example, 10 points and 3 coefficients
        // divide by 7, and equal counts divide by zero.
        chi2 /= (nData-coefs.length);
        return chi2;
    }
}
