/*
 * Models a circularly symmetric PSF proportional to sech(r/sigma), cut to zero beyond radiusMax.
 * It works like the Gaussian version: a point intensity, sampled photon offsets from a tabulated
 * sech profile, a lazily built pixel kernel for image convolution, and cached shapelet
 * coefficients. setSigma recomputes norm and clears both caches, and multiplyScale goes through
 * it. The shapelet coefficients come from a fixed sampled profile that does not depend on sigma,
 * and getScale supplies the matching shapelet scale, sechScale*sigma.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.shapelets.functions.Decompose;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.wcs.Coordinate;

import java.awt.geom.Point2D;
import java.awt.image.ConvolveOp;

import nom.tam.fits.HeaderCardException;

public class PSFSech implements PSF {

    double sigma;
    private Profiles profiles;
    private SimRandomUniform uniform;
    private double radiusMax;
    private double r2Max;
    private double norm;
    // ratio between the shapelet scale and sigma
    private double sechScale = 1.5265;

    // Catalan's constant
    private double catalan = 0.9159655942;
    
    private int nrow;
    private int ncol;
    /**
     * Static, so every instance shares one cached array, and setSigma on any of them clears it.
     */
    private static double [][] eigenvalues;
    ConvolveOp convolveOp = null;

    public PSFSech(double sigma) {
    	// The default cutoff is ten sigma; with sigma 1 the kernel is 1+2*10 = 21 pixels square.
    	this(sigma,10.0*sigma,Profiles.DEFAULT_NPOINTS,new SimRandomUniform() );
    }
    
    public PSFSech(double sigma, double radiusMax, int nPoints, SimRandomUniform simRandomUniform) {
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
    	
    	// the integral of sech(r/sigma) over the plane is 4*pi*catalan*sigma^2
    	norm = 1.0/(4.0*catalan*Math.PI*sigma*sigma);
    	kernel = null;
    	eigenvalues = null;
    }

    public double getSigma() {
    	return sigma;
    }
    
    public double intensity(Point2D.Double location) {
    	double radius2 = location.x * location.x + location.y * location.y;
    	if (radius2 > r2Max) return 0.0;
    	// 1/cosh is sech; at r = sigma the value is about 0.648 times norm, since cosh(1) ≈ 1.543.
    	return norm* 1.0/Math.cosh(Math.sqrt(radius2 )/sigma);
    }
    
	public int nrow() {
		return nrow;
	}

	public int ncol() {
		return ncol;
	}
    
	/**
	 * Averages intensity over nSamples^2 points lying strictly inside the box; with the unit pixel
	 * box and 4 samples the offsets from the pixel centre are ±0.1 and ±0.3.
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
	 * Uses the same inverse-transform sampling as the Gaussian, but over the cumulative sech
	 * profile: one uniform deviate picks a radius in sigma units, and a second one sets the angle.
	 */
	public Point2D.Double nextPoint() {
		Point2D.Double next = new Point2D.Double();
		double randomNumber = uniform.next();
		int index = Profiles.binarySearch(profiles.sechProfile, randomNumber);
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
		// The kernel side 1+2*ceil(radiusMax) is always odd, so for 21 pixels midRow is 10.5 and
		// pixel 10 is centred on the peak.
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
	public void convolve(PixeledImage pixeledImage, BackgroundLight backgroundLight) {
		pixeledImage.convolveIj(getKernel(),backgroundLight);
	}
	
	public double[][] getEigenvalues() {
		if ( eigenvalues==null ) calculateEigenvalues();
		return eigenvalues;
	}
	
	public void calculateEigenvalues(){
		int nMax = 16;
        eigenvalues = new double[nMax][nMax];
        int size = 400;
        double nSigma = 10.0 ;
        // 400/8/10 = 5 pixels per sech scale, so the 200-pixel half-width reaches 40 scale
        // lengths, where sech has fallen to about 8.5e-18.
        double internalScale = ((double)size)/8.0/nSigma;
        
        double dr;
        double dc;

        double[][] sech = new double[size][size];
        for (int ir = 0; ir < size; ir++) {
            dr = size / 2. - (ir + 0.5);
            for (int ic = 0; ic < size; ic++) {
                dc = size / 2. - (ic + 0.5);
                
                double val = 1.0/Math.cosh(Math.sqrt(dr * dr + dc * dc)/internalScale);
                sech[ir][ic] = val;
            }
        }

        // The shapelet scale is sechScale times the sech width, 1.5265*5 ≈ 7.63 pixels, which is
        // the same ratio getScale applies to sigma, so the cached coefficients pair with any
        // sigma.
        Decompose decompose = new Decompose(sech, size / 2., size / 2., sechScale*internalScale);
		eigenvalues = decompose.getFnn2(nMax);
	}

	public double getScale() {
		return sechScale*sigma;
	}

	public void convolve(PSF psf) {
		throw new UnsupportedOperationException();
	}

	public void multiplyScale(double factor) {
		setSigma(sigma * factor);
	}

	Coordinate coordinate = new Coordinate(0,0);
	
	public Coordinate getXyfpMeters() {
		return coordinate;
	}

	public double getCatalan() {
		return catalan;
	}

}
