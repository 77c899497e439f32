package gov.velvetro.eag.sim.catalog;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * This class holds information about a single wavelength bin.  The bins are half
 * open i.e. inclusive of the minimum wavelength, but exclusive of the maximum
 * 
 * @see WavelengthScale
 * 
 *
 */
public class WavelengthBin {
	/**
	 * Edges are stored as points with y=0 so integrate can binary search them among data points.
	 * The comparator looks only at x.
	 */
	private WBComparator comparator = new WBComparator();
	Point2D.Double lambdaMinPoint, lambdaMaxPoint;
	
	/**
	 * Create a bin spanning lambdaMin to lambdaMax
	 *
	 */
	public WavelengthBin(double lambdaMin, double lambdaMax) {
		setMinMax(lambdaMin, lambdaMax);
	}

	public void setMinMax(double lambdaMin, double lambdaMax) {
		// Equal edges are accepted and give a zero-width bin.
		if (lambdaMax < lambdaMin) {
			throw new IllegalArgumentException("Maximum wavelength must be greater than the minimum wavelength");
		}
		this.lambdaMinPoint = new Point2D.Double(lambdaMin, 0d);
		this.lambdaMaxPoint = new Point2D.Double(lambdaMax, 0d);
	}
	
	/**
	 * getLambdaMin
	 *
	 * @return double -- the value of this object's lambdaMin member variable
	 */
	public double getLambdaMin() {
		return lambdaMinPoint.x;
	}
	
	/**
	 * getLambdaMax
	 *
	 * @return double -- the value of this object's lambdaMax member variable
	 */
	public double getLambdaMax() {
		return lambdaMaxPoint.x;
	}
	
	/**
	 * meanLambda
	 *
	 * @return double -- the mean wavelength in the bin (arithmetic mean)
	 */
	public double meanLambda() {
		return (lambdaMinPoint.x + lambdaMaxPoint.x)/2d;
	}
	
	/**
	 * meanLambdaLog
	 *
	 * @return double -- the mean wavelength in the bin (logarithmic mean)
	 */
	public double meanLambdaLog() {
		// Geometric mean of the edges, e.g. 100 and 10000 give 1000. Needs positive edges,
		// otherwise the log gives NaN.
		double lMin = Math.log(lambdaMinPoint.x);
		double lMax = Math.log(lambdaMaxPoint.x);
		return Math.exp((lMin + lMax)/2d);
	}
	
	/**
	 * binWidth
	 *
	 * @return double -- the wavelength width of the bin
	 */
	public double binWidth() {
		return lambdaMaxPoint.x - lambdaMinPoint.x;
	}
	
	/**
	 * logBinWidth
	 *
	 * @return double -- the bin width in log(wavelength)
	 */
	public double logBinWidth() {
		return Math.log(lambdaMaxPoint.x) - Math.log(lambdaMinPoint.x);
	}
	
	/**
	 * equals
	 *
	 * @param w -- a WavelengthBin object to compare to
	 * @return boolean -- true if the two bins are the same i.e. the minimum and maximum wavelengths are the same
	 */
	public boolean equals(WavelengthBin w) {
		// This overloads rather than overrides Object.equals, so equals(Object) and hash-based
		// collections still use identity. Edges are compared exactly.
		return
			(lambdaMinPoint.x == w.getLambdaMin() && 
			lambdaMaxPoint.x == w.getLambdaMax()); 
	}
	
