package gov.velvetro.eag.util.densityEstimate;

import gov.velvetro.eag.util.plot.JFreeChartUtil;

import java.util.ArrayList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.netlib.lapack.DGELS;
import org.netlib.lapack.DGGGLM;
import org.netlib.util.intW;

/**
 * This class fits an ArrayList<double[]> of {x,y} or {x,y,err} data points with
 * the polynomial in x with given order. These parameters can be supplied either as
 * an array of parameter values, an XYSeries where each X element has only one y element
 * or an ArrayList<double[]><x,y> or <x,y,err> values.
 * This is what you get if you try to fit 2D data to the function y=sum_i_=0_to_norder a_i x^i
 */
public class Polynomial1D extends FitFunction {
    
    /**
     * Highest power of x; parameters holds order+1 coefficients, lowest power first.
     */
    int order;
    
    /**
     * Constructor to create the function with explicit parameter values.
     * @param params an array of coefficients ordered such that
     * params[0]=a_0 ... params[i]=a_i etc. The parameters array needs to have length > 0.
     */
    public Polynomial1D(double[] params) {
        if (params == null || params.length == 0)
            throw new IllegalArgumentException("params needs to have length > 0 but params="+params);
        order = params.length-1;
        // The array is cloned, so later changes the caller makes to params leave this function
        // unchanged.
        this.parameters = params.clone();
    }
    
    /**
     * Construct the function by fitting data points as an XYSeries and with given order.
     * For explanation of the parameters, see the constructor using an ArrayList.
     */
    public Polynomial1D(XYSeries xy,
            int order, String plotFileName, String plotTitle) {
        this(seriesToArrayList(xy), order, plotFileName, plotTitle);
    }
    
    /**
     * Takes x and y of each item in series order. The points have two elements, so the fit is
     * unweighted.
     */
    private static ArrayList<double[]> seriesToArrayList(XYSeries xy) {
        ArrayList<double[]> retval = new ArrayList<double[]>();
        for (int i=0; i < xy.getItemCount(); i++) {
            XYDataItem xydi = xy.getDataItem(i);
            double[] temp = new double[] {xydi.getX().doubleValue(), xydi.getY().doubleValue()};
            retval.add(temp);
        }
        return retval;
    }
    
    /**
     * Construct the function by fitting data points as an ArrayList<double[]> and
     * with given order. A plot of the residuals is written if plotFileName is not null.
     * @param xys the ArrayList<double[]> containing <x,y> or <x,y,err> values.
     * @param order determines the resulting number of coefficients so that
     * parameters.length = order+1.
     */
    public Polynomial1D(ArrayList<double[]> xys, int order, String plotFileName, String plotTitle) {
        // All NaN means every coefficient is free, which gives a plain fit of order+1
        // coefficients.
        double[] paramIn = new double[order+1];
        for (int i=0; i < paramIn.length; i++) {
            paramIn[i] = Double.NaN;
        }
        init(xys, order, plotFileName, plotTitle, paramIn);
    }
    
    /**
     * paramIn must have order+1 entries, and a non-NaN entry fixes that coefficient. For example,
     * order=2 with paramIn={1.0, NaN, NaN} fits only a_1 and a_2 to y-1.
     */
    public Polynomial1D(ArrayList<double[]> xys, int order, String plotFileName, String plotTitle,
            double[] paramIn) {
        init(xys, order, plotFileName, plotTitle, paramIn);
    }
    
