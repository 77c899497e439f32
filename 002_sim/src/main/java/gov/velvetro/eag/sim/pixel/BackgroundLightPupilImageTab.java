package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.densityEstimate.Polynomial1D;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.TransformLinear;

import java.io.InputStream;
import java.util.ArrayList;

/**
 *  Background light shaped by a tabulated pupil image.  The radial profile of the image
 *  is fit with a polynomial, and the background at a focal-plane position is sky*(1 + fit(rho)),
 *  where rho is the distance in mm from the focal-plane center.
 */
public class BackgroundLightPupilImageTab implements BackgroundLight {
	private Polynomial1D rFit;
	/**
	 * This is static, so setting it affects every instance constructed afterwards.
	 */
	public static String plotFileName = null;
	private TransformLinear colRowToMm;
	private TransformLinear tabColRowToMm;
	private double sky;
	private PixeledImage piTab;

/**
 *  Read the pupil image, tabulated on a regular grid in mm, from a file or from the bundled
 *  data resources, and fit its radial profile with a polynomial of the given order.
 */
	public BackgroundLightPupilImageTab(TransformLinear colRowToMm, double sky, String fileName, double tabPixelSizeMm, int order) {
		this.colRowToMm = colRowToMm;
		this.sky = sky;
		try {
			// The name is first read as a path. If that throws IllegalArgumentException, it is
			// looked up as a resource under data/backgroundLight.
			piTab = ImageRepository.readPixeledImage(fileName);
		} catch(IllegalArgumentException e) {
			String baseFileName = "data/backgroundLight/" + fileName;
			InputStream inputStream = BackgroundLightPupilImageTab.class.getResourceAsStream(baseFileName);
			if(inputStream==null)
				throw new Error("can not find fileName=" + fileName);
			piTab = ImageRepository.readPixeledImage(inputStream,0);
		}
// construct TransformLinear connecting the row, col of piTab to x and y in mm.
		tabColRowToMm = new TransformLinear(piTab.getColumnCount()/2.,piTab.getRowCount()/2.,0.,0.,tabPixelSizeMm,0.);
		ArrayList<double[]> xys = new ArrayList<double[]>();
		double radMax = 0.;
		for(int tabRow=piTab.getRowMin(); tabRow<piTab.getRowMax(); tabRow++) {
			// Samples are taken at pixel centers, so 0.5 is added to the row and column.
			double r = 0.5 + tabRow;
			for(int tabCol=piTab.getColumnMin(); tabCol<piTab.getColumnMax(); tabCol++) {
				double c = 0.5 + tabCol;
				Coordinate coord = new Coordinate(c,r);
				tabColRowToMm.forwardInPlace(coord);
				double x = coord.getX();
				double y = coord.getY();
				double rad = Math.sqrt(x*x + y*y);
				radMax = Math.max(rad,radMax);
				double v = piTab.getByRowCol(r,c);
				xys.add(new double[]{rad,v});
			}
		}
		// pad beyond the tabulated radius with zeros so the fit falls off outside the image
		int nZero = 100;
		// Zeros reach 10% past radMax. For example, radMax=50 mm gives steps of 0.05 and a last
		// point at 54.95.
		double deltaRad = 0.1*radMax/nZero;
		for(int i=0; i<nZero; i++) {
			double rad = radMax + deltaRad*i;
			xys.add(new double[]{rad,0.});
		}
		// The fit is fixed at construction; the order must suit the number of samples.
		rFit = new Polynomial1D(xys,order,plotFileName,plotFileName);
	}

/**
 *  Return the light value at row_p and col_p from the radial fit.
 */
	public double getLightInPixel(double row_p, double col_p) {
		Coordinate coordinate = new Coordinate(col_p,row_p);
		colRowToMm.forwardInPlace(coordinate);
		double rho = Math.sqrt(Math.pow(coordinate.getX(),2.) + Math.pow(coordinate.getY(),2.));
		double pupil = rFit.valueAt(rho);
		// The fit gives a fractional excess on top of sky.
		double retval = sky*(1. + pupil);
		return retval;
	}

	/**
	 * This matches getLightInPixel but also prints the intermediate values.
	 */
	public double getLightInPixelDebug(double row_p, double col_p) {
		Coordinate coordinate = new Coordinate(col_p,row_p);
		colRowToMm.forwardInPlace(coordinate);
		double rho = Math.sqrt(Math.pow(coordinate.getX(),2.) + Math.pow(coordinate.getY(),2.));
		double pupil = rFit.valueAt(rho);
		double retval = sky*(1. + pupil);
		System.out.println("getLightInPixelDebug:  row=" + row_p + " col=" + col_p + " coordinate=" + coordinate + " rho=" + rho + " retval=" + retval);
		return retval;
	}

/**
 *  Return the light value at row_p and col_p taken directly from the tabulated image.
 */
	public double getLightInPixelTab(double row_p, double col_p) {
		Coordinate coordinate = new Coordinate(col_p,row_p);
		colRowToMm.forwardInPlace(coordinate);
		// This maps focal-plane mm back into table pixels, giving the raw tabulated value without
		// the polynomial smoothing.
		tabColRowToMm.inverseInPlace(coordinate);
		double tabCol = coordinate.getX();
		double tabRow = coordinate.getY();
		double pupil = piTab.getByRowCol(tabRow,tabCol);
		double retval = sky*(1. + pupil);
		return retval;
	}
}
