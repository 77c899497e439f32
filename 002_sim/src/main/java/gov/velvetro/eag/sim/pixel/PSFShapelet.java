/*
 * Holds a PSF as a matrix of shapelet coefficients and a scale, and can fold another PSF into
 * itself by convolving the coefficients and adding the scales in quadrature. The pixel-level
 * methods throw. The coefficient matrix is stored and returned by reference, so callers share it.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.shapelets.functions.BasisFunction;
import gov.velvetro.eag.shapelets.functions.Convolution;
import gov.velvetro.eag.wcs.Coordinate;

import java.awt.geom.Point2D;

public class PSFShapelet implements PSF {

	private double scale;
	private double[][] eigenvalues;
	Coordinate coordinate = new Coordinate(0,0);

	public PSFShapelet(double[][] coef, double scale){
		this.eigenvalues = coef;
		this.scale = scale;
	}
	
	public PSFShapelet(double[] coef, double scale){
		// BasisFunction.vector2Tab rearranges the flat coefficient vector into the matrix layout.
		this.eigenvalues = BasisFunction.vector2Tab(coef);
		this.scale = scale;
	}
	
	public void convolve(PixeledImage pixeledImage) {
		throw new UnsupportedOperationException("need to implement this");
	}

	public void convolve(PixeledImage pixeledImage, BackgroundLight backgroundLight) {
		throw new UnsupportedOperationException("need to implement this");
	}

	public double[][] getEigenvalues() {
		return eigenvalues;
	}

	public PixeledImage getKernel() {
		throw new UnsupportedOperationException("need to implement this");
	}

	public double getScale() {
		return scale;
	}

	public double intensity(Point2D.Double location) {
		throw new UnsupportedOperationException("need to implement this");
	}

	public int ncol() {
		throw new UnsupportedOperationException("need to implement this");
	}

	public Point2D.Double nextPoint() {
		throw new UnsupportedOperationException("need to implement this");
	}

	public int nrow() {
		throw new UnsupportedOperationException("need to implement this");
	}

	public void convolve(PSF that) {
		
		// Scales add in quadrature, as for Gaussians: 3 and 4 give 5.
		double convolvedScale = Math.sqrt(  (scale*scale + that.getScale()*that.getScale()) );
		
		double[][] thatEigenvalues = that.getEigenvalues();
		
		// Define nOrder
		int maxNOrder = Math.max(eigenvalues.length, thatEigenvalues.length);
		Convolution convolution = new Convolution(scale,  that.getScale(), maxNOrder - 1);
		
		double[][] convolvedEigenvalues = convolution.convolve(eigenvalues, thatEigenvalues);
		// Both fields are replaced only after Convolution has been built and run, so it still
		// received this PSF's original scale.
		scale = convolvedScale;
		eigenvalues = convolvedEigenvalues ;
	}

	public void multiplyScale(double factor) {
		this.scale *= factor;
	}
	@Override
	public String toString() {
		String retval = super.toString() + " scale=" +  scale;
		return retval;
	}

	public Coordinate getXyfpMeters() {
		return coordinate;
	}
}
