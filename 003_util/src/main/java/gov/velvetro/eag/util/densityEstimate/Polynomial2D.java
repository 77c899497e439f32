package gov.velvetro.eag.util.densityEstimate;

import java.util.ArrayList;

import org.freehep.math.minuit.FunctionMinimum;
import org.freehep.math.minuit.MnApplication;
import org.freehep.math.minuit.MnMinimize;
import org.freehep.math.minuit.MnUserParameters;
import org.netlib.lapack.DGELS;
import org.netlib.lapack.DGGGLM;
import org.netlib.util.intW;

/**
 * This class fits an ArrayList<double[]> of {x,y,z} or {x,y,z,err} data points with
 * the polynomial in x and y with given order. These parameters can be supplied either as
 * a number of coefficients 1 (n=0), 3 (n=1), 6 (n=2), 10 (n=3) etc, or an
 * ArrayList<double[]><x,y,z> values.
 * This is what you get if you try to fit 2D data to the function z=sum_ij_with_i_and_j_or_ord a_ij x^i y^j
 */
public class Polynomial2D {
    
    /**
     * Coefficients in getXVector order; the length is (order+1)*(order+2)/2.
     */
    double[] params;
    /**
     * Stays null unless the chi^2 minimization ran.
     */
    double[] errs = null;
    int order;
    
    /**
     * Constructor to create the function with explicit parameter values.
     * @param params an array of coefficients ordered such that
     * params[0]=a_00 params[1]=a_10 params[2]=a_01 params[3]=a_20 params[4]=a_11 params[5]=a_02 etc.
     * The parameters array length needs to be 1, 3, 6, 10 etc. i.e.,
     * (n+1)*(n+2)/2 for order n.
     */
    public Polynomial2D(double[] params) {
        // Inverts length=(n+1)*(n+2)/2. Length 6 gives (7-3)/2=2, length 4 gives a non-integer and
        // is rejected, and length 0 gives -1.
        double temp = (Math.sqrt(1+8*params.length)-3)/2;
        if (temp % 1 != 0 || temp < 0)
            throw new IllegalArgumentException("length of coefficient must be 1, 3, 6, 10, ... but length="
                    +params.length);
        order = (int)temp;
        // The array is kept, not copied, so later changes by the caller change this function.
        this.params = params;
    }
    
    /**
     * Construct the function by fitting data points as an ArrayList<double[]> and
     * with given order. For explanation of the parameters, see the constructor using
     * an array of parameter values.
     * @param xyzs the ArrayList<double[]> containing <x,y,z> or <x,y,z,err> values.
     * @param order determines the resulting number of coefficients so that
     * length of the coefficient array is (n+1)*(n+2)/2.
     * A linear fit is done; with doChi2=true the linear fit is followed by a
     * chi^2 minimization that also gives the parameter errors.
     */
    public Polynomial2D(ArrayList<double[]> xyzs, int order) {
	this(xyzs, order, false);
    }

