package gov.velvetro.eag.sim.utils;

import gov.velvetro.eag.util.densityEstimate.Polynomial1D;
import gov.velvetro.eag.util.densityEstimate.Polynomial2D;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.TransformPlanar;

import java.util.ArrayList;

/**
 * This class generates polynomial planar transforms given expected
 * (ie catalog) coordinates and measured (ie image) coordinates.
 */

public class CatalogFitter {
	ArrayList<Coordinate> measuredCoordinates;
	ArrayList<Coordinate> expectedCoordinates;
	/**
	 * Lazily filled by the getters and then kept.
	 */
	TransformPoly measuredToExpectedPoly = null;
	TransformPolyRadial measuredToExpectedPolyRadial = null;
	int order;
	
	/**
	 * This constructor will use the default polynomial order of first order.
	 * 
	 * @param measuredCoordinates are the locations of objects as derived from the image.
	 * @param expectedCoordinates are the locations of objects as derived from the catalog.
	 */
	public CatalogFitter(ArrayList<Coordinate> measuredCoordinates, ArrayList<Coordinate>
	  expectedCoordinates) {
		this(measuredCoordinates, expectedCoordinates,1);
	}
	/**
	 * The ArrayLists coordinates can not be null and must be the same size.
	 * 
	 * @param measuredCoordinates are the locations of objects as derived from the image.
	 * @param expectedCoordinates are the locations of objects as derived from the catalog.
	 * @param order provides the order of the polynomials to be fit.
	 */
	public CatalogFitter(ArrayList<Coordinate> measuredCoordinates,  ArrayList<Coordinate>
	  expectedCoordinates, int order) {
		if(measuredCoordinates==null || expectedCoordinates == null)
			throw new IllegalArgumentException("coordinates can not be null but" +
			  " measuredCoordinates="+measuredCoordinates +
			  " expectedCoordinates="+expectedCoordinates);
		// Entry i of measuredCoordinates is paired with entry i of expectedCoordinates.
		if(measuredCoordinates.size() != expectedCoordinates.size())
			throw new IllegalArgumentException("coordinates must be same size but" +
			  " measuredCoordinates="+measuredCoordinates.size() +
			  " expectedCoordinates="+expectedCoordinates.size());
		if(order < 1)
			throw new IllegalArgumentException("order must be 1 or larger but" +
			  " order="+order);
		// The lists are stored, not copied; changing them after a fit has been cached does not
		// update that fit.
		this.measuredCoordinates = measuredCoordinates;
		this.expectedCoordinates = expectedCoordinates;
		this.order = order;

	}

	/**
	 * This method is used to obtain the fit coefficients.
	 * @return TransformPlanar for fitting x->x and y->y.
	 */
	
	public TransformPlanar getMeasuredToExpectedPoly() {
		// Only the first call fits; later calls return the cached transform.
		if(measuredToExpectedPoly == null)
			calculateMeasuredToExpectedPoly();
		return measuredToExpectedPoly;
	}
	
	
	private void calculateMeasuredToExpectedPoly() {
		ArrayList<double []> xPoints = new ArrayList<double []>();
		ArrayList<double []> yPoints = new ArrayList<double []>();
		for(int i = 0; i<measuredCoordinates.size(); i++) {
			double mx = measuredCoordinates.get(i).getX();
			double my = measuredCoordinates.get(i).getY();
			double ex = expectedCoordinates.get(i).getX();
			double ey = expectedCoordinates.get(i).getY();
			// Expected x and expected y are each fitted as a separate polynomial in measured (x,
			// y).
			xPoints.add(new double[] {mx, my, ex});
			yPoints.add(new double[] {mx, my, ey});
		}
		Polynomial2D xPoly = new Polynomial2D(xPoints, order,false);
		Polynomial2D yPoly = new Polynomial2D(yPoints, order,false);
		measuredToExpectedPoly = new TransformPoly(xPoly, yPoly);
	}
	
	/**
	 * This method is used to obtain the fit coefficients.
	 * @return TransformPlanar for fitting r->r.
	 */
	public TransformPlanar getMeasuredToExpectedPolyRadial() {
		// Fits without a plot only when nothing is cached yet.
		if(measuredToExpectedPolyRadial == null)
			calculateMeasuredToExpectedPolyRadial(null);
		return measuredToExpectedPolyRadial;
	}
	
	/**
	 * Uses tpdPlotFileName to plot the fit.
	 * 
	 * @param tpdPlotFileName name of the plot file for the fit.
	 * @return TransformPlanar for fitting r->r.
	 */
	public TransformPlanar getMeasuredToExpectedPolyRadial(String tpdPlotFileName) {
		// Always refits and replaces any cached radial transform, even one that was already
		// computed.
		calculateMeasuredToExpectedPolyRadial(tpdPlotFileName);
		return measuredToExpectedPolyRadial;
	}
	
	private void calculateMeasuredToExpectedPolyRadial(String plotFileName) {
		ArrayList<double []> points = new ArrayList<double []>();
		for(int i = 0; i<measuredCoordinates.size(); i++) {
			double mx = measuredCoordinates.get(i).getX();
			double my = measuredCoordinates.get(i).getY();
			// Distance from the origin, e.g. (3, 4) gives 5; direction is discarded, so only
			// radial distortion is fitted.
			double mr = Math.sqrt(mx*mx+my*my);
			double ex = expectedCoordinates.get(i).getX();
			double ey = expectedCoordinates.get(i).getY();
			double er = Math.sqrt(ex*ex+ey*ey);
			points.add(new double[] {mr, er});
		}
		// constant term stays 0, higher orders are left free (NaN)
		double [] paramsIn = new double[order+1];
		for(int i = 1; i< paramsIn.length; i++)
			paramsIn[i] = Double.NaN;
		// plotFileName is null when called from the no-argument getter.
		Polynomial1D poly = new Polynomial1D(points, order, plotFileName,plotFileName, paramsIn);
		measuredToExpectedPolyRadial = new TransformPolyRadial(poly);
	}	
}
