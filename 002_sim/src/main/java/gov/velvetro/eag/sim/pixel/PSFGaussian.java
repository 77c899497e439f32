/*
 * Models a circular Gaussian PSF of width sigma, cut to zero beyond radiusMax, in three forms: a
 * point intensity, random photon offsets drawn from a tabulated radial profile, and a pixel kernel
 * built lazily and used to convolve images. setSigma is the single place that recomputes norm and
 * sigma2 and drops the cached kernel and eigenvalues, so a width change through multiplyScale also
 * forces a rebuild. Shapelet coefficients come from a fixed 400x400 sampled Gaussian that does not
 * depend on sigma, and getScale returns sigma as their scale.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.shapelets.functions.Decompose;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.wcs.Coordinate;

import java.awt.geom.Point2D;
import java.awt.image.ConvolveOp;

import nom.tam.fits.HeaderCardException;

public class PSFGaussian implements PSF {

    double sigma;
    private Profiles profiles;
    private SimRandomUniform uniform;
    private double radiusMax;
    private double r2Max;
    private double sigma2;
    private double norm;
    private int nrow;
    private int ncol;
    /**
     * Static, so one cached array serves every instance, and setSigma on any instance clears it.
     */
    private static double [][] eigenvalues;
    ConvolveOp convolveOp = null;
    
    public PSFGaussian(double sigma) {
    	this(sigma,5*sigma,Profiles.DEFAULT_NPOINTS,new SimRandomUniform() );
    }
    
    /**
     * The kernel side is 1+2*ceil(radiusMax); with the one-argument constructor and sigma 1,
     * radiusMax is 5 and the kernel is 11x11.
     */
    public PSFGaussian(double sigma, double radiusMax, int nPoints, SimRandomUniform simRandomUniform) {
    	profiles = new Profiles(nPoints, radiusMax);
    	uniform = simRandomUniform;
    	setSigma(sigma);
    	this.radiusMax = radiusMax;
    	r2Max = Math.pow(this.radiusMax,2);
        nrow = (int)(1.0 + 2* Math.ceil(radiusMax));
        ncol = (int)(1.0 + 2* Math.ceil(radiusMax));
    }
    
    public void setSigma(double sigma) {
    	this.sigma = sigma;
    	sigma2 = sigma * sigma;
    	// 1/(2*pi*sigma^2) makes the untruncated Gaussian integrate to one over the plane.
    	norm = 1.0/(2.0*Math.PI*sigma*sigma);
    	kernel = null;
    	eigenvalues = null;
    }

    public double getSigma() {
    	return sigma;
    }
    
    public double intensity(Point2D.Double location) {
    	double radius2 = location.x * location.x + location.y * location.y;
    	if (radius2 > r2Max) return 0.0;
    	return norm * Math.exp(-0.5*radius2/sigma2);
    }
    
	public int nrow() {
		return nrow;
	}

	public int ncol() {
		return ncol;
	}
    
	/**
	 * Averages intensity over an nSamples x nSamples grid lying strictly inside the box; with a
	 * unit box and 4 samples the step is 0.2, and the offsets from the centre are -0.3, -0.1, 0.1
	 * and 0.3.
	 */
	public double integrate(Point2D.Double location, Point2D.Double boxSize, int nSamples){
		double sum = 0;
		double dx = boxSize.x / (nSamples+1);
		double dy = boxSize.y / (nSamples+1);
		Point2D.Double loc = new Point2D.Double();
		for (int ix = 0; ix < nSamples; ix++) {
			double x = location.x - (boxSize.x/2.0) + (ix + 1) * dx;
			loc.x = x;
			for (int iy = 0; iy < nSamples; iy++) {
				double y = location.y - (boxSize.y/2.0) + (iy + 1) * dy;
				loc.y = y;
				sum += intensity(loc);
			}
		}
		return sum/(nSamples*nSamples);
	}
	
	/**
	 * Inverse-transform sampling: one uniform number is located in the cumulative Gaussian profile
	 * to get a radius in units of sigma, and a second uniform number gives the angle.
	 */
	public Point2D.Double nextPoint() {
		Point2D.Double next = new Point2D.Double();
		double randomNumber = uniform.next();
		int index = Profiles.binarySearch(profiles.gaussProfile, randomNumber);
		double rho = sigma * profiles.radius[index];
		double thetaRad = 2*Math.PI*uniform.next();
		next.x = rho * Math.cos(thetaRad);
		next.y = rho * Math.sin(thetaRad);
		return next;
	}

	PixeledImage kernel = null;
	public PixeledImage getKernel() {
		if ( kernel==null ) setKernel();
		return kernel;
	}
	private void setKernel() {
		kernel = new PixeledImage(nrow(),ncol());
		Point2D.Double boxSize = new Point2D.Double(1,1);
		Point2D.Double location = new Point2D.Double();
		// For 11 rows midRow is 5.5, so row 5 is centred on the peak and row 0 on -5.
		double midRow = kernel.getRowCount()/2.;
		double midCol = kernel.getColumnCount()/2.;
		try {
			kernel.header.addValue("midRow",midRow,"midRow");
		} catch (HeaderCardException e) {
			throw new Error(e);
		}
		try {
			kernel.header.addValue("midCol",midCol,"midCol");
		} catch (HeaderCardException e) {
			throw new Error(e);
		}
		for(int r = 0; r < kernel.getRowCount(); r++) {
			location.y = (r+0.5) - midRow;
			for(int c = 0; c < kernel.getColumnCount(); c++) {
				location.x = (c+0.5) - midCol;
				kernel.setByRowCol(r, c, integrate(location,boxSize,4));
			}
		}
	}
	
	public void convolve(PixeledImage pixeledImage) {
		convolve(pixeledImage,0);
	}
	public void convolve(PixeledImage pixeledImage, double background) {
		BackgroundLight backgroundLight = new BackgroundLightConstant(background);
		convolve(pixeledImage,backgroundLight);
	}
	/**
	 * getKernel builds the kernel on first use, so the first convolve after a width change pays
	 * the cost of building it.
	 */
	public void convolve(PixeledImage pixeledImage, BackgroundLight backgroundLight) {
		pixeledImage.convolveIj(getKernel(),backgroundLight);
	}
	
	public double[][] getEigenvalues() {
		if ( eigenvalues==null ) calculateEigenvalues();
		return eigenvalues;
	}
	
	public void calculateEigenvalues(){
		int nMax = 5;
        eigenvalues = new double[nMax][nMax];
        int size = 400;
        double nSigma = 6;
        // 400/6/2 ≈ 33.3 pixels, so the 200-pixel half-width spans six scale lengths.
        double internalScale = ((double)size)/nSigma/2.0;
        double dr;
        double dc;
        double is2 = internalScale * internalScale;
        double valSum = 0;

        double[][] gauss = new double[size][size];
        for (int ir = 0; ir < size; ir++) {
            dr = size / 2. - (ir + 0.5);
            for (int ic = 0; ic < size; ic++) {
                dc = size / 2. - (ic + 0.5);
                double val = Math.exp(-0.5*(dr * dr + dc * dc)/is2);
                valSum += val;
                gauss[ir][ic] = val;
            }
        }

        Decompose decompose = new Decompose(gauss, size / 2., size / 2., internalScale);
		eigenvalues = decompose.getFnn2(nMax);
	}

	public double getScale() {
		return sigma;
	}

	public void convolve(PSF psf) {
		throw new Error("need to implement this method");
	}

	public void multiplyScale(double factor) {
		setSigma(sigma * factor);
	}

	Coordinate coordinate = new Coordinate(0,0);
	
	public Coordinate getXyfpMeters() {
		return coordinate;
	}

}
