/*
 * Models one detected object as a fitted source object blended with a list of other detector
 * objects, and reports flux per pixel from that blend. getFluxInPixel first asks the source
 * object, through a lazily built mask of its points, for its sky-subtracted image value. Only when
 * the pixel lies outside that mask does it fall back to summing the detector objects' own pixel
 * fluxes. The mask, its corner xMin/yMin and the half-light radius are computed once and kept
 * across calls, and makeChart samples both parts along a line at the source's angle to plot a
 * profile.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.extractor.SourceObject;
import gov.velvetro.eag.util.plot.JFreeChartUtil;

import java.awt.Point;
import java.util.ArrayList;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import uk.ac.starlink.table.RowListStarTable;

public class DetectorObjectComposite extends DetectorObject {
    ArrayList<DetectorObject> detectorObjects = null;
    SourceObject sourceObject;
    Point sourceOffset;
    /**
     * Mask over the source object's bounding box, true where a point belongs to the source; null
     * until the first getFluxInSourceObject call fills it together with xMin and yMin.
     */
    boolean[][] included = null;
    int xMin;
    int yMin;
    /**
     * Cached by getHalfLightRadius; null means not yet computed.
     */
    Double halfLightRadius = null;
    
    public DetectorObjectComposite ( double row, double col, ArrayList<DetectorObject> detectorObjects, SourceObject sourceObject, Point sourceOffset) {
        this.row = row;
        this.col = col;
        this.detectorObjects = detectorObjects;
        this.sourceObject = sourceObject;
        
        // A null offset means no shift between composite and source coordinates.
        if(sourceOffset == null)
            this.sourceOffset = new Point(0,0);
        else
            this.sourceOffset=sourceOffset;
        
        // Total photon count is the source object's flux plus each detector object's NPhoton, the
        // same sum calculateHalfLightRadius rebuilds.
        this.nPhoton = sourceObject.getFlux();

        for ( DetectorObject detectorObject : detectorObjects) {
                this.nPhoton += detectorObject.getNPhoton();
        }
    }
    
    @Override
    public void addToTable (RowListStarTable rlst) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void convolveGaussian ( double sigma) {
        throw new UnsupportedOperationException();
    }

    /**
     * Nothing here needs releasing, so this does nothing.
     */
    @Override
    public void gc() {
    }

    @Override
    public double getFlux ( double rowTemp, double colTemp) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public double getFluxInPixel ( int r, int c) {
        double retval = 0;
        
        try {
            // Example: row=10, col=20, offset (2,3), r=15, c=25 gives xPixel=floor(25-2-20)=3 and
            // yPixel=floor(15-3-10)=2.
            int xPixel = (int) Math.floor(c - this.sourceOffset.x - this.col);
            int yPixel = (int) Math.floor(r - this.sourceOffset.y - this.row);
            
            double flux =  getFluxInSourceObject(yPixel, xPixel);
            retval += flux;
        }catch(IllegalArgumentException e) {
            // Reached when the shifted pixel is not in the source mask; detector objects are then
            // summed at the unshifted position, so the two parts are never added for the same
            // pixel.
            for ( DetectorObject detectorObject : detectorObjects ) {
                int xPixel = (int) Math.floor(c - this.col);
                int yPixel = (int) Math.floor(r - this.row);
                retval += detectorObject.getFluxInPixel(yPixel, xPixel );
            }
        }
        
        return retval;
    }

    private double getFluxInSourceObject ( int r, int c) {
        // Bounding box is inclusive: yMin=5 and yMax=7 give 3 rows; each point is stored relative
        // to the box corner.
        if (included == null) {
            yMin = sourceObject.getYMin();
            xMin = sourceObject.getXMin();
            int nrIncluded = sourceObject.getYMax() - yMin + 1;
            int ncIncluded = sourceObject.getXMax() - xMin + 1;

            included = new boolean[nrIncluded][ncIncluded];
            for ( Point point : sourceObject.getPoints()) {
                int x = point.x - xMin;
                int y = point.y - yMin;
                included[y][x] = true;
            }
        }
            
        // Indices outside the box throw ArrayIndexOutOfBoundsException, which is swallowed so an
        // outside pixel and an unmarked pixel both end in the same IllegalArgumentException, the
        // signal callers catch.
        try {  //is point included?
            if (included[r- yMin][c - xMin]) {
                double retval = sourceObject.getPixeledImage().getByRowCol(r, c) - sourceObject.getFitSky();
                return retval;
            }
        }catch ( ArrayIndexOutOfBoundsException e ) {
        }
        
        throw new IllegalArgumentException();
    }
  
    public JFreeChart makeChart ( String title, double radius,  boolean doLogarithmicRange ) {
    	XYSeriesCollection xysc = new XYSeriesCollection();
    	
    	XYSeries xySourceObject = new XYSeries(String.format("flux in source object - %.2f",sourceObject.getFitSky()));
    	xysc.addSeries(xySourceObject);
    	
    	XYSeries xyDetectorObjects[] = new XYSeries[detectorObjects.size()];
    	for ( int i=0; i < detectorObjects.size(); i ++) {
    		xyDetectorObjects[i] = new XYSeries("i=" + i);
        	xysc.addSeries(xyDetectorObjects[i]);
    	}
    	
    	double theta = sourceObject.getTheta();
    	System.out.println("doc makeChart:  theta=" + theta);
    	// An undefined angle falls back to sampling along the column axis.
    	if(Double.isNaN(theta)) 
    		theta=0;
    	
    
    	double ct = Math.cos(Math.toRadians(theta));
    	double st = Math.sin(Math.toRadians(theta));
    	// About ten samples per pixel: radius=1.5 gives nBin=30, delta=0.1 and 31 points from -1.5
    	// to 1.5.
    	int nBin = (int) Math.ceil(radius*2 * 10);
    	double rMin = -radius, rMax=radius, delta = (rMax - rMin) / nBin;
    	for ( int iBin = 0; iBin <= nBin; ++iBin ) {
    		double rad = rMin + iBin * delta;
    		// Steps along the line through (row, col) at angle theta, rows by sine and columns by
    		// cosine.
    		double r = this.row + rad * st;
    		double c = this.col + rad * ct;
    		
    		try {
    			//flux from source object
    			int ir = (int) Math.floor(r);
    			int ic = (int) Math.floor(c);
    			double flux = getFluxInSourceObject(ir,ic); 
    			// Non-positive values are dropped on a logarithmic axis, which cannot show them.
    			if ( !doLogarithmicRange || flux > 0 )
    				xySourceObject.add(rad, flux);
    		}catch(IllegalArgumentException e) {
    			// Points outside the source mask leave a gap in that series.
    			;
    		}
    		
    		for ( int i=0; i < detectorObjects.size(); i ++) {
    			// Detector objects are sampled at the continuous position, not the floored one.
    			double flux = detectorObjects.get(i).getFlux(r,c);
    			if ( !doLogarithmicRange || flux > 0) {
    				xyDetectorObjects[i].add(rad, flux);
    			}
    		}
    	}
    	
        JFreeChart retval = JFreeChartUtil.makeChart(xysc, title + String.format(" chi2=%.2f",sourceObject.getFitChi2()), "radius",
                "flux (electrons/pixel)", null);

        JFreeChartUtil.linesShapesVisible(retval,true,false);
        if ( doLogarithmicRange )
            JFreeChartUtil.setLogarithmicRangeAxis(retval);
        
        return retval;
    }

    public SourceObject getDetectorSourceObject () {
        return sourceObject;
    }

    public ArrayList<DetectorObject> getDetectorObjects () {
        return detectorObjects;
    }
    
    public double getHalfLightRadius () {
        if ( halfLightRadius == null ) {
            calculateHalfLightRadius();
        }
        
        return halfLightRadius;
    }

    private void calculateHalfLightRadius () {
        double flux = sourceObject.getFlux();
        for ( DetectorObject detectorObject : detectorObjects) {
            flux += detectorObject.getNPhoton();
        }
        System.out.println("flux=" + flux);
        // Radius grows in whole pixels from 1 until getApertureFlux with second argument 0 holds
        // at least half the total flux, so the result is the first integer radius reaching half.
        double radius = 1;
        double containedRatio = 0.0;
        
        while ( containedRatio < 0.5 ) {
            containedRatio = this.getApertureFlux( radius, 0) / flux;
            if ( containedRatio < 0.5 )
                radius++;
        }
        halfLightRadius = radius;
    }

}