    // Entries of paramIn that are not NaN are held fixed; only the NaN ones are fitted.
    private void init(ArrayList<double[]> xys, int newOrder, String plotFileName, String plotTitle, double[] paramIn) {
        if (newOrder < 0)
            throw new IllegalArgumentException("order must be >= 0 but order="+newOrder);
        if (xys.size() == 0)
            throw new IllegalArgumentException("need at least one data point");
        this.order = newOrder;
        int nCoef = order+1;
        if (paramIn.length != nCoef)
            throw new IllegalArgumentException("paramIn.length="+paramIn.length+" needs to equal order+1="+nCoef);
        // From here nCoef counts only the free coefficients, which is the number of columns the
        // solver sees.
        for (double param : paramIn) {
            if (!Double.isNaN(param))
                nCoef--;
        }
        int nData = xys.size();
        if (nData < nCoef)
            throw new IllegalArgumentException("nData must be >= nCoef but nData="+nData+" nCoef="+nCoef);
        // The length of the first point picks the fit: 2 for unweighted, 3 for weighted by the
        // third element. Every later point is read the same way, so it needs at least that many
        // elements.
        double[] xyw = xys.get(0);
        if (xyw.length == 2) {
            int nrhs = 1;                    
            // Stored transposed, nCoef by nData, and solved with "T", so DGELS sees the
            // nData-by-nCoef system. Since nData >= nCoef this is a least-squares fit, and the
            // free coefficients come back in the first nCoef rows of rhs.
            double[][] designMatrix = new double[nCoef][nData];
            double[][] rhs = new double[nData][nrhs];
            for (int iData=0; iData < nData; iData++) {
                xyw = xys.get(iData);
                double x = xyw[0];
                double[] xVector = getXVector(x, paramIn);
                for (int iCoef=0; iCoef < nCoef; iCoef++)
                    designMatrix[iCoef][iData] = xVector[iCoef];
                double y = xyw[1];
                // Fixed terms are moved to the right-hand side, so the solver fits only the free
                // powers to what remains of y.
                for (int i=0; i < paramIn.length; i++) {
                    if (!Double.isNaN(paramIn[i]))
                        y -= paramIn[i]*Math.pow(xyw[0],i);
                }
                rhs[iData][0] = y;
            }
            int mn = Math.min(nData, nCoef);
            // Minimum DGELS workspace. For nData=10, nCoef=3 and one right-hand side this is
            // 3+3=6.
            int lwork = Math.max(1, mn + Math.max(mn, nrhs));
            double[] work = new double[100];
            intW info = new intW(0);
            DGELS.DGELS("T", nCoef, nData, nrhs, designMatrix, rhs, work, lwork, info);
            if (info.val != 0)
                throw new IllegalArgumentException("DGELS failed with info="+info.val);
            parameters = new double[paramIn.length];
            // Free coefficients come back in increasing power, the same order getXVector uses, so
            // they fill the NaN slots one after another.
            int iCoef = 0;
            for (int i=0; i < parameters.length; i++) {
                if (Double.isNaN(paramIn[i])) {
                    parameters[i] = rhs[iCoef++][0];
                } else {
                    parameters[i] = paramIn[i];
                }
            }
	    // makePlot calls valueAt, so it has to come after parameters is set.
	    if (plotFileName != null)
		makePlot(xys, plotFileName, plotTitle, nData);
        } else if (xyw.length == 3) {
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
            // This is B above, diagonal with err, so a zero err makes B singular.
            double[][] weights = new double[nData][nData];
            double[] rhsVector = new double[nData];
            double[] yTemp = new double[nData];
            // workspace query: lwork=-1 returns the optimal size in work[0]
            double[] work = new double[1];
            intW info = new intW(0);
            // The query runs before the matrices are filled, since only the sizes matter to it.
            DGGGLM.DGGGLM(nData, nCoef, nData, designMatrix, weights, rhsVector,
                    parameters, yTemp, work, -1, info);
            int lwork = (int)work[0];
            work = new double[lwork];
            for (int iData=0; iData < nData; iData++) {
                xyw = xys.get(iData);
                double x = xyw[0];
                double[] xVector = getXVector(x, paramIn);
                for (int iCoef=0; iCoef < nCoef; iCoef++)
                    designMatrix[iData][iCoef] = xVector[iCoef];
                double y = xyw[1];
                for (int i=0; i < paramIn.length; i++) {
                    if (!Double.isNaN(paramIn[i]))
                        y -= paramIn[i]*Math.pow(xyw[0],i);
                }
                rhsVector[iData] = y;
                double s = xyw[2];
                weights[iData][iData] = s;
            }
            // Receives only the free coefficients.
            double[] someParams = new double[nCoef];
            DGGGLM.DGGGLM(nData, nCoef, nData, designMatrix, weights, rhsVector,
                    someParams, yTemp, work, lwork, info);
            if (info.val != 0)
                throw new IllegalArgumentException("DGGGLM failed with info="+info.val);
            
            parameters = new double[paramIn.length];
            int iSomeParam = 0;
            for (int iParam=0; iParam < parameters.length; iParam++) {
                if (Double.isNaN(paramIn[iParam])) {
                    parameters[iParam] = someParams[iSomeParam++];
                } else {
                    parameters[iParam] = paramIn[iParam];
                }
            }
	    if (plotFileName != null)
		makePlot(xys, plotFileName, plotTitle, nData);
        } else
            throw new IllegalArgumentException("elements of xyzws need to be dimension 2 for unweighted or 3 for weighted but length="+xyw.length);

	// Names follow the powers a_0 to a_order, fixed coefficients included.
	name = String.format("Polynomial1D nOrder=%d",order);
	parameterNames = new String[paramIn.length];
	for (int i=0; i < parameterNames.length; i++)
	    parameterNames[i] = "a_"+i;
    }