	/**
	 * integrate
	 *
	 * @param points -- a list of data values defined at wavelengths
	 * @return double -- the integral of the points in this bin range
	 * @throws IntegralNotDefinedException 
	 */
	public double integrate(ArrayList<Point2D.Double> points)
	throws IntegralNotDefinedException {
		// Points must be sorted by ascending x, which Arrays.binarySearch requires.
		if (points.size() < 2) {
			throw new IntegralNotDefinedException(" need at least two points but size=" + points.size());
		}
		Point2D.Double[] pointArray = new Point2D.Double[points.size()];
		int i = 0;
		for (Point2D.Double point : points) {
			pointArray[i++] = point;
		}
		// Search for the points bracketing the bin edges
		int iBinaryMin = Arrays.binarySearch(pointArray, this.lambdaMinPoint, comparator);
		int iMin = iBinaryMin;
		if (iBinaryMin < 0) {
			iMin = -iMin - 1;
		} else {
			// An exact match at lambdaMin moves one past it, so the loop starts at that point and
			// the interpolation returns its own y.
			iMin = iMin + 1; // return the first point bigger than lambdaMin
		}
		int iBinaryMax = Arrays.binarySearch(pointArray, this.lambdaMaxPoint, comparator);
		int iMax = iBinaryMax;
		if (iBinaryMax < 0) {
			iMax = -iMax - 1;
		}
		double retval = 0d;
		double increment = 0d;
		// A bin not fully inside the data range returns 0, not a partial integral. That means
		// lambdaMin is below the first point or lambdaMax is above the last.
		if (iMin == 0) {
			return 0d;
		} else if (iMax == points.size()) {
			return 0;
		}
		double x0, y0, x1, y1, deltaX;
		// Trapezoid rule with the end segments cut at the bin edges. Example: points (0,0) and
		// (10,10) with bin [2,6] give y0=2, y1=6 and 4*(2+6)/2 = 16.
		for (int i1 = iMin-1; i1 < iMax; i1++) {
			if (i1 == iMin-1) {
				// Interpolate the value at lambdaMin
				x0 = lambdaMinPoint.x;
				y0 = points.get(i1).y + (x0 - points.get(i1).x)*(points.get(iMin).y - points.get(i1).y)/(points.get(iMin).x - points.get(i1).x);
			} else {
				x0 = points.get(i1).x;
				y0 = points.get(i1).y;
			}
			if (i1 == iMax-1) {
				// Interpolate the value at lambdaMax
				x1 = lambdaMaxPoint.x;
				y1 = points.get(i1).y + (x1 - points.get(i1).x)*(points.get(iMax).y - points.get(i1).y)/(points.get(iMax).x - points.get(i1).x);
			} else {
				x1 = points.get(i1+1).x;
				y1 = points.get(i1+1).y;
			}
			deltaX = x1-x0;
			increment = deltaX*(y0+y1)/2d;
			retval += increment;
		}
		return retval;
	}
	
	/**
	 * getMeanLambda
	 *
	 * A call to either <code>meanLambda()</code> or <code>meanLambdaLog()</code>
	 * 
	 * @param scaling -- the linear or logarithmic scaling
	 * @return mean wavelength for this bin
	 */
	public double getMeanLambda(WavelengthScale.Scaling scaling) {
		double retval = 0d;
		if (scaling == WavelengthScale.Scaling.LINEAR) {
			retval = this.meanLambda();
		} else if (scaling == WavelengthScale.Scaling.LOGARITHMIC) {
			retval = this.meanLambdaLog();
		} else {
			// A null scaling matches neither branch and also lands here.
			throw new Error("can not deal with scaling=" + scaling);
		}
		return retval;
	}
	
	/**
	 * Orders points by x only and ignores y.
	 */
	private class WBComparator implements Comparator<Point2D.Double> {
		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Point2D.Double o1, Point2D.Double o2) {
			if (o1.x < o2.x) {
				return -1;
			} else if (o1.x > o2.x) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		String retval = "lambdaMin=" + lambdaMinPoint.x + " lambdaMax=" + lambdaMaxPoint.x;
		return retval;
	}
	/**
	 * Returns true if the provided wavelength is contained within this bin
	 * @param lambda
	 * @return
	 */
	public boolean contains(double lambda) {
		// Half open: lambdaMin is inside, lambdaMax is not.
		if (lambda < getLambdaMin()) {
			return false;
		}
		if (lambda >= getLambdaMax()) {
			return false;
		}
		return true;
	}
}
