package gov.velvetro.eag.sim.extractor;

import flanagan.math.MinimisationFunction;

import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.Profiles;

import java.awt.Point;

/**
 * The minimisation function used by the weighted moment object source extraction.
 * it finds x2', y2', xy' based on the elliptical Gauss window.
 * it estimates the x2e, y2e, and xye for this ellipse.
 * it calculates (x2'-x2e)^2 +(y2'-y2e)^2 + (xy'-xye)^2
 * the parameters to be modified are sTrue, eTrue, and tTrue
 * it finds the parameters to minimize the residuals
 *
 */
public class EllipseMinimisationFunction implements MinimisationFunction{
	
	private static Profiles profiles = new Profiles(); 
	private double xPosition; //x,y,position
	private double yPosition;
	private DetectorObjectProfile dopWindow; //elliptical Gauss window
	private int nPixel; //the number of pixels in the source object
	private double x2we; //the window-weighted moments of the source object
	private double y2we;
	private double xywe;
	private SourceObject sourceObject; //the original labeled object
	
	public EllipseMinimisationFunction(double sigmaWindow, double ellipWindow,
			double thetaWindow, SourceObject sourceObject){
		xPosition = sourceObject.getXWin();
		yPosition = sourceObject.getYWin();
		// Position is passed as (y, x), the same row-then-column order as getFluxByPix(row, col).
		dopWindow = new DetectorObjectProfile(yPosition,xPosition,1.0,"gauss",sigmaWindow,ellipWindow,
				thetaWindow,profiles);
		this.sourceObject = sourceObject;
		
		//find the x2we, y2we, xywe from sourceObject with the dopWindow as a weight
		double sumxx = 0, sumxy = 0, sumyy = 0, sumwv = 0;
		PixeledImage pi = sourceObject.getPixeledImage();
		for(Point point: sourceObject.getList()){
			int row = point.y;
			int col = point.x;
			//get the weight
			double w = dopWindow.getFluxByPix(row,col,1);
			//get the value
			double v = pi.getByRowCol(row, col);
			//get x,y relative to position
			double x = col + 0.5 - xPosition;
			double y = row + 0.5 - yPosition;
			//add to the total
			sumwv += w*v;
			sumxx += w*v*x*x;
			sumxy += w*v*x*y;
			sumyy += w*v*y*y;
		}//for Point point
		
		// A zero weighted flux sum makes these NaN.
		x2we = (sumxx/sumwv);
		y2we = (sumyy/sumwv);
		xywe = (sumxy/sumwv);
		
		nPixel = sourceObject.getNPixels();
	}//EllipseMinimisationFunction
	
	@Override
	public double function(double[] params) {
		double sigmaTrue = params[0];
		double ellipTrue = params[1];
		double thetaTrue = params[2];
		
		//make the dopExpected
		DetectorObjectProfile dopExpected = new DetectorObjectProfile(yPosition,xPosition,1.0,"gauss",sigmaTrue,ellipTrue,
				thetaTrue,profiles);
		
		//find moments for dopExpected using the same weight as the sourceObject
		double aRadius = Math.sqrt((nPixel/Math.PI)/(1+ellipTrue));
		double bRadius = aRadius * (1+ellipTrue);
		
		// Box bounds use the larger semi-axis, and rowMax and colMax are exclusive.
		double boxRadius = Math.max(aRadius, bRadius);
		int rowMin = (int)Math.floor(yPosition - boxRadius);
		int rowMax = (int)Math.floor(yPosition + boxRadius) + 1;
		int colMin = (int)Math.floor(xPosition - boxRadius);
		int colMax = (int)Math.floor(xPosition + boxRadius) + 1;
		
		double sumew = 0;
		double sumxx = 0;
		double sumxy = 0;
		double sumyy = 0;
		
		double a2 = aRadius*aRadius;
		double b2 = bRadius*bRadius;
		for(int row = rowMin; row < rowMax; row++){
			for(int col = colMin; col < colMax; col++){
				// Only pixels inside the trial ellipse contribute, so the expected profile is
				// summed over an area matching the object's size.
				if(sourceObject.isInEllipse(col, row, xPosition, yPosition, a2, b2, thetaTrue)){
					//get the weight from the window
					double w = dopWindow.getFluxByPix(row,col,1);
					//get the value from the expected
					double e = dopExpected.getFluxByPix(row,col,1);
					//get x,y relative to position
					double x = col + 0.5 - xPosition;
					double y = row + 0.5 - yPosition;
					//add to the total
					sumew += w*e;
					sumxx += w*e*x*x;
					sumxy += w*e*x*y;
					sumyy += w*e*y*y;
				}//if
			}//for col
		}//for row
		
		// Normalised the same way as the measured moments so the two sets compare; an empty
		// ellipse gives NaN.
		double x2wee = (sumxx/sumew);
		double y2wee = (sumyy/sumew);
		double xywee = (sumxy/sumew);
		
		return Math.pow((x2wee-x2we),2) + Math.pow((y2wee-y2we),2) + Math.pow((xywee-xywe),2);
	}

}//EllipseMinimisationFunction
