package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandomNormal;

import java.awt.geom.Point2D;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class models a CCD.
 *
 * <p><p>PixelDetector holds information about a detector: its geometry
 * (numbers of rows and columns, pixel width and thickness) and chains of
 * efficiency and electronics transformations such as quantum efficiency,
 * gain and readnoise.
 *
 */
public class PixelDetector {
	int rowCount;
	int columnCount;
	private LinkedList<PixelValueTransformation> electronics = new LinkedList<PixelValueTransformation>();
	private LinkedList<PixelValueTransformation> efficiency = new LinkedList<PixelValueTransformation>();
	
	private double pixelWidth=10.0;
	private double pixelThickness=200.0;
	private boolean diffusion=true;
	private double dnedx=70.0;
	private double sigma=3.5;

	
	public PixelDetector() {
		this(100,100);
	}
	
	public PixelDetector(int nrow,int ncol) {
		rowCount=nrow;
		columnCount=ncol;
	}
	
	/**
	 * Construct a detector instance.
	 * 
	 * @param nColNRow     the number of columns (x) and rows (y) of the detector.
	 */
	public PixelDetector(Point2D nColNRow) {
		// Point2D carries columns in x and rows in y, so the two are swapped here and truncated to
		// int.
		this((int)nColNRow.getY(),(int)nColNRow.getX());
	}
	
	/**
	 * Construct a detector instance.
	 * 
	 * <p><p>This constructor creates a detector instance with a 
	 * quantum efficiency, gain, and readnoise and nothing else.
	 * 
	 * @param nColNRow     the number of columns (x) and rows (y) of the detector.
	 * @param quantumEfficiency      The quantum efficiency in electrons/photon.
	 * @param gain     The electronic gain; pixel values are divided by it.
	 * @param readnoise          The read noise in electrons.
	 * @param srn     An instance of SimRandomNormal from which random numbers are drawn when adding simulated readnoise
	 */
	public PixelDetector(Point2D nColNRow,double quantumEfficiency,double gain,double readnoise,SimRandomNormal srn) {
		this(nColNRow);
		efficiency.add(
				new PixelValueTransformationMultiplyConstant(quantumEfficiency,"quantum efficiency"));
		// Gain enters as its reciprocal: a gain of 4 divides values by 4, and a gain of 0 gives an
		// infinite multiplier.
		electronics.add(
				new PixelValueTransformationMultiplyConstant(1.0/gain,"constant gain"));
		// The chain runs in insertion order, so noise is added after the gain division, not
		// before.
		electronics.add(
				new PixelValueTransformationConstantGaussianNoise(readnoise,"constant read noise",srn));
	}
		
	/** 
	 * Returns the number of rows in the detector.
	 * 
	 * @return  the number of rows in the detector.
	 */
	public int getRowCount() {return rowCount;}

	/** 
	 * Returns the number of columns in the detector.
	 * 
	 * @return  the number of columns in the detector.
	 */
	public int getColumnCount() {return columnCount;}
	
	/**
	 * Get the chain of electronic transformations applied to pixel values.
	 * 
	 * @see PixelValueTransformation
	 * 
	 * @return The linked list of electronic transformations.
	 */
	public LinkedList<PixelValueTransformation> getElectronics() {return electronics;}
		
	/**
	 * Add an electronic transformation to the chain.
	 * 
	 * @param plt  The requested transformation.
	 * 
	 * @see PixelValueTransformation
	 * 
	 */
	public void putElectronics(PixelValueTransformation plt) {
		// Appended at the end, so it runs after every transformation already in the chain.
		electronics.add(plt);
	}

	
	/**
	 * Get the chain of efficiency transformations.
	 * 
	 * @see PixelValueTransformation
	 * 
	 * @return The linked list of detector efficiency transformations.
	 */
	public LinkedList<PixelValueTransformation> getEfficiency() {return efficiency;}
	
	
	/**
	 * Add an efficiency transformation to the chain.
	 * 
	 * @param plt The requested transformation.
	 * 
	 * @see PixelValueTransformation
	 * 
	 */
	public void putEfficiency(PixelValueTransformation plt) {
		efficiency.add(plt);
	}
	
	public void setPixelWidth(double pixelWidth) {this.pixelWidth=pixelWidth;}
	
	public double getPixelWidth() {return pixelWidth;}
	
	public void setPixelThickness(double pixelThickness) {this.pixelThickness=pixelThickness;}
	
	public double getPixelThickness() {return pixelThickness;}
	
	public boolean getDiffusion() {return diffusion;}	
	
	public void setDnedx(double dnedx) {this.dnedx=dnedx;}
	
	public double getDnedx() {return dnedx;}
	
	public void setSigma(double sigma) {this.sigma=sigma;}
	
	public double getSigma() {return sigma;}
	
	public void setDiffusion(boolean diffusion) {this.diffusion=diffusion;}

	/**
	 * Runs the detector efficiency chain on a pixel value.
	 * 
	 * @param flux  The pixel value to be processed.
	 * @param row  The row of the pixel.
	 * @param col  The column of the pixel.
	 * 
	 * @return  The pixel value transformed by each element of the chain in turn.
	 */

	public double efficiencyTransform(double flux,double row,double col) {
		// Each transformation gets the previous one's output. With an empty chain the flux comes
		// back unchanged.
		Iterator<PixelValueTransformation> it=efficiency.iterator();
		while (it.hasNext()) {
			PixelValueTransformation pvt=it.next();
			flux=pvt.transform(flux, row, col);
		}
		return flux;
	}
	
	/**
	 * Runs the electronics chain on a pixel value.
	 * 
	 * @param flux  The pixel value to be processed.
	 * @param row  The row of the pixel.
	 * @param col  The column of the pixel.
	 * 
	 * @return  The pixel value transformed by each element of the electronics chain in turn.
	 */
	
	public double electronicsTransform(double flux,int row, int col) {
		// Same as efficiencyTransform but over the electronics chain; the int row and column widen
		// to double for transform.
		Iterator<PixelValueTransformation> it=electronics.iterator();
		while (it.hasNext()) {
			PixelValueTransformation pvt=it.next();
			flux=pvt.transform(flux, row, col);
		}
		return flux;
	}
	
	
	/**
	 * Outputs the transformation chains of this detector instance to the given stream.
	 * <p><p>The contents have a fairly friendly format.
	 */
	
	public void report(PrintStream ps) {

		// Efficiency is listed before electronics, each prefixed by its count.
		ps.println(""+efficiency.size()+" efficiency transforms:");
		Iterator<PixelValueTransformation> it1=efficiency.iterator();
		while (it1.hasNext()) {
			PixelValueTransformation pvt=it1.next();
			pvt.report(ps);
		}

		ps.println(""+electronics.size()+" electronics transforms:");
		Iterator<PixelValueTransformation> it2=electronics.iterator();
		while (it2.hasNext()) {
			PixelValueTransformation pvt=it2.next();
			pvt.report(ps);
		}		

	}
}
