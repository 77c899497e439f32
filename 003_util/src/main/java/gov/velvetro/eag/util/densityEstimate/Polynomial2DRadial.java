package gov.velvetro.eag.util.densityEstimate;

import java.util.ArrayList;

import org.netlib.lapack.DGELS;
import org.netlib.util.intW;

/**
 * This class fits an ArrayList<double[]> of {x,y,z} data points with
 * the polynomial in r=sqrt(x^2+y^2) with given order. These parameters can be supplied either as
 * a number of coefficients, or an
 * ArrayList<double[]><x,y,z> values.
 * Thus:
 * a_0
 * a_1 r + a_2 r^2 + a_3 r^3 ..., ie the params array is ordered a_0, a_1, a_2 etc
 */
public class Polynomial2DRadial {
    
    /**
     * The coefficient of r^i is at index i, for a length of order+1.
     */
    double[] params;
    int order;
    
    /**
     * Constructor to create the function with explicit parameter values.
     * @param params an array of coefficients ordered such that
     * params[0]=a_0 params[1]=a_1 params[2]=a_2 etc.
     * The parameters array length needs to be = n+1.
     */
    public Polynomial2DRadial(double[] params) {
        if (params == null || params.length == 0)
            throw new IllegalArgumentException("params must have length > 0 but params="+params);
        order = params.length-1;
        // The array is kept, not copied, so later changes by the caller change this function.
        this.params = params;
    }
    
    /**
     * Construct the function by fitting data points as an ArrayList<double[]> and
     * with given order. For explanation of the parameters, see the constructor using
     * an array of parameter values.
     * @param xyzws the ArrayList<double[]> containing <x,y,z> values.
     * @param order determines the resulting number of coefficients so that
     * length of the coefficient array is n+1.
     * This constructor uses an unweighted linear fit.
     */
    public Polynomial2DRadial(ArrayList<double[]> xyzws, int order) {
        if (order < 0)
            throw new IllegalArgumentException("order must be >= 0 but order="+order);
        this.order = order;
        int nCoef = order+1;
        int nData = xyzws.size();
        // Since nCoef is at least 1, this also rejects an empty list.
        if (nData < nCoef)
            throw new IllegalArgumentException("nData must be >= nCoef but nData="+nData+" nCoef="+nCoef);
        int nrhs = 1;                    
        // Transposed layout solved with "T": since nData >= nCoef, the least-squares coefficients
        // end up in the first nCoef rows of rhs.
        double[][] designMatrix = new double[nCoef][nData];
        double[][] rhs = new double[nData][nrhs];
        for (int iData=0; iData < nData; iData++) {
            double[] xyzw = xyzws.get(iData);
            double x = xyzw[0];
            double y = xyzw[1];
            double[] xVector = getXVector(x, y);
            for (int iCoef=0; iCoef < nCoef; iCoef++)
                designMatrix[iCoef][iData] = xVector[iCoef];
            // Only the first three elements are read, so the fit is always unweighted.
            double z = xyzw[2];
            rhs[iData][0] = z;
        }
        int mn = Math.min(nData, nCoef);
        int lwork = Math.max(1, mn + Math.max(mn, nrhs));
        double[] work = new double[100];
        intW info = new intW(0);
        DGELS.DGELS("T", nCoef, nData, nrhs, designMatrix, rhs, work, lwork, info);
        if (info.val != 0)
            throw new IllegalArgumentException("DGELS failed with info="+info.val);
        params = new double[nCoef];
        for (int iCoef=0; iCoef < nCoef; iCoef++) {
            params[iCoef] = rhs[iCoef][0];
        }
    }
        
    public int getOrder() {
        return order;
    }
    
    public double[] getParams() {
        return params;
    }

    /**
     * Gets the value at x,y for the function specified by the coefficients
     * given at construction.
     */
    public double value(double x, double y) {
        double[] xVector = getXVector(x, y);
        double retval = 0;
        for (int i=0; i < xVector.length; i++)
            retval += params[i]*xVector[i];
        return retval;
    }
    
    /**
     * Get r^i for coefficients a_i, where r=sqrt(x^2+y^2).
     * @returns an array with r^i at index i, for i from 0 to order.
     */
    private double[] getXVector(double x, double y) {
        double[] rpow = new double[order+1];
        // For x=3, y=4, r is 5, and for order 2 the vector is {1, 5, 25}.
        double r = Math.sqrt(x*x+y*y);
        rpow[0] = 1;
        for (int i=1; i <= order; i++) {
            rpow[i] = rpow[i-1]*r;
        }
        return rpow;
    }
}