    /**
     * Points with 3 elements get a DGELS fit, and 4 elements use the fourth as err in a DGGGLM
     * fit. The first point's length picks the path.
     */
    public Polynomial2D(ArrayList<double[]> xyzs, int order, boolean doChi2) {
        if (order < 0)
            throw new IllegalArgumentException("order must be >= 0 but order="+order);
        if (xyzs.size() == 0)
            throw new IllegalArgumentException("need at least one data point");
        this.order = order;
        // For example, order 2 needs (3*4)/2=6 coefficients.
        int nCoef = (order+1)*(order+2)/2;
        int nData = xyzs.size();
        if (nData < nCoef)
            throw new IllegalArgumentException("nData must be >= nCoef but nData="+nData+" nCoef="+nCoef);
        params = new double[nCoef];
        double[] xyzw = xyzs.get(0);
	double[][] aCopy = null;
	double[][] bCopy = null;
        if (xyzw.length == 3) {
            int nrhs = 1;                    
            // Transposed layout solved with "T": since nData >= nCoef, DGELS does a least-squares
            // fit and leaves the coefficients in rhs rows 0 to nCoef-1.
            double[][] designMatrix = new double[nCoef][nData];
            double[][] rhs = new double[nData][1];
            for (int iData=0; iData < nData; iData++) {
                xyzw = xyzs.get(iData);
                double x = xyzw[0];
                double y = xyzw[1];
                double[] xVector = getXVector(x, y);
                for (int iCoef=0; iCoef < nCoef; iCoef++)
                    designMatrix[iCoef][iData] = xVector[iCoef];
                double z = xyzw[2];
                rhs[iData][0] = z;
            }
	    // DGELS overwrites its inputs, so keep copies for the chi^2 fit
	    if (doChi2) {
		aCopy = new double[nCoef][nData];
		bCopy = new double[nData][1];
		for (int iData=0; iData < nData; iData++) {
		    bCopy[iData][0] = rhs[iData][0];
		    for (int iCoef=0; iCoef < nCoef; iCoef++)
			aCopy[iCoef][iData] = designMatrix[iCoef][iData];

		}
	    }
            int mn = Math.min(nData, nCoef);
            // For nCoef=3 and one right-hand side, lwork is 3+3=6.
            int lwork = Math.max(1, mn + Math.max(mn, nrhs));
            double[] work = new double[100];
            intW info = new intW(0);
            DGELS.DGELS("T", nCoef, nData, nrhs, designMatrix, rhs, work, lwork, info);
            if (info.val != 0)
                throw new IllegalArgumentException("DGELS failed with info="+info.val);
            for (int iCoef=0; iCoef < nCoef; iCoef++) {
                params[iCoef] = rhs[iCoef][0];
            }
        } else if (xyzw.length == 4) {
            /*
             DGGGLM - solve a general Gauss-Markov linear model (GLM) problem
          DGGGLM solves the GLM problem
             
                 minimize || y ||_2   subject to   d = A*x + B*y
                    x
             
          where A is an N-by-M matrix, B is an N-by-P matrix, and d is a
          given N-vector.  It is assumed that M <= N <= M+P, and
             
             rank(A) = M    and    rank( A B ) = N.
             
          Under these assumptions, the constrained equation is always
          consistent, and there is a unique solution x and a minimal 2-norm
          solution y, which is obtained using a generalized QR factorization
          of the matrices (A, B) given by
             
             A = Q*(R),   B = Q*T*Z*(0,I).
                   (0)
             
          In particular, if matrix B is square nonsingular, then the problem
          GLM is equivalent to the following weighted linear least squares
          problem
             
                   minimize || inv(B)*(d-A*x) ||_2
                       x
             
          where inv(B) denotes the inverse of B.
*/
            double[][] designMatrix = new double[nData][nCoef];
            double[][] weights = new double[nData][nData];
            double[] rhsVector = new double[nData];
            double[] yTemp = new double[nData];
            // workspace query: lwork=-1 returns the optimal size in work[0]
            double[] work = new double[1];
            intW info = new intW(0);
	    System.out.println("Polynomial2D:  nData="+nData+" nCoef="+nCoef);
            DGGGLM.DGGGLM(nData, nCoef, nData, designMatrix, weights, rhsVector,
                    params, yTemp, work, -1, info);
            int lwork = (int)work[0];
            work = new double[lwork];
            for (int iData=0; iData < nData; iData++) {
                xyzw = xyzs.get(iData);
                double x = xyzw[0];
                double y = xyzw[1];
                double[] xVector = getXVector(x, y);
                for (int iCoef=0; iCoef < nCoef; iCoef++)
                    designMatrix[iData][iCoef] = xVector[iCoef];
                double z = xyzw[2];
                rhsVector[iData] = z;
                double s = xyzw[3];
                // B is diagonal with err, so a zero err makes it singular.
                weights[iData][iData] = s;
            }
	    if (doChi2) {
		throw new Error("IMPLEMENT THIS");
	    }
	    else
		DGGGLM.DGGGLM(nData, nCoef, nData, designMatrix, weights, rhsVector,
                    params, yTemp, work, lwork, info);
	    if (info.val != 0)
		throw new IllegalArgumentException("DGGGLM failed with info="+info.val);
        } else
            throw new IllegalArgumentException("elements of xyzws need to be dimension 3 for unweighted or 4 for weighted but length="+xyzw.length);

	if (doChi2) {
	    // Only reached from the 3-element path, which is the one that fills aCopy and bCopy. The
	    // linear-fit coefficients are Minuit's starting values, each with step 1.0, and the
	    // minimum replaces params and fills errs.
	    LSChi2 lsChi2 = new LSChi2(aCopy, bCopy);
	    MnUserParameters upar = new MnUserParameters();
	    for (int i = 0; i < params.length; ++i) {
		upar.add(String.format("parameter_%d", i), params[i], 1.0);
	    }
	    MnApplication  application = new MnMinimize(lsChi2, upar);
	    FunctionMinimum fm = application.minimize();
	    MnUserParameters up = fm.userParameters();
	    errs = new double[params.length];
	    for (int i = 0; i < params.length; ++i) {
		params[i] = up.value(i);
		errs[i] = up.error(i);
	    }
	}
	
    }
        
    public int getOrder() {
        return order;
    }
    
    public double[] getParams() {
        return params;
    }

    public double[] getErrs() {
        return errs;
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
     * Get the terms x^i y^j for coefficients a_ij, ordered by total order i+j
     * and, within each order, by increasing power of y.
     * @returns an array of length (order+1)*(order+2)/2.
     */
    private double[] getXVector(double x, double y) {
        // Powers come from repeated multiplication, so index 0 is 1 even when x or y is 0.
        double[] xpow = new double[order+1];
        double[] ypow = new double[order+1];
        xpow[0] = 1;
        ypow[0] = 1;
        for (int i=1; i <= order; i++) {
            xpow[i] = xpow[i-1]*x;
            ypow[i] = ypow[i-1]*y;
        }
        int index = 0;
        int coefLength = (order+1)*(order+2)/2;
        double[] retval = new double[coefLength];
        // Terms go by total order, then by rising power of y. For order 2 this is 1, x, y, x^2,
        // xy, y^2, which matches the params layout.
        for (int iOrder=0; iOrder <= order; iOrder++) {
            for (int jIndex=0; jIndex <= iOrder; jIndex++) {
                int iIndex = iOrder-jIndex;
                retval[index] = xpow[iIndex]*ypow[jIndex];
                index++;
            }
        }
        return retval;
    }
}