    // Plots the residuals of the data against a zero line.
    private void makePlot(ArrayList<double[]> xys, String plotFileName, String plotTitle, int nData) {
	// Bounds start reversed so that the first point sets both.
	double xMin = Double.MAX_VALUE;
	double xMax = -xMin;
	XYSeries data = new XYSeries("data");
	for (int iData=0; iData < nData; iData++) {
	    double[] xyw = xys.get(iData);
	    double x = xyw[0];
	    xMin = Math.min(x, xMin);
	    xMax = Math.max(x, xMax);
	    double y = xyw[1] - valueAt(x);
	    data.add(x, y);
	}
	XYSeries fit = new XYSeries("fit");
	// 101 points span the data range. If all x are equal, dx is 0 and they all sit at one x.
	int nToDo = 100;
	double dx = (xMax - xMin)/nToDo;
	for (int i=0; i <= nToDo; i++) {
	    double x = xMin + i*dx;
	    double y = 0;
	    fit.add(x,y);
	}
	XYSeriesCollection xysc = new XYSeriesCollection();
	// Added first, so it is series 0 and drawn as a line; the data are series 1 and drawn as
	// points.
	xysc.addSeries(fit);
	xysc.addSeries(data);
	JFreeChart chart = 
	    ChartFactory.createScatterPlot(plotTitle, "x", "y", xysc, 
			    PlotOrientation.VERTICAL, true, true, true);
        XYLineAndShapeRenderer xylsr = (XYLineAndShapeRenderer)chart.getXYPlot().getRenderer();
	xylsr.setSeriesLinesVisible(0, true);
	xylsr.setSeriesShapesVisible(0, false);
	xylsr.setSeriesLinesVisible(1, false);
	xylsr.setSeriesShapesVisible(1, true);
	JFreeChartUtil.toPng(chart, plotFileName);
    }
    
    public Polynomial1D(ArrayList<double[]> xys, int order) {
        this(xys, order, null, null);
    }
    
    public int getOrder() {
        return order;
    }
        
    /**
     * Gets the value at x for the function specified by the coefficients
     * given at construction.
     */
    @Override
    public double valueAt(double x) {
        // Passing null asks for every power from 0 to order, which relies on parameters.length
        // being order+1.
        double[] xVector = getXVector(x, null);
        double retval = 0;
        for (int i=0; i < xVector.length; i++)
            retval += parameters[i]*xVector[i];
        return retval;
    }
    
    /**
     * Get x^i for coefficients a_i.
     * @param x the value at which the powers are calculated.
     * @param paramIn if not null, powers are only returned for entries that are NaN.
     * @returns an array with the powers x^i in increasing order of i
     */
    private double[] getXVector(double x, double[] paramIn) {
        // Only free powers are returned, in increasing order. For example, order=2 with
        // paramIn={1.0, NaN, NaN} gives {x, x^2}. Math.pow(x, 0) is 1 even for x=0, so a_0 is
        // always the constant term.
        int nCoef = order+1;
        if (paramIn != null) {
            for (double param : paramIn) {
                if (!Double.isNaN(param))
                    nCoef--;
            }
        }
        double[] retval = new double[nCoef];
        int iCoef = 0;
        for (int i=0; i <= order; i++) {
            if (paramIn == null || Double.isNaN(paramIn[i])) {
                retval[iCoef] = Math.pow(x, i);
                iCoef++;
            }
        }
        return retval;
    }
    
    @Override
    public String toString() {
        String retVal = "Polynomial1D: ";
        for (int i=0; i < parameters.length; i++) {
            retVal += i+"="+parameters[i]+" ";
        }
        return retVal;
    }
}
