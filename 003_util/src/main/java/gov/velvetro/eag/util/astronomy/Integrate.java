package gov.velvetro.eag.util.astronomy;

import java.util.ArrayList;

public class Integrate {

    public static int STEP_MAX = 20;
    
    /**
     * Romberg integration
     * @param func User created function object
     * @param a Lower limit
     * @param b Upper limit
     * @param eps Tolerance; iteration stops once successive estimates
     * differ by less than eps/100.  
     * @return Romberg integral of func from a to b
     */
    public static double qRomb(SimpleFunction func, double a, double b, double eps) {
    	// The row limit here is the literal 20; changing STEP_MAX does not affect this overload.
    	return qRomb(func, a, b, eps, 20);
    }
    
    /**
     * Romberg table: row n has n+1 entries, and row[0] is the trapezoid rule with 2^n intervals.
     * If the last two entries of a row never agree within eps/100 before n reaches qRombNMax, it
     * throws an Error. With a == b, every entry is 0 and it returns 0 at n=4.
     */
    public static double qRomb(SimpleFunction func, double a, double b, double eps, int qRombNMax) {
	    ArrayList<double[]> r = new ArrayList<double[]>();
		double r_0_0 = 0.5*(b-a)*(func.f(a)+func.f(b));
		r.add(new double[] {r_0_0});
		int n = 1;
		double delta;
		do {
			// h is half the previous spacing, so the only new points are the odd multiples of h;
			// e.g. at n=2, h=(b-a)/4 and the points are a+h and a+3h.
			double h = (b-a)/(1<<n);
			double s = 0;
			int kMin = 1;
			// Loops over 2^(n-1) new midpoints.
			int kMax = (1<<(n-1))+1;
			for (int k = kMin; k < kMax; k++) {
				double x = a + (2*k-1)*h;
				s = s + func.f(x);
			}
			r.add(new double[n+1]);
			double[] rowNm1 = r.get(n-1);
			double[] row = r.get(n);
			// Reuses the previous trapezoid sum, so each pass evaluates func only at the new
			// points.
			row[0] = 0.5*rowNm1[0]+h*s;
			for (int m = 1; m < n+1; m++) {
				// Richardson extrapolation; the divisor 4^m-1 is 3 for m=1 and 15 for m=2.
				row[m] = row[m-1]  +  (row[m-1]-rowNm1[m-1]) / (Math.pow(4,m) - 1);
			}
			delta = Math.abs( row[n-1] - row[n] );
			// n>3 requires at least 16 intervals, so an early chance agreement is not accepted.
			if (n>3 && delta < eps/100) {
				return row[n];
			}
			n++;
		} while (n<qRombNMax);
		
		throw new Error("too many iterations:  n="+n+" qRombNMax="+qRombNMax);
	}
    
    private static SimpleFunction xGaussian = new SimpleFunction() {
    	public double f(double x) {
    		return x*Math.exp(-x*x/2);
    	}
    };
    
    public static double qRombXGaussian(double a, double b, double tol) {
    	return qRomb(xGaussian, a, b, tol);
    }
    
    private static SimpleFunction x3Gaussian = new SimpleFunction() {
    	public double f(double x) {
    		return x*x*x*Math.exp(-x*x/2);
    	}
    };
    
    public static double qRombX3Gaussian(double a, double b, double tol) {
    	return qRomb(x3Gaussian, a, b, tol);
    }
    
    /** Integrate function over sphere. Return dimensionless integral of function
     * over sphere from phiMin to phiMax and sin(theta) from sinThetaMin to sinThetaMax
     * using the midpoint rule.
     * @param function function of theta and phi
     */
    public static double integrateSphere(Simple2dFunction function,
    												 double sinThetaMin, double sinThetaMax,
    												 double phiMin, double phiMax,
    												 double dSinTheta, double dPhi)
    {
    		//Integration loop
    		double retval = 0;
    		// The int cast drops any partial last interval; e.g. a range of 1.0 with step 0.3
    		// gives 3 cells, covering 0.9.
    		int nSinTheta = (int)((sinThetaMax - sinThetaMin)/dSinTheta); //number of intervals along sinTheta
    		int nPhi = (int)((phiMax - phiMin)/dPhi); //number of intervals along phi
    		for(int iSinTheta = 0; iSinTheta < nSinTheta; iSinTheta++) {
    			// Samples at cell midpoints.
    			double sinTheta = sinThetaMin + (iSinTheta + .5)*dSinTheta;
    			double theta = Math.asin(sinTheta);
    			for(int iPhi = 0; iPhi < nPhi; iPhi++) {
    				double phi = phiMin + (iPhi + .5)*dPhi;
				double phiPrime = Math.atan2(Math.sin(phi), Math.cos(phi));//fold phi through atan2(sin(phi), cos(phi))
    				if(phiPrime < 0) phiPrime = 2*Math.PI + phiPrime;//adjust phi
    				retval+= function.f(theta,phiPrime);
    			}
    		}
    		
    		//convert to dimensionless integral
    		double norm = dSinTheta * dPhi;//phi limits correct, just do a normal sum
    		// The sum is multiplied only by the cell size dSinTheta*dPhi.
    		retval *= norm;
    		return retval;
    }
}
