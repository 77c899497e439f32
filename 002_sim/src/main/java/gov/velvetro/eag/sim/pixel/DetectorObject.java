/*
 * Abstract source placed on a detector. It holds a photon count, a center in row and column, sky
 * coordinates and the name of the table they came from, and leaves the per-pixel flux model to
 * subclasses through getFluxInPixel. The concrete methods build on that one call: makePixeledImage
 * samples a square cutout around the center, renderToPixeledImage adds the flux into an existing
 * image, and getApertureFlux sums sky-subtracted flux over the pixels inside a circle.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.awt.geom.Point2D;

import uk.ac.starlink.table.RowListStarTable;

public abstract class DetectorObject {

	protected boolean isSimple;
	protected double nPhoton;
	protected double row;
	protected double col;
	protected double ra;
	protected double dec;
	protected String fromTable;
		
	public boolean isSimple() {
		return isSimple;
	}
	
	public double getNPhoton() {
		return nPhoton;
	}
	
	/**
	 * Center row coordinate.
	 */
	public double getRow() {
		return row;
	}
	
	/**
	 * Center col coordinate.
	 */
	public double getCol() {
		return col;
	}
	
	public void setRaDec(double ra, double dec) {
		this.ra = ra;
		this.dec = dec;
	}

	/**
	 * Longitude is stored as ra and latitude as dec.
	 */
	public void setRaDec(SphericalCoordinate sc) {
		setRaDec(sc.getLongitude(),sc.getLatitude());
	}

	public void setRaDec(double ra, double dec, String fromTable) {
		setRaDec(ra,dec);
		this.fromTable = fromTable;
	}

	public double getRa() {
		return ra;
	}
	
	public double getDec() {
		return dec;
	}
	
	public void setRow(double row) {
		this.row = row;
	}

	public void setCol(double col) {
		this.col = col;
	}

	public void setNPhoton(double nPhoton) {
		this.nPhoton = nPhoton;
	}

	public abstract void convolveGaussian(double sigma);
	public abstract void addToTable(RowListStarTable table);	
	public abstract double getFluxInPixel(int r, int c);
	public abstract void gc();
	public abstract double getFlux(double x, double y);

	public PixeledImage makePixeledImage(int pixelDiameter) {

		// Integer division halves the diameter before the subtraction, and the cast truncates; for
		// example, row=10.7 with pixelDiameter=5 gives row0=8, covering rows 8 to 12.
		int row0 = (int)(row-pixelDiameter/2);
		int col0 = (int)(col-pixelDiameter/2);
		PixeledImage pi = new PixeledImage(pixelDiameter,pixelDiameter);
		pi.setRow0Col0(row0,col0);
		for (int r=row0; r<row0+pixelDiameter; r++ ) {
			for (int c=col0; c<col0+pixelDiameter; c++ ) {
				double value = getFluxInPixel(r,c);
				pi.setByRowCol(r, c, value);
			}
		}
		return pi;
	}
	
	/**
	 * Adds to the existing pixel values rather than replacing them, so several objects can be
	 * rendered into one image; negative flux becomes 0 unless allowNegNums is set.
	 */
	public void renderToPixeledImage(PixeledImage pi,boolean allowNegNums) {
		for (int r=pi.getRowMin(); r<pi.getRowMax(); r++ ) {
			for (int c=pi.getColumnMin(); c<pi.getColumnMax(); c++ ) {
				double value = getFluxInPixel(r,c);
				if ( value < 0 && !allowNegNums ) {
					value = 0;
				}
				pi.incrByRowCol(r, c, value);
			}
		}
	}
		
	public double getApertureFlux(double radius,double sky) {
		// Point2D's x is the column and its y the row.
		Point2D.Double center = new Point2D.Double(col,row);
		double retval = getApertureFlux(center,radius,sky);
		return retval;
	}
	
	public double getApertureFlux(Point2D.Double center, double radius,double sky) {
		double radius2 = Math.pow(radius,2D);
		int rMin = (int)Math.floor(center.y-radius);
		int rMax = (int)Math.ceil(center.y+radius);
		int cMin = (int)Math.floor(center.x-radius);
		int cMax = (int)Math.ceil(center.x+radius);

		double retval = 0D;
		for (int r=rMin; r<rMax; r++) {
			// Pixel r is taken to span r to r+1, so its center is at r+0.5, and a pixel counts
			// only if that center lies strictly inside the radius.
			double dr2 = Math.pow(r+0.5D-center.y, 2D);
			for ( int c=cMin; c<cMax; c++ ) {
				double dc2 = Math.pow(c+0.5D-center.x,2D);
				double d2 = dr2+dc2;
				// Example: center (10,10) with radius 1 checks rows and columns 9 and 10, and all
				// four pixels are included, each at squared distance 0.5.
				if ( d2 < radius2 ) {
					// The sky is subtracted once per included pixel, so the result is net of sky
					// times the number of included pixels.
					retval += getFluxInPixel(r,c)-sky;
				}
			}
		}
		return retval;
	}

}
