package gov.velvetro.eag.sim.extractor;

import gov.velvetro.eag.shapelets.functions.BasisFunction;
import gov.velvetro.eag.sim.catalog.MorphologyShapelet;
import gov.velvetro.eag.sim.pixel.DetectorObject;
import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.DetectorObjectSurfaceBrightness;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.Profiles;
import gov.velvetro.eag.util.astronomy.ReverseFinder;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.freehep.math.minuit.FCNBase;
import org.freehep.math.minuit.FunctionMinimum;
import org.freehep.math.minuit.MnMigrad;
import org.freehep.math.minuit.MnMinimize;
import org.freehep.math.minuit.MnUserParameters;

/**
  Represents an object extracted from a pixeled image.
 */
public class SourceObject {

    /** The entire Pixeled Image that this object was found in. */
    private PixeledImage pi;
    
    /** The points that are part of the object.  That is, these are all the points
    that compose the object itself. */
    private ArrayList<Point> points;
    
    /**
      Simple x moment (un-weighted sum(x)).
      For some reason, x=sum(x*v)/sum(v).
     */
    private double x=Double.NaN;

    /**
      Simple y moment (un-weighted sum(y)).
      For some reason, y=sum(y*v)/sum(v).
     */
    private double y=Double.NaN;

    /** Simple x2 moment (un-weighted sum(x*x)). */
    private double x2=Double.NaN;

    /** Simple y2 moment (un-weighted sum(y*y)). */
    private double y2=Double.NaN;

    /** Simple xy moment (un-weighted sum(x*y)). */
    private double xy=Double.NaN;

    /** Simple x3 moment (un-weighted sum(x*x*x)). */
    private double x3=Double.NaN;

    /** Simple y3 moment (un-weighted sum(y*y*y)). */
    private double y3=Double.NaN;

    /** Simple xy2 moment (un-weighted sum(x*y*y)). */
    private double xy2=Double.NaN;

    /** Simple x2y moment (un-weighted sum(x*x*y)). */
    private double x2y=Double.NaN;

    /** Simple x4 moment (un-weighted sum(x*x*x*x)). */
    private double x4=Double.NaN;

    /** Simple y4 moment (un-weighted sum(y*y*y*y)). */
    private double y4=Double.NaN;

    /** Simple xy3 moment (un-weighted sum(x*y*y*y)). */
    private double xy3=Double.NaN;

    /** Simple x3y moment (un-weighted sum(x*x*x*y)). */
    private double x3y=Double.NaN;

    /** Simple x2y2 moment (un-weighted sum(x*x*y*y)). */
    private double x2y2=Double.NaN;

    /** Minimum x of object. */
    private int xMin=0;

    /** Minimum y of object. */
    private int yMin=0;

    /** Maximum x of object. */
    private int xMax=0;

    /** Maximum y of object. */
    private int yMax=0;

    /** Windowed x moment (weighted by a Gaussian of the object). */
    private double xWin=Double.NaN;

    /** Windowed y moment (weighted by a Gaussian of the object). */
    private double yWin=Double.NaN;

    /** Windowed x2 moment (weighted by a Gaussian of the object). */
    private double x2Win=Double.NaN;

    /** Windowed y2 moment (weighted by a Gaussian of the object). */
    private double y2Win=Double.NaN;
    
    /** Windowed xy moment (weighted by a Gaussian of the object). */
    private double xyWin=Double.NaN;

    /** Ellipitical x moment (weighted by an ellipse of the object). */
    private double xEllip=Double.NaN;

    /** Ellipical y moment (weighted by an ellipse of the object). */
    private double yEllip=Double.NaN;

    /** Elliptical x2 moment (weighted by an ellipse of the object). */
    private double x2Ellip=Double.NaN;

    /** Elliptical y2 moment (weighted by an ellipse of the object). */
    private double y2Ellip=Double.NaN;

    /** Elliptical xy moment (weighted by an ellipse of the object). */
    private double xyEllip=Double.NaN;    
    
    /** A flag to indicate if the windowed moments have been computed. */
    private boolean windowedCalculated=false;
    
    /** A flag to indicate if the elliptical moments have been computed. */
    private boolean ellipseCalculated=false;
    
    /** A flag to indicate if the 3rd moments have been computed. */
    private boolean thirdCalculated=false;

    /** A flag to indicate if the 4th moments have been computed. */
    private boolean fourthCalculated=false;
    
    /** A flag to indicate if the errors on the moments have been computed. */
    private boolean errorsCalculated=false;

    /** The maximum number of iterations to use when calculating the windowed or 
    elliptical moments. */
    private int MAX_ITERATIONS=5;
    
    /** The true sigmaX of the object, where trueSigmaX^2=x2Win-sigmaW^2. */
    private double sigmaTrueX=Double.NaN;
    
    /** The sum of the pixels (or the estimate of the flux in the object).  The
    sum is calculated directly from the data, it is not the result of fitting. */
    private double objectFlux=Double.NaN;

    /** The true sigmaY of the object, where trueSigmaY^2=y2Win-sigmaW^2. */
    private double sigmaTrueY=Double.NaN;    
        
    /** Estimated errors on the x2 moment. */
    private double errX2 = Double.NaN;
    
    /** Estimated errors on the y2 moment. */
    private double errY2 = Double.NaN;

    /** Estimated errors on the xy moment. */
    private double errXY = Double.NaN;
    
    /** Estimated errors on the A^2 moment. */
    private double errA2 = Double.NaN;
    
    /** Estimated errors on B^2 moment. */
    private double errB2 = Double.NaN;

    /** Estimated errors on the theta angle. */
    private double errTheta = Double.NaN;

    /** The eigenvalues of the shapelet decomposition of this object. */
    private double[][] eigenvalues;
    
    // adaptive aperture
    
    /** A flag to show that the adaptive aperture photometry moments 
    have been calculated for this object. */
    private boolean rrgCalculated=false;
    
    /** The radius of the adaptive aperture. */
    private double rrgRadius=Double.NaN;
    
    /** The x position of the adaptive aperture. */
    private double rrgX=Double.NaN;
    
    /** The y position of the adaptive aperture. */
    private double rrgY=Double.NaN;
    
    /** The x2 moment from the adaptive aperture. */
    private double rrgX2=Double.NaN;
    
    /** The y2 moment from the adaptive aperture. */
    private double rrgY2=Double.NaN;

    /** The xy moment from the adaptive aperture. */
    private double rrgXY=Double.NaN;
    
    /**
     * Fourth-order moments about the adaptive-aperture centre, normalized by the Gaussian-weighted
     * flux.
     */
    private double rrgXXXX=Double.NaN;
    private double rrgXXXY=Double.NaN;
    private double rrgXXYY=Double.NaN;
    private double rrgXYYY=Double.NaN;
    private double rrgYYYY=Double.NaN;

    
    /**
     * One-sigma errors on the adaptive-aperture position and second moments.
     */
    private double rrgXErr=Double.NaN;
    private double rrgYErr=Double.NaN;
    private double rrgX2Err=Double.NaN;
    private double rrgY2Err=Double.NaN;
    private double rrgXYErr=Double.NaN;
        
    /**
     * Covariances between pairs of adaptive-aperture second moments.
     */
    private double rrgX2Y2Cov=Double.NaN;
    private double rrgX2XYCov=Double.NaN;
    private double rrgXYY2Cov=Double.NaN;
    
    /**
     * rrgMult scales sqrt(A*B) to give the aperture radius. Pixels farther than rrgCutOff radii
     * from the centre are ignored.
     */
    private double rrgMult=1.0;
    private double rrgCutOff=2.5;
    
    /**
     * One Profiles instance is shared by every object and passed to each profile built by
     * fitProfiles.
     */
    private static final Profiles profiles = new Profiles();
    
    /**
     * Per-pixel sky level from the last profile fit. It stays 0 until fitProfiles sets it.
     */
    private double fitSky=0.0;
    private double fitChi2=Double.NaN;
    
    // ------------------------------------
     /**
       Constructor from an existing PixeldImage.
     */
    public SourceObject(PixeledImage pi, ArrayList<Point> points) {
        this.pi = pi;
        this.setPoints(points);
        calculateSimpleSums();
    }
    
    private void setPoints(ArrayList<Point> points) {
        // The list is stored as given, so later changes by the caller change this object's points.
        this.points = points;
    }

    /**
      Constructor from an existing PixeldImage.  In this instance
      I assume that all pixels are included.
     */
    public SourceObject(PixeledImage pi) {
        this.setPoints(new ArrayList<Point>());
        // Every pixel from the minimum up to, but not including, the maximum row and column
        // becomes a point.
        for (int row=pi.getRowMin(); row<pi.getRowMax(); row++) {
            for (int col=pi.getColumnMin(); col<pi.getColumnMax(); col++) {
                this.getPoints().add(new Point(col,row));
            }
        }
        this.pi = pi;
        calculateSimpleSums();
    }
    
    /**
      Constructor from PixeledImage with a segmentation mask (image).
      All of the pixels labeled with the same iSegment become one object.
      This is what I get when I run segmentation.
     */
    public SourceObject(PixeledImage pi, PixeledImage segment, int iSegment) {
        // The image is copied, so later changes to the caller's image do not reach this object.
        this.pi = new PixeledImage(pi);

        // find all of the points using the mask
        this.setPoints( new ArrayList<Point>() );
        for (int row=pi.getRow0(); row<pi.getRowMax(); row++) {
            for (int col=pi.getCol0(); col<pi.getColumnMax(); col++) {
                double maskValue = segment.getByRowCol(row,col);
                // Exact equality: only pixels whose mask value equals iSegment join the object.
                if (maskValue==iSegment) {
                    this.getPoints().add(new Point(col,row));
                }
            }
        }
        calculateSimpleSums();
    }

    /**
      Constructor from PixeledImage with a mask (image).
      All of the pixels above a threshold are gathered together.
     */
    public SourceObject(PixeledImage pi, PixeledImage mask, double threshold) {
        this.pi = new PixeledImage(pi);

        // find all of the points using the mask
        this.setPoints( new ArrayList<Point>() );
        for (int row=pi.getRow0(); row<pi.getRowMax(); row++) {
            for (int col=pi.getCol0(); col<pi.getColumnMax(); col++) {
                double maskValue = mask.getByRowCol(row,col);
                // Strictly above the threshold: pixels equal to it are left out.
                if (maskValue> threshold) {
                    this.getPoints().add(new Point(col,row));
                }
            }
        }
        calculateSimpleSums();
    }

    /**
      Constructor from a PixeledImage with a center and a radius.
      All of the pixels whose centers lie within the radius are
      gathered together.
     */
    public SourceObject(PixeledImage pi, double row0, double col0, double radius) {
        double r2 = Math.pow(radius,2.0);
        this.setPoints( new ArrayList<Point>() );
        for (int row=pi.getRow0(); row<pi.getRowMax(); row++) {
            // Distances are measured from pixel centres at +0.5. Rows entirely outside the radius
            // are skipped before the columns are scanned.
            double dr2 = Math.pow(row + 0.5 - row0,2.0);
            if (dr2 <= r2) {
                for (int col=pi.getCol0(); col<pi.getColumnMax(); col++) {
                    double dc2 = Math.pow(col+0.5-col0,2.0);
                    // Strictly inside the radius: pixels whose centre lies exactly on the circle
                    // are left out.
                    if (dr2+dc2 < r2) {
                        this.getPoints().add(new Point(col,row));
                    }
                }
            }
        }
        this.pi = pi;
        calculateSimpleSums();
    }
    // --------------------------------
    // Getting accessors
    // --------------------------------
    public double getX() { return x; }
    public double getY() { return y; }
    public double getX2() { return x2; }
    public double getY2() { return y2; }
    public double getXY() { return xy; }

    public int getXMin() { return xMin; }
    public int getXMax() { return xMax; }
    public int getYMin() { return yMin; }
    public int getYMax() { return yMax; }
    
    
    public double getX3() { 
        if (!thirdCalculated) calculateThirdMoment();
        return x3; 
    }
    public double getXY2() { 
        if (!thirdCalculated) calculateThirdMoment();
        return xy2; 
    }
    public double getX2Y() { 
        if (!thirdCalculated) calculateThirdMoment();
        return x2y; 
    }
    public double getY3() { 
        if (!thirdCalculated) calculateThirdMoment();
        return y3; 
    }

    public double getX4() { 
        if (!fourthCalculated) calculateFourthMoment();
        return x4; 
    }
    public double getXY3() { 
        if (!fourthCalculated) calculateFourthMoment();
        return xy3; 
    }
    public double getX3Y() { 
        if (!fourthCalculated) calculateFourthMoment();
        return x3y; 
    }

    public double getX2Y2() { 
        if (!fourthCalculated) calculateFourthMoment();
        return x2y2; 
    }
    public double getY4() { 
        if (!fourthCalculated) calculateFourthMoment();
        return y4; 
    }

    public int getNPixels() {
        return this.getPoints().size();
    }

    public double getXWin() { 
        if (!windowedCalculated) calculateWindowedSums(); 
        return xWin; 
    }
    public double getYWin() { 
        if (!windowedCalculated) calculateWindowedSums(); 
        return yWin; 
    }
    public double getX2Win() { 
        if (!windowedCalculated) calculateWindowedSums(); 
        return x2Win; 
    }
    public double getY2Win() { 
        if (!windowedCalculated) calculateWindowedSums(); 
        return y2Win; 
    }
    public double getXYWin() { 
        if (!windowedCalculated) calculateWindowedSums(); 
        return xyWin; 
    }

    public double getA() { return calculateA(x2,y2,xy); }
    public double getB() { return calculateB(x2,y2,xy); }
    public double getE1() { return calculateE1(x2,y2); }
    public double getE2() { return calculateE2(x2,y2,xy); }
    public double getTheta() { return calculateTheta(x2,y2,xy); }

    public double getAWin() { 
        if (!windowedCalculated) calculateWindowedSums(); 
        return calculateA(x2Win,y2Win,xyWin); 
    }
    public double getBWin() { 
        if (!windowedCalculated) calculateWindowedSums(); 
        return calculateB(x2Win,y2Win,xyWin); 
    }
    public double getThetaWin() { 
        if (!windowedCalculated) calculateWindowedSums(); 
        return calculateTheta(x2Win,y2Win,xyWin); 
    }
    public double getE1Win() { 
        if (!windowedCalculated) calculateWindowedSums(); 
        return calculateE1(x2Win,y2Win); 
    }
    public double getE2Win() { 
        if (!windowedCalculated) calculateWindowedSums(); 
        return calculateE2(x2Win,y2Win,xyWin); 
    }

    public double getXEllip() { 
        if (!this.ellipseCalculated) this.calculateEllipticalSums(); 
        return xEllip; 
    }
    public double getYEllip() { 
        if (!this.ellipseCalculated) this.calculateEllipticalSums(); 
        return yEllip; 
    }
    public double getX2Ellip() { 
        if (!this.ellipseCalculated) this.calculateEllipticalSums(); 
        return x2Ellip; 
    }
    public double getY2Ellip() { 
        if (!this.ellipseCalculated) this.calculateEllipticalSums(); 
        return y2Ellip; 
    }
    public double getXYEllip() { 
        if (!this.ellipseCalculated) this.calculateEllipticalSums(); 
        return xyEllip; 
    }
    public double getAEllip() { 
        if (!this.ellipseCalculated) this.calculateEllipticalSums(); 
        return calculateA(x2Ellip,y2Ellip,xyEllip); 
    }
    public double getBEllip() { 
        if (!this.ellipseCalculated) this.calculateEllipticalSums(); 
        return calculateB(x2Ellip,y2Ellip,xyEllip); 
    }
    public double getThetaEllip() { 
        if (!this.ellipseCalculated) this.calculateEllipticalSums(); 
        return calculateTheta(x2Ellip,y2Ellip,xyEllip); 
    }
    public double getE1Ellip() { 
        if (!this.ellipseCalculated) this.calculateEllipticalSums(); 
        return calculateE1(x2Ellip, y2Ellip); 
    }
    public double getE2Ellip() { 
        if (!this.ellipseCalculated) this.calculateEllipticalSums(); 
        return calculateE2(x2Ellip,y2Ellip,xyEllip); 
    }
    
    public double getTrueSigmaX() {
        if (!windowedCalculated) calculateWindowedSums();
        return sigmaTrueX;
    }
    
    public double getTrueSigmaY() {
        if (!windowedCalculated) calculateWindowedSums();
        return sigmaTrueY;
    }
    
    /** Get the errors on the x2 moment. */
    public double getErrX2() {
        if (!errorsCalculated) calculateErrors(1.0);
        return errX2;
    }

    /** Get the errors on the y2 moment. */
    public double getErrY2() {
        if (!errorsCalculated) calculateErrors(1.0);
        return errY2;
    }

    /** Get the errors on the xy moment. */
    public double getErrXY() {
        if (!errorsCalculated) calculateErrors(1.0);
        return errXY;
    }
    
    /** Get the errors on the A^2 moment. */
    public double getErrA2() {
        if (!errorsCalculated) calculateErrors(1.0);
        return errA2;
    }

    /** Get the errors on the B^2 moment. */
    public double getErrB2() {
        if (!errorsCalculated) calculateErrors(1.0);
        return errB2;
    }
    
    /** Get the errors on the theta angle. */
    public double getErrTheta() {
        if (!errorsCalculated) calculateErrors(1.0);
        return errTheta;
    }
       
    
    //--------------------------------
    // Calculation of the moments
    //--------------------------------
    private void calculateSimpleSums() {
        
        // find the min and max col and row of the object
        xMin = pi.getColumnMax();
        yMin = pi.getRowMax();
        xMax = pi.getColumnMin();
        yMax = pi.getRowMin();
        for (Point pixel : this.getPoints()) {
            xMin = Math.min(xMin,pixel.x);
            xMax = Math.max(xMax,pixel.x);
            yMin = Math.min(yMin,pixel.y);
            yMax = Math.max(yMax,pixel.y);
        }

        // calculate the moments using the xMin, yMin as the origin
        double vSum = 0.0;
        double xVSum = 0.0;
        double yVSum = 0.0;
        double xxVSum = 0.0;
        double xyVSum = 0.0;
        double yyVSum = 0.0;

        for (Point pixel : this.getPoints()) {
            double pointX = pixel.getX();
            double pointY = pixel.getY();
            double v = pi.getByRowCol(pointY,pointX);

            // calculate moment with respect to xMin, yMin (not a true 2nd moment... it's just smaller.)
            double dx = (pointX-xMin);
            double dy = (pointY-yMin);

            vSum += v;
            xVSum += pointX * v;
            yVSum += pointY * v;
            xxVSum += dx * dx * v;
            xyVSum += dx * dy * v;
            yyVSum += dy * dy * v;
        }

        // An empty point list or a zero total value gives vSum=0, so x, y and all second moments
        // become NaN or infinite.
        objectFlux = vSum;
        // Adding 0.5 puts the centroid in pixel-edge coordinates, where pixel n spans n to n+1.
        // For example, two equal pixels at columns 3 and 4 give x=4.0.
        x = 0.5 + xVSum / vSum;
        y = 0.5 + yVSum / vSum;
        // Sums are taken relative to xMin to keep them small, then shifted to the centroid by
        // subtracting the square of the mean offset, since x-xMin-0.5 is the weighted mean of dx.
        // For example, equal pixels at columns 3 and 4 give 0.5-0.25=0.25.
        x2 = xxVSum / vSum - Math.pow(x-xMin-0.5,2.0);
        y2 = yyVSum / vSum - Math.pow(y-yMin-0.5,2.0);
        xy = xyVSum / vSum - (x-xMin-0.5)*(y-yMin-0.5);
    }
    
    /**
     * Calculates the third moments (x3, y3, x2y, and xy2) using
     * the centroid of the object as the origin.
     * The simple moments x and y must already be calculated.
     */

    private void calculateThirdMoment() {
        double x3VSum = 0.0;
        double y3VSum = 0.0;
        double xy2VSum = 0.0;
        double x2yVSum = 0.0;
        double vSum = 0.0;

        for (Point pixel : this.getPoints()) {
            double pointX = pixel.getX();
            double pointY = pixel.getY();
            double v = pi.getByRowCol(pointY,pointX);

            // When calculating the third moments, subtract of the centroid.
            double dx = (pointX-x+0.5);
            double dy = (pointY-y+0.5);

            vSum += v;
            x3VSum += dx * dx * dx * v;
            xy2VSum += dx * dy * dy * v;
            x2yVSum += dx * dx * dy * v;
            y3VSum += dy * dy * dy * v;
        }

        x3 = x3VSum / vSum;
        y3 = y3VSum / vSum;
        xy2 = xy2VSum / vSum;
        x2y = x2yVSum / vSum;
        
        thirdCalculated = true;
    }

    /**
    * Calculates the fourth moments (x4, y4, x3y, xy3, and x2y2) using
    * the center of the object centroid as the moment;
    */
    
    private void calculateFourthMoment() {
        double x4VSum = 0.0;
        double y4VSum = 0.0;
        double xy3VSum = 0.0;
        double x3yVSum = 0.0;
        double x2y2VSum = 0.0;
        double vSum = 0.0;

        for (Point pixel : this.getPoints()) {
            double pointX = pixel.getX();
            double pointY = pixel.getY();
            double v = pi.getByRowCol(pointY,pointX);

            // When calculating the fourth moments, subtract of the centroid.
            double dx = (pointX-x+0.5);
            double dy = (pointY-y+0.5);

            vSum += v;
            x4VSum += dx * dx * dx * dx * v;
            xy3VSum += dx * dy * dy * dy * v;
            x3yVSum += dx * dx * dx * dy * v;
            x2y2VSum += dx * dx * dy * dy * v;
            y4VSum += dy * dy * dy * dy * v;
        }

        x4 = x4VSum / vSum;
        y4 = y4VSum / vSum;
        xy3 = xy3VSum / vSum;
        x3y = x3yVSum / vSum;
        x2y2 = x2y2VSum / vSum;
        
        fourthCalculated = true;
    }

    /**
      Calculates A (semi-major axis) from the second moments.
     */
    public static double calculateA(double x2, double y2, double xy) {
        // These are the square roots of the larger and smaller eigenvalues of the second-moment
        // matrix. For example, x2=4, y2=1 and xy=0 give A=2, B=1 and theta=0.
        double retval = Math.sqrt( (x2+y2)/2 +
            Math.sqrt( Math.pow( (x2-y2)/2, 2 ) +
            Math.pow(xy,2) ) );
        return retval;
    }

    /**
      Calculates B (semi-minor axis) from the second moments.
     */
    public static double calculateB(double x2, double y2, double xy) {
        // When rounding makes the inner term exceed (x2+y2)/2, the square root is of a negative
        // number and B is NaN.
        double retval = Math.sqrt( (x2+y2)/2 -
            Math.sqrt( Math.pow( (x2-y2)/2, 2 ) +
            Math.pow(xy,2) ) );
        return retval;
    }

    /**
      Calculates theta (the angle in degrees that A makes with horizontal) 
      from the second moments.
     */
    public static double calculateTheta(double x2, double y2, double xy) {
        // The result is in degrees, in [-90, 90].
        double retval = 0.5 * Math.atan2( 2.0*xy, x2-y2 ) *
                                    180.0 / Math.PI;
        return retval;
    }

    /**
      Calculates e1 from the second moments.
     */
    public static double calculateE1(double x2, double y2) {
        // x2+y2 of zero gives NaN or an infinite value here and in calculateE2.
        double retval = (x2-y2)/(x2+y2);
        return retval;
    }

    /**
      Calculates e2 from the second moments.
     */
    public static double calculateE2(double x2, double y2, double xy) {
        double retval = 2*xy/(x2+y2);
        return retval;
    }
    
    /**
     * Calculates the windowed second moments iteratively, using the default
     * number of iterations.
     */
    public void calculateWindowedSums() {
        calculateWindowedSums(MAX_ITERATIONS);
    }

    /**
     * Calculates the windowed second moments iteratively.
     * @param nIterationsMax the number of iterations to perform when
     * converging on the windowed second moments.
     */
    public void calculateWindowedSums(int nIterationsMax) {

        // The flag is set first, so getters never recompute. Calling this method directly with
        // another iteration count overwrites the cached windowed values.
        windowedCalculated = true;

        // begin by guessing the windowed sums are the same as the second moments
        xWin = x;
        yWin = y;
        x2Win = x2;
        y2Win = y2;

        // This is the radius of a disk with the object's pixel count as its area. For example, 314
        // pixels give a radius of about 10.
        double radius = Math.sqrt( this.getPoints().size()/Math.PI ); // radius (in pixels) of a disk with the object's area
        
        /* calculate the sigmaW according to the empirical relations: */        
        double sigmaWindowMeasured = Math.sqrt( (x2Win+y2Win)/2.0 );
        
        SigmaExpected seFunction = new SigmaExpected(radius);
        ReverseFinder reverseFinderSe = new ReverseFinder(seFunction);
        // ReverseFinder.getX is given the measured sigma from the simple moments and returns the
        // window sigma used on the first pass.
        double sigmaWindow = reverseFinderSe.getX(sigmaWindowMeasured);
        
        for (int iIteration = 0; iIteration < nIterationsMax; iIteration++){

            double sigmaWindow2 = Math.pow(sigmaWindow,2.0);
            double[] windowed = calculateWindowed(this.getPoints(),pi,xWin,yWin,sigmaWindow2);

            xWin = windowed[0];
            yWin = windowed[1];
            x2Win = windowed[2];
            xyWin = windowed[3];
            y2Win = windowed[4];

            // find the next expected sigma
            double sigmaMeasured2 = (x2Win+y2Win)/2.0;
            
            double sigmaMeasured = Math.sqrt(sigmaMeasured2);

            SigmaWindowedExpected function = new SigmaWindowedExpected(radius,sigmaWindow);
            ReverseFinder reverseFinder = new ReverseFinder(function);
            // Each pass picks the next window sigma from the windowed sigma just measured and the
            // window that produced it.
            sigmaWindow = reverseFinder.getX(sigmaMeasured);
        }

        // in cases where the windowed moments blow up (that is, this object
        // has no pixels that survive the weighting)... just use the simple
        // moments as the windowed moments.
        if (Double.isNaN(xWin)) {
            xWin=x;
            x2Win=x2;
            xyWin=xy;
        }
        if (Double.isNaN(yWin)) {
            yWin=y;
            y2Win=y2;
            xyWin=xy;
        }
    }

    /**
      Calculates the windowed x, y, x2, xy, and y2.
      
      @param pixels list of the pixels that are part of this object
      @param pixeledImage the pixeled image the object is drawn from
      @param xCenter x moment of the pixels
      @param yCenter y moment of the pixels
      @param sigmaWindow2 the square of the sigma of the Gaussian window
      @return a double array containing these 5 values in order
      x, y, x2, xy, and y2
     */
    public static double[] calculateWindowed(ArrayList<Point> pixels,PixeledImage pixeledImage,
                    double xCenter,double yCenter,double sigmaWindow2) {

        double sum = 0.0;
        double sumX = 0.0;
        double sumY = 0.0;
        double sumXX = 0.0;
        double sumXY = 0.0;
        double sumYY = 0.0;

        for (Point pixel : pixels) {
            double value = pixeledImage.getByRowCol(pixel.y,pixel.x);
            double deltaX = (pixel.x + 0.5 - xCenter);
            double deltaY = (pixel.y + 0.5 - yCenter);
            double r2 = Math.pow(deltaX,2.0) + Math.pow(deltaY,2.0);
            // Gaussian weight. At r equal to sigma it is exp(-0.5), about 0.607.
            double weight = Math.exp( -r2 / 2.0 / sigmaWindow2 );
            sum += value * weight;
            sumX += deltaX * value * weight;
            sumY += deltaY * value * weight;
            sumXX += deltaX * deltaX * value * weight;
            sumXY += deltaX * deltaY * value * weight;
            sumYY += deltaY * deltaY * value * weight;
        }

        double[] retval = new double[5];
        // The returned x and y are absolute, as xCenter plus the mean offset. x2, xy and y2 are
        // about xCenter, not about the new centroid.
        retval[0] = xCenter + sumX/sum;
        retval[1] = yCenter + sumY/sum;
        retval[2] = sumXX/sum;
        retval[3] = sumXY/sum;
        retval[4] = sumYY/sum;
        return retval;
    }
    
    /**
    * Calculate the ellipitical moments for the object that match the
    * current shape of the object using iterations.
    */
    public void calculateEllipticalSums() {
        calculateEllipticalSums(MAX_ITERATIONS);
    }

    /**
      Calculates the ellipitcal moments for the object that best
      match the current shape of the object.  A pixeledImage of
      the ellipse that matches is constructed, then the pixels
      (and flux) in the object that is being described is multiplied
      by the ellipse.  This new idealized image is then used to 
      calculate moments.  A moment minimizer is used to select 
      the best moments for the ellipse.
      
      <pre>
      -- yes ... this is quite slow.  
      -- perhaps sub sampling could be used.
      </pre>
      
     */
    public void calculateEllipticalSums(int iterations) {

        ellipseCalculated = true;

        // start with the simple moments
        xEllip = x;
        yEllip = y;
        x2Ellip = x2;
        y2Ellip = y2;
        xyEllip = xy;

        for (int i=0; i<iterations; i++) { 

            // calculate the best expected A,B,Theta
            double a = calculateA(x2Ellip,y2Ellip,xyEllip);
            double b = calculateB(x2Ellip,y2Ellip,xyEllip);
            double theta = calculateTheta(x2Ellip,y2Ellip,xyEllip);

            double ellip = 1 - b/a;

            // construct an ellipse that has this flux and the same
            // xEllip,yEllip moments as the object.
            DetectorObjectProfile dop = new DetectorObjectProfile(
                    yEllip, xEllip, 1.0, "gauss", a, ellip, theta, new Profiles());
    
            // creat the ellipse image
            PixeledImage temp = dop.makePixeledImage(pi.getRowCount());

            // patch up the image of the ellipse so that it matches
            // the current object (mask out the other objects)
            for (Point pixel : this.getPoints()) {
                double value = pi.getByRowCol(pixel.y,pixel.x) * temp.getByRowCol(pixel.y,pixel.x);
                temp.setByRowCol(pixel.y,pixel.x,value);
            }
            
            SourceObject so =  new SourceObject(temp);
            double x2M = so.getX2();
            double y2M = so.getY2();
            double xyM = so.getXY();
            
            // The minimizer's starting point for the next pass is the result of this one.
            EllipseMinuit emf = new EllipseMinuit(yEllip,xEllip,ellip,a,theta,x2M,y2M,xyM);
            MnUserParameters myParameters = new MnUserParameters();

            // Minuit returns values by index in the order they are added, so x2, y2 and xy must
            // stay at 0, 1 and 2 to match the reads below.
            myParameters.add("x2", x2Ellip, 0.1);
            myParameters.add("y2", y2Ellip, 0.1);
            myParameters.add("xy", xyEllip, 0.1);

            MnMinimize migrad = new MnMinimize(emf, myParameters);
            migrad.minimize();
            
            // move the next iteration over to the best result
            x2Ellip = migrad.value(0);
            y2Ellip = migrad.value(1);
            xyEllip = migrad.value(2);
            
        }
    }
    
    @Override
    public String toString() {
        String line = "SourceObject:";
        line += "  x=" + x;
        line += " y=" + y;
        line += " x2=" + x2;
        line += " y2=" + y2;
        line += " xy=" + xy;
        line += " xWin=" + xWin;
        line += " yWin=" + yWin;
        line += " x2Win=" + x2Win;
        line += " y2Win=" + y2Win;
        return line;
    }
    
    /**
     * Returns the stored point list itself, the same as getPoints.
     */
    public ArrayList<Point> getList() {
        return this.getPoints();
    }
    
    /**Determines if point lies inside ellipse description.
     * Center of ellipse is  (centerX,centerY) and check point is (xIn,yIn)
     * 
     * @param xIn check point x value
     * @param yIn check point y value  
     * 
     * @param centerX x-value of center
     * @param centerY y-value of center
     * 
     * @return true if the point lies inside the ellipse
     */
    public boolean isInEllipse(double xIn,double yIn, double centerX,double centerY, double a2,double b2,double thetaIn ){
        
        // At the centre r is zero and acos gives NaN, so the centre is accepted by the explicit
        // equality test below.
        double r = Math.sqrt( Math.pow(xIn-centerX,2.0) + Math.pow(yIn-centerY,2.0));
        double phi = Math.acos( (xIn-centerX)/r);
        // acos gives only 0 to pi, so points below the centre are mapped to the lower half-plane.
        if (yIn < centerY) phi = 2 * Math.PI - phi;
        
        // Rotating by thetaIn, given in degrees, aligns the point with the ellipse axes. a2 and b2
        // are the squared semi-axes.
        double pointX = r*Math.cos(phi-thetaIn*Math.PI/180.);
        double pointY = r*Math.sin(phi-thetaIn*Math.PI/180.);
        
        double limit = pointX*pointX/a2 + pointY*pointY/b2;
        if( limit <=1.0 || yIn==centerY && xIn==centerX ) return true;
        return false;
    }

    public PixeledImage getPixeledImage() {
        return pi;
    }
    
    /**
     * Gets the flux of the source object based on the actual pixel
     * values (sum of the pixels within the object ... may include sky or
     * neighbors).
     * @return the flux in this object as the sum of the pixels
     */
    public double getFlux() {
        return objectFlux;
    }
    
    /**
      Helper method to get a list of all of the pixels that
      are within a certain radius of a specified point.  This
      provides the calling method with a list of the points
      that compose an aperture at this point with this radius.
      
      @param row the y center of the aperture
      @param col the x center of the aperture
      @param radius the radius of the aperture to gather
        points for
     */
    public static ArrayList<Point> getAperture(double row, double col, 
            double radius) {
        ArrayList<Point> res = new ArrayList<Point>();
        // The centre is truncated to integer pixel indices, and distances are measured between
        // integer points. For example, row=5.7, col=3.2 and radius=2 give a centre of (3,5) and
        // columns 1 to 5.
        Point center = new Point((int)col,(int)row);
        int xmin = (int) (col-radius+0.5);
        // Lower bounds are clamped at 0, and upper bounds are not clamped.
        if (xmin<0) {
            xmin = 0;
        }
        int xmax = (int) (col+radius+0.5);
        int ymin = (int) (row-radius+0.5);
        if (ymin<0) {
            ymin = 0;
        }
        int ymax = (int) (row+radius+0.5);
        for (int x=xmin; x<=xmax; x++) {
            for (int y=ymin; y<=ymax; y++) {
                Point np = new Point(x,y);
                if (center.distance(np) <= radius) {
                    res.add(np);
                }
            }
        }
        return res;
    }
    
    /**
      Return a point containing the b/a ratio and theta (in degrees)
      from the e1 and e2 values.
      
      @param e1 the e1 ellipticity to convert
      @param e2 the e2 ellipticity to convert
     */
    public static Point2D.Double abThetaFromE1E2(double e1, double e2) {
        // |e| above 1 has no b/a ratio and throws an Error.
        if (Math.sqrt(e1*e1+e2*e2) > 1) {
            throw new Error("can not convert:  e1="+e1+" e2="+e2);
        }
        double theta,abRatio;

        if (e1==0) {
            int temp = 0;
            if (e2 > 0) temp = 1;
            else if (e2 < 0) temp = -1;
            theta = temp*45.0;
            // For example, e1=0.6 and e2=0 give sqrt(0.4/1.6)=0.5 and theta=0.
            abRatio = Math.sqrt( (1-Math.abs(e2))/(1+Math.abs(e2)));
        } else if (e2==0) {
            if (e1 < 0) {
                theta = 90;
            } else {
                theta = 0;
            }
            abRatio = Math.sqrt( (1-Math.abs(e1))/(1+Math.abs(e1)));
        } else {
            theta = 0.5 * Math.atan2(e2,e1);
            // Dividing by cos(2theta) recovers |e|. The result is then converted from radians to
            // degrees.
            double temp = e1/Math.cos(2*theta);
            if (temp > 1) {
                throw new Error("can not convert:  e1="+e1+" e2="+e2);
            }
            abRatio = Math.sqrt( (1-temp) / (1+temp) );
            theta = theta * 57.29577951308232;
        }

        Point2D.Double retval = new Point2D.Double(abRatio,theta);
        return retval;
    }

    /**
     * calculate the e1,e2 complex ellipticity from the b/a ratio and theta.
     * theta, measured in degrees between [-90,90], is the position angle
     * between the x-axis and the semi-major axis rotating out from the x-axis
     * towards the y-axis.
     * @param abRatio the ratio of the semi-minor to the semi-major axis
     * @param theta the position angle in degrees
     * @return a point containing e1 and e2
     */
    public static Point2D.Double e1e2FromabTheta(double abRatio,double theta) {
        double abRatio2 = Math.pow(abRatio,2.0);
        double temp = (1-abRatio2) / (1+abRatio2);
        // theta*PI/90 is two theta in radians. For example, abRatio=0.5 and theta=0 give
        // (1-0.25)/1.25=0.6, so e1=0.6, which is the inverse of abThetaFromE1E2.
        double twoTheta = theta*Math.PI / 90.0;
        double e1 = temp * Math.cos(twoTheta);
        double e2 = temp * Math.sin(twoTheta);
        Point2D.Double retval = new Point2D.Double(e1,e2);
        return retval;
    }
    
    /**
     * Determine the moments from A,B,Theta. 
     * <tt>theta</tt> represents the angle in degrees between the x-axis
     * and the semi-major axis position angle rotating out of the x-axis and 
     * into the y-axis.  a is the semi-major axis and b is the semi-minor axis.
     * @param a semi-major axis
     * @param b semi-minor axis
     * @param theta position angle between x-axis and semi-major axis
     * @return a 3-vector containing x2,y2, and xy
     */
    public static double[] momentsFromABTheta(double a, double b, double theta) {
        // Angles outside [-90, 90] throw an Error.
        if (Math.abs(theta)>90.0) {
            throw new Error("theta needs to be in [-90,90] but theta="+theta);
        }
        double tan2Theta = Math.tan(2*theta*Math.PI/180.0);
        double temp1 = 1.0/tan2Theta/tan2Theta;
        double xy = 0.5*(a*a-b*b) / Math.sqrt(1+temp1);
        double x2, y2;
        // At theta=0, tan is zero and temp1 is infinite, so the axis-aligned case is handled
        // directly. For example, a=2, b=1 and theta=45 give x2 and y2 of about 2.5 and xy=1.5, and
        // calculateA of these returns 2.
        if (temp1 > Double.MAX_VALUE) {
            xy = 0;
            x2 = a*a;
            y2 = b*b;
        } else {
            // The square root makes xy non-negative, so the sign comes from theta.
            if (theta < 0) {
                xy = xy * -1.0;
            }
            x2 = 0.5*(a*a+b*b) + xy/tan2Theta;
            y2 = 0.5*(a*a+b*b) - xy/tan2Theta;
        }
        double retval[] = {x2,y2,xy};
        return retval;
    }

    /**
     * Calculates the estimated errors on the second moments x2, y2 and xy,
     * and from these the errors on A^2, B^2 and theta.
     * 
     * @param noise the noise per pixel
     */
    public void calculateErrors(double noise) {
        // Getters call this with noise 1.0 only when no errors are cached yet. A direct call with
        // another noise replaces the cached values.
        errorsCalculated = true;
        
        double gain = 1.0;
        
        double vSum = 0.0;
        double sigXSum = 0.0;
        double sigYSum = 0.0;
        double sigXYSum = 0.0;
                
        for (Point pixel : this.getPoints()) {
            double pointX = pixel.getX();
            double pointY = pixel.getY();
            
            double dx = (pointX-x+0.5);
            double dy = (pointY-y+0.5);
            
            double v = pi.getByRowCol(pointY,pointX);
            // The variance of each pixel is noise squared plus value/gain, with gain fixed at 1.
            double sigma2 = Math.pow(noise,2.0) + v/gain; 

            vSum += v;
            sigXSum += sigma2*dx*dx;
            sigYSum += sigma2*dy*dy;
            sigXYSum += sigma2*dx*dy;            
        }
        
        errX2 = sigXSum/Math.pow(vSum,2.0);
        errY2 = sigYSum/Math.pow(vSum,2.0);
        errXY = sigXYSum/Math.pow(vSum,2.0);
        
        //TODO: factor errA2, errB2 and errTheta
        errA2 =  (errX2+errY2)/2 + Math.sqrt( Math.pow((errX2-errY2)/2,2) + Math.pow(errXY,2) );
        errB2 =  (errX2+errY2)/2 - Math.sqrt( Math.pow((errX2-errY2)/2,2) + Math.pow(errXY,2) );
        errTheta = 0.5 * Math.atan2( 2 * errXY, errX2-errY2 );        
    }
    
    
    public double getSigX2() {
    	// objectFlux is treated as a photon count. For example, a flux of 100 gives x2 times
    	// sqrt(0.02*0.99), about 0.141.
    	double val = getX2()*Math.sqrt((2/objectFlux*(1-1/objectFlux)));
    	return val;
    }
    public double getSigY2() {
    	double val = getY2 ()*Math.sqrt((2/objectFlux*(1-1/objectFlux)));
    	return val;
    }

    public double getEllipticity(){
        // 1-B/A, so 0 is round, and a degenerate B of NaN gives NaN.
        return (1-getB()/getA());
    }
    public double getEllipticityWin(){
        return (1-getBWin()/getAWin());
    }
    
    public double getWhisker(){
        // ((x2-y2)^2+4xy^2)^(1/4) equals sqrt(A^2-B^2) in terms of calculateA and calculateB.
        return Math.pow((Math.pow((getX2()-getY2()),2) + 4*Math.pow(getXY(),2)),.25);
    }
    
    public DetectorObjectSurfaceBrightness getDosb(double rowCenter,double colCenter,double scale,int nMax) {
        // Only entries with n1+n2<=nMax are filled. Every pixel in the bounding box is summed,
        // including pixels that are not in the point list.
        double[][] retval = new double[nMax+1][nMax+1];
        
        double [][] rowPrecalc = new double[nMax+1][yMax-yMin+1];
        double [][] colPrecalc = new double [nMax+1][xMax-xMin+1];
        
        // precalculate the integrated basis functions per row and per column
        for (int row=yMin; row<=yMax; row++) {
            double[] xTemp = BasisFunction.preIntegrate(nMax, row-rowCenter,scale);
            for (int n=0; n<=nMax; n++) {
                rowPrecalc[n][row-yMin] = xTemp[n];
            }
        }
        for (int col=xMin; col<=xMax; col++) {
            double[] yTemp = BasisFunction.preIntegrate(nMax, col-colCenter,scale);
            for (int n=0; n<=nMax; n++) {
                colPrecalc[n][col-xMin] = yTemp[n];
            }
        }
        
        for (int row=yMin; row<=yMax; row++) {
            for (int col=xMin; col<=xMax; col++) {
                for (int n1=0; n1<=nMax; n1++) {
                    for (int n2=0; n2<=nMax-n1; n2++) {
                    
                        // integrate everything in prep for getting amplitude
                        retval[n2][n1]+=rowPrecalc[n2][row-yMin]*colPrecalc[n1][col-xMin]*pi.getByRowCol(row,col);
                        
                    }
                }
            }
        }
        
        DetectorObjectSurfaceBrightness dosb = new DetectorObjectSurfaceBrightness(rowCenter,colCenter,this.getFlux(),retval,scale);
        return dosb;
    }
    
    public MorphologyShapelet fitMorphology(final int nMax,Point2D location,double scale,double flux,double redshift) {
        
        FCNBase myFunction = new FCNBase() {
            public double valueOf(double[] par) {
                // par holds col, row, scale and flux in the order they are added below. Fixed
                // parameters are still passed in their slots.
                double dy=1;
                double dx=1;
                double tempScale=par[2];
                
                // eigenvalues is rebuilt on every evaluation, so after minimize it holds the
                // coefficients from the last parameters Minuit evaluated.
                eigenvalues = new double[nMax+1][nMax+1];
                
                // get the eigenvalues (not normalized ... so factors with "s" ^(n+m)/2 missing)
                for (Point point : SourceObject.this.getPoints()) {
                    double col = point.x;
                    double row = point.y;
                    double tempX = col+0.5-par[0];
                    double tempY = row+0.5-par[1];
                    double[][] V = BasisFunction.integrateAll(nMax, tempY, tempX, tempScale, dy, dx);
                    // x = col, y = row... x vector represents basis mode #
                    for (int ny=0; ny<=nMax; ny++) {
                        for (int nx=0; nx<=nMax; nx++) {
                            eigenvalues[ny][nx]+=SourceObject.this.pi.getByRowCol(row,col)*V[ny][nx];
                        }
                    }
                }
                // integrated flux of the basis functions
                double projectedFlux=0;
                for (int ny=0; ny<=nMax; ny++) {
                    for (int nx=0; nx<=nMax; nx++) {
                        projectedFlux+=BasisFunction.integrate(ny, nx, 0, 0, tempScale, 100*tempScale, 100*tempScale);
                    }
                }
                
                // calculate the chi2 of the reconstruction
                double chi2 = 0;
                for (Point point : SourceObject.this.getPoints()) {
                    double col = point.x;
                    double row = point.y;
                    double tempX = col+0.5-par[0];
                    double tempY = row+0.5-par[1];
                    double value = 0;
                    for (int ny=0; ny<=nMax; ny++) {
                        for (int nx=0; nx<=nMax; nx++) {
                            value += eigenvalues[ny][nx]*
                                    BasisFunction.evaluate(ny,nx,tempY,tempX,tempScale);
                        }                        
                    }
                    double dataValue = SourceObject.this.pi.getByRowCol(row,col);
                    // Only pixels where the reconstruction is positive enter chi2, because each
                    // residual is divided by sqrt(value).
                    if (value > 0) {
                        double deltaValue = (dataValue - value)/Math.sqrt(value);
                        chi2 += Math.pow(deltaValue,2.0);
                    }
                }
                chi2 = chi2/SourceObject.this.getPoints().size();
                return chi2;
            }
        };

        MnUserParameters myParameters = new MnUserParameters();
        // With a location given, the centre is fixed. Otherwise it starts at the windowed centroid
        // and is fitted.
        if (location==null) {
            myParameters.add("col", this.getXWin(),0.1);
            myParameters.add("row", this.getYWin(),0.1);
        } else {
            myParameters.add("col", location.getX(),0.1);
            myParameters.fix("col");
            myParameters.add("row", location.getY(),0.1);
            myParameters.fix("row");
        }
        if (Double.isNaN(scale)) {
            // The starting scale is the mean windowed sigma of the two axes, with a step of a
            // tenth of it. The flux step is sqrt(flux).
            double sigma = 0.5*(Math.sqrt(this.getX2Win())+Math.sqrt(this.getY2Win()));
            myParameters.add("scale", sigma,sigma/10.0);
        } else {
            myParameters.add("scale", scale,scale/10.0);
            myParameters.fix("scale");
        }
        if (Double.isNaN(flux)) {
            double nPhoton = this.getFlux();
            myParameters.add("flux", nPhoton,Math.sqrt(nPhoton));
        } else {
            myParameters.add("flux", flux,Math.sqrt(flux));
            myParameters.fix("flux");
        }

        MnMigrad migrad = new MnMigrad(myFunction, myParameters);

        migrad.minimize();

        double fitScale = migrad.value("scale");
        
        MorphologyShapelet retval = new MorphologyShapelet(BasisFunction.tab2Vector(eigenvalues),fitScale,redshift);
        return retval;
    }
    
    //----------------------------
    // Adaptive Aperture measurement
    //----------------------------
    // Keep together code that deals with adaptive aperture photometry
    //----------------------------

    /** return adaptive aperture radius */
    public double getRrgRadius(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgRadius;
    }

    /** return x position of adaptive aperture photometry */
    public double getRrgX(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgX;
    }

    /** return y position of adaptive aperture photometry */
    public double getRrgY(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgY;
    }

    /** return x2 of adaptive aperture photometry */
    public double getRrgX2(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgX2;
    }

    /** return y2 of adaptive aperture photometry */
    public double getRrgY2(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgY2;
    }

    /** return xy of adaptive aperture photometry */
    public double getRrgXY(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgXY;
    }

    /** return xxxx of adaptive aperture photometry */
    public double getRrgXXXX(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgXXXX;
    }

    /** return xxxy of adaptive aperture photometry */
    public double getRrgXXXY(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgXXXY;
    }

    /** return xxyy of adaptive aperture photometry */
    public double getRrgXXYY(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgXXYY;
    }

    /** return xyyy of adaptive aperture photometry */
    public double getRrgXYYY(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgXYYY;
    }

    /** return yyyy of adaptive aperture photometry */
    public double getRrgYYYY(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgYYYY;
    }

    /** return x error of adaptive aperture photometry */
    public double getRrgXErr(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgXErr;
    }

    /** return y error of adaptive aperture photometry */
    public double getRrgYErr(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgYErr;
    }

    /** return x2 error of adaptive aperture photometry */
    public double getRrgX2Err(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgX2Err;
    }

    /** return y2 error of adaptive aperture photometry */
    public double getRrgY2Err(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgY2Err;
    }

    /** return xy error of adaptive aperture photometry */
    public double getRrgXYErr(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgXYErr;
    }

    /** return (x2,y2) covariance of adaptive aperture photometry */
    public double getRrgX2Y2Cov(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgX2Y2Cov;
    }

    /** return (x2,xy) covariance of adaptive aperture photometry */
    public double getRrgX2XYCov(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgX2XYCov;
    }

    /** return (xy,y2) covariance of adaptive aperture photometry */
    public double getRrgXYY2Cov(PixeledImage p,double skySigma) {
        if (!rrgCalculated) {
            this.calculateRrg(p,skySigma);
        }
        return rrgXYY2Cov;
    }
    
    /** return ellipticity1 from adaptive aperture photometry */
    public double getE1Rrg(PixeledImage p,double skySigma) {
        if (!rrgCalculated) this.calculateRrg(p,skySigma);
        return calculateE1(rrgX2,rrgY2);
    }

    /** return ellipticity2 from adaptive aperture photometry */
    public double getE2Rrg(PixeledImage p,double skySigma) {
        if (!rrgCalculated) this.calculateRrg(p,skySigma);
        return calculateE2(rrgX2,rrgY2,rrgXY);
    }
    
    /**
     * Sets the flag before computing, so the image p and skySigma from the first getter call are
     * the ones used. Later calls with another image or sigma return these cached results.
     */
    private void calculateRrg(PixeledImage p, double skySigma) {
        
        rrgCalculated = true;
        
        double soA = calculateA(x2,y2,xy);
        double soB = calculateB(x2,y2,xy);
        
        // The aperture radius is rrgMult times the geometric mean of the simple A and B, and the
        // cut radius is rrgCutOff times that. For example, A=4 and B=1 give a radius of 2 and a
        // cut of 5 pixels.
        rrgRadius = rrgMult * Math.sqrt(soA*soB);
        double rrgCutRadius = rrgCutOff * rrgRadius;
        double denom = 2.0*Math.pow(rrgRadius,2.0); // used several times, so computed once

        //Compute the adaptive aperture center
        rrgX = x; // un-windowed estimate of x
        rrgY = y; // un-windowed estimate of y
        
        double deltax = Double.MAX_VALUE;
        double deltay = Double.MAX_VALUE;
        int count = 1;
        
        // value needs to be defined to allow calculating errors
        int rrgRowMin = 0;
        int rrgRowMax = 0;
        int rrgColMin = 0;
        int rrgColMax = 0;

        // The loop keeps going while either shift exceeds 0.01, so it stops only once both
        // coordinates move 0.01 or less. With count starting at 1, it runs at most 499 passes.
        while ( ((Math.abs(deltax)>0.01) || (Math.abs(deltay)>0.01)) && (count<500)) {
            rrgRowMin = (int) Math.floor(rrgY-rrgCutRadius);
            rrgRowMax = (int) Math.ceil(rrgY+rrgCutRadius);
            rrgColMin = (int) Math.floor(rrgX-rrgCutRadius);
            rrgColMax = (int) Math.ceil(rrgX+rrgCutRadius);

            double sumInt = 0;
            double xInt = 0;
            double yInt = 0;

            for (int row=rrgRowMin; row<rrgRowMax; row++) {
                double dy = (0.5+row-rrgY);
                for (int col=rrgColMin; col<rrgColMax; col++) {
                    double dx = (0.5+col-rrgX);
                    double distance = Math.sqrt(dx*dx+dy*dy);

                    if (distance<rrgCutRadius) {
                        double gf = Math.exp(-distance*distance/denom);
                        double val = p.getByRowCol(row, col);
                        sumInt += val*gf;
                        xInt += (col+0.5)*val*gf;
                        yInt += (row+0.5)*val*gf;
                    }
                }
            }

            double previousRrgX = rrgX;
            double previousRrgY = rrgY;

            rrgX = xInt/sumInt;
            rrgY = yInt/sumInt;

            deltax = rrgX - previousRrgX;
            deltay = rrgY - previousRrgY;

            count += 1;
        }

        // moments and covariances here
        // moments
        double sumInt = 0;
        double xxInt = 0;
        double yyInt = 0;
        double xyInt = 0;

        // high moments to make cuts on objects
        double sumIxxxx = 0;
        double sumIxxxy = 0;
        double sumIxxyy = 0;
        double sumIxyyy = 0;
        double sumIyyyy = 0;

        // error (sigma) sums on x,y
        double sumXxdi = 0;
        double sumXydi = 0;
        double sumYydi = 0;

        // This reuses the box from the last centroid pass, which was built around the centre
        // before its final update. The distance cut below still selects pixels around the final
        // rrgX and rrgY.
        for (int row=rrgRowMin; row<rrgRowMax; row++) {
            double dy = 0.5+row-rrgY;
            for (int col=rrgColMin; col<rrgColMax; col++) {
                double dx = 0.5+col-rrgX;
                double distance = Math.sqrt(dx*dx+dy*dy);

                if (distance<rrgCutRadius) {

                    double gf = Math.exp(-distance*distance/denom);
                    double val = p.getByRowCol(row, col);

                    xxInt += gf*dx*dx*val;
                    yyInt += gf*dy*dy*val;
                    xyInt += gf*dx*dy*val;

                    // Per-pixel sigma assumes gain 1: the variance is the sky variance plus the
                    // pixel value.
                    double iErr = Math.sqrt(skySigma*skySigma+val);

                    sumXxdi += Math.pow(gf*iErr*dx,2);
                    sumYydi += Math.pow(gf*iErr*dy,2);
                    sumXydi += Math.pow(gf*iErr,2)*dx*dy;

                    sumInt  += gf*val;

                    sumIxxxx += gf*val*dx*dx*dx*dx;
                    sumIxxxy += gf*val*dx*dx*dx*dy;
                    sumIxxyy += gf*val*dx*dx*dy*dy;
                    sumIxyyy += gf*val*dx*dy*dy*dy;
                    sumIyyyy += gf*val*dy*dy*dy*dy;
                }
            }
        }

        // Second and fourth moments are taken about the converged centre. They are normalized by
        // the Gaussian-weighted flux, with pixels beyond the cut radius left out.
        rrgX2 = xxInt / sumInt;
        rrgY2 = yyInt / sumInt;
        rrgXY = xyInt / sumInt;

        rrgXXXX = sumIxxxx / sumInt;
        rrgXXXY = sumIxxxy / sumInt;
        rrgXXYY = sumIxxyy / sumInt;
        rrgXYYY = sumIxyyy / sumInt;
        rrgYYYY = sumIyyyy / sumInt;

        // Position errors are sqrt(sum of (gf*sigma*d)^2) over the weighted flux.
        rrgXErr =  Math.sqrt(sumXxdi) / sumInt;
        rrgYErr =  Math.sqrt(sumYydi) / sumInt;

        /* x2, y2, xy err */
        double sumXxIxx = 0;
        double sumYyIyy = 0;
        double sumXyIxy = 0;
        double sumCovXxYy = 0;
        double sumCovXxXy = 0;
        double sumCovXyYy = 0;

        for (int row=rrgRowMin; row<rrgRowMax; row++) {
            double dy = 0.5+row-rrgY;
            for (int col=rrgColMin; col<rrgColMax; col++) {

                double dx = 0.5+col-rrgX;
                double distance = Math.sqrt(dx*dx+dy*dy);

                if (distance<rrgCutRadius) {

                    double gf = Math.exp(-distance*distance/denom);
                    double val = p.getByRowCol(row, col);

                    double iErr = Math.sqrt(skySigma*skySigma+val);

                    sumXxIxx += Math.pow(gf*iErr*((dx*dx)-rrgX2),2);
                    sumYyIyy += Math.pow(gf*iErr*((dy*dy)-rrgY2),2);
                    sumXyIxy += Math.pow(gf*iErr*((dx*dy)-rrgXY),2);

                    // x2,y2 & x2,xy & xy,y2 covariance
                    sumCovXxYy += Math.pow(gf*iErr,2)*((dx*dx)-rrgX2)*((dy*dy)-rrgY2);
                    sumCovXxXy += Math.pow(gf*iErr,2)*((dx*dx)-rrgX2)*((dx*dy)-rrgXY);
                    sumCovXyYy += Math.pow(gf*iErr,2)*((dx*dy)-rrgXY)*((dy*dy)-rrgY2);
                }
            }
        }

        rrgX2Err = Math.sqrt(sumXxIxx) / sumInt;
        rrgY2Err = Math.sqrt(sumYyIyy) / sumInt;
        rrgXYErr =  Math.sqrt(sumXyIxy) / sumInt;

        // Covariances are divided by sumInt squared, matching the squares of the errors, which are
        // each divided by sumInt once.
        rrgX2Y2Cov = sumCovXxYy/sumInt/sumInt;
        rrgX2XYCov = sumCovXxXy/sumInt/sumInt;
        rrgXYY2Cov = sumCovXyYy/sumInt/sumInt;
    }
    
    /**
     * This overloads rather than overrides equals(Object), so collections do not use it. Points
     * are compared in list order, and values are compared at the same coordinates in both images.
     */
    public boolean equals(SourceObject that) {
        int n = this.getPoints().size();
        if (n!=that.getPoints().size()) return false;
        for (int i=0; i<n; i++) {
            Point point = this.getPoints().get(i);
            Point thatPoint = that.getPoints().get(i);
            if (point.x!=thatPoint.x) return false;
            if (point.y!=thatPoint.y) return false;
            double value = this.pi.getByRowCol(point.y,point.x);
            double thatValue = that.pi.getByRowCol(point.y,point.x);
            if (value!=thatValue) return false;
        }
        return true;
    }

    public ArrayList<Point> getPoints() {
        return points;
    }
    
    /**
     * Returns the pixel value minus fitSky. fitSky stays 0 until fitProfiles sets it, so before a
     * fit this is the raw value.
     */
    public double getValue(int i) {
        // subtract out the sky so that we are dealing with flux alone.
        Point point = points.get(i);
        double retval = pi.getByRowCol(point.y,point.x);
        retval -= fitSky; ///TODO:  subtract out sky or no skysub parameter in fitting?
        return retval;
    }

    /**
     * This method fits a set of profiles in intensity to the pixels of this source object.
     * 
     * @param profileNames  These are the subprofiles to fit.  The first will always have a flux
     *                      set to one.  The relative fractions of the others will be
     *                      within the flux of the first.  Thus, the sum of all of the 
     *                      fluxes in all of the subprofiles should be equal to the flux 
     *                      of the object.
     * 
     * @return Array list of the fit subprofiles, without subtraction of the sky (therefore
     *         their total flux may not match the object flux).
     */
    public ArrayList<DetectorObject> fitProfiles(String[] profileNames) {
        
        ArrayList<DetectorObject> retval = new ArrayList<DetectorObject>();
        
        if (profileNames.length>0) {
            // Special case:  empty profileNames will only use the sky to fit
            
            // set of the prior values (center comes from windowed moments)
            double row = this.getYWin();
            double col = this.getXWin();
            
            double originalFlux = this.getFlux();
            double nPixels = this.getNPixels();
            double e1 = this.getE1();
            double e2 = this.getE2();
            int nProfiles = profileNames.length;

            MnUserParameters upar = new MnUserParameters();
            // The e1 and e2 limits of +-0.5 keep |e| at most about 0.707. abThetaFromE1E2 inside
            // the chi2 function therefore never throws for |e|>1.
            upar.add("e1", e1, 0.01);
            upar.setLimits("e1", -0.5, 0.5);
            upar.add("e2", e2, 0.01);
            upar.setLimits("e2", -0.5, 0.5);
            for (int i=0; i<nProfiles; i++) {
                // The starting scale is the simple semi-major axis divided by the profile's sigma
                // factor. The lower limit of 0 keeps the scale from going negative.
                double scale = this.getA(); // guess the largest scale that could produce this A
                scale /= DetectorObjectProfile.sigmaFactor.get(profileNames[i].toLowerCase());
                String name = "scale_"+i;
                upar.add(name, scale, scale*0.1);
                upar.setLowerLimit(name, 0);
            }
            // flux fractions/estimates in the flux of the first profile.
            for (int i=1; i<nProfiles; i++) {
                // The starting fraction for profile i is i/n, with a step of half of 1/n. For
                // example, with 3 profiles the fractions start at 1/3 and 2/3 with a step of 1/6.
                upar.add("fluxFraction_"+i, (double)i/(double)nProfiles, (1./(double)nProfiles/2.));
            }
            upar.add("sky", 0.0,1.00);            

            FCNBase chi2Function = new FCNBase() {

                // Each object pixel is integrated on a 4 by 4 subgrid.
                int nGridBright = 4;

                public double valueOf(double[] par) {

                    double fitSkyTemp = par[par.length-1];
                    double fitSkyTotal = nPixels*fitSkyTemp;
                    double nPhoton = originalFlux - fitSkyTotal;
                    
                    int nProfiles = (par.length/2) - 1;
                    
                    DetectorObjectProfile[] dops = new DetectorObjectProfile[nProfiles];
                    
                    double e1Temp = par[0];
                    double e2Temp = par[1];
                    Point2D.Double abTheta = abThetaFromE1E2(e1Temp,e2Temp);
                    double ellipticity = 1 - abTheta.getX();
                    double positionAngle = abTheta.getY();
                    
                    for (int i=0; i<nProfiles; i++) {
                        
                        double scale = par[2+i];
                        
                        double fluxFraction;
                        if (i==0) {
                            fluxFraction = 1.0;
                            // start at j=1 ... we are missing the first and that is ok too
                            for (int j=1; j<nProfiles; j++) {
                                int index = 2 + nProfiles + j - 1;
                                fluxFraction -= par[index];
                            }
                        } else {
                            // get the flux fraction for this profile
                            int index = 2 + nProfiles + i - 1;
                            fluxFraction = par[index];
                        }
                        
                        dops[i] = new DetectorObjectProfile(
                                row, col, fluxFraction * nPhoton, 
                                profileNames[i], 
                                scale, ellipticity, positionAngle, profiles);
                        // make sure the flux matches what you want.
                        double newNPhoton = getNewNPhoton(dops[i]);
                        dops[i].setNPhoton( newNPhoton);
                    }
                    
                    // calculate the chi2 value
                    double chi2 = 0;
                    int nPointsUsed = 0;
                    
                    for (Point point : SourceObject.this.points) {
                        int r = point.y;
                        int c = point.x;
                        // Only pixels with a positive value enter chi2, because each residual is
                        // divided by sqrt(actual), with the variance taken as the value (gain 1).
                        double actual = SourceObject.this.pi.getByRowCol(r,c);
                        if (actual > 0) {
                            double fit = fitSkyTemp;
                            for (int i=0; i<nProfiles; i++) fit += dops[i].getFluxByPix(r, c, nGridBright);
                            chi2 += Math.pow( (fit-actual)/Math.sqrt(actual), 2.0);
                            nPointsUsed += 1;
                        }
                    }
                    // ndf counts only the pixels used, so a source with few positive pixels can
                    // give ndf of zero or less, which makes chi2 infinite or changes its sign.
                    int ndf = nPointsUsed - par.length;
                    chi2 = chi2/(double)ndf;
                    
                    return chi2;
                }
            };

            MnMigrad migrad = new MnMigrad(chi2Function, upar);
            FunctionMinimum min = migrad.minimize();
            MnUserParameters parameters = min.userParameters();

            fitChi2 = min.fval();
            
            double fitE1 = parameters.value("e1");
            double fitE2 = parameters.value("e2");
            // fitSky is a per-pixel level. The object's total sky is nPixels*fitSky, which is
            // subtracted from the raw flux before the fractions are applied.
            fitSky = parameters.value("sky"); // it is the guess of the sky level and not sky*nPixels

            Point2D.Double abTheta = abThetaFromE1E2(fitE1,fitE2);
            double fitEllipticity = 1 - abTheta.getX();
            double fitPositionAngle = abTheta.getY();
                        
            // get the fit values out of the parameters
            for (int i=0; i<profileNames.length; i++) {

                // get the flux fraction for this profile
                double fluxFraction;
                if (i==0) {
                    fluxFraction = 1.0;
                    // start at j=1 ... therefore, we are missing the first fraction and that is ok too
                    for (int j=1; j<nProfiles; j++) {
                        String fluxName = "fluxFraction_"+j;
                        fluxFraction -= parameters.value(fluxName);
                    }
                } else {
                    String fluxName = "fluxFraction_"+i;
                    fluxFraction = parameters.value(fluxName);
                }

                // get the fitFlux
                double nPhoton = originalFlux - nPixels * fitSky;
                double fitFlux = nPhoton * fluxFraction;

                // get the fit scale
                double fitScale = parameters.value( "scale_"+i);

                DetectorObjectProfile dop = new DetectorObjectProfile(
                        row, col, fitFlux, 
                        profileNames[i],
                        fitScale, fitEllipticity, fitPositionAngle, profiles);
                
                // make sure the flux matches what you want.
                double newNPhoton = getNewNPhoton(dop);
                dop.setNPhoton(newNPhoton);
                
                retval.add(dop);
            }
        } else {
            // do the special case where we just stick with the sky.
            SourceObject edge = this.getEdgePixels();
            double edgeFlux = edge.getFlux();
            double edgeNPixels = edge.getNPixels();
            
            this.fitSky = edgeFlux/edgeNPixels;
            
            // calculate fitChi2... assume Gaussian noise with sigma = Math.sqrt(value) (ie, Gain=1).
            this.fitChi2 = 0;
            int nPoint = 0;
            for (Point point : edge.getPoints()) {
                double value = this.pi.getByRowCol(point.y,point.x);
                // Gain=1 means that variance=value... we do not really know what the variance
                // really is there so we assume that it is near this approximation of the true
                // variance value.
                if (value > 0) {
                    double delta = value-fitSky;
                    fitChi2 += delta*delta/value; 
                    nPoint += 1;
                }
            }
            // If no edge pixel is positive, nPoint is zero and fitChi2 becomes NaN.
            this.fitChi2 = fitChi2/(double)nPoint;            
            
            // fitSky is reset to zero after fitChi2 is computed, so getFitSky and getValue see no
            // sky after this branch. Only fitChi2 survives.
            this.fitSky = 0;
        }
        
        return retval;
    }

    /**
     * Rescales the profile so that the flux it puts inside this object's own pixels equals its
     * requested nPhoton. For example, if 100 is requested but only 80 lands on the object's
     * pixels, 100*100/80=125 is returned, and 125 puts 100 on those pixels because the model is
     * linear in nPhoton.
     */
    private double getNewNPhoton(DetectorObjectProfile dop) {
        int nGridBright = 4; // 4*4 grid for calculating flux in an object pixel ... should be EVEN
        
        double fluxInSourceObject = 0;
        for (Point point : points) {
            int ir = point.y;
            int ic = point.x;
            fluxInSourceObject += dop.getFluxByPix(ir, ic, nGridBright);
        }
        
        double oldNPhoton = dop.getNPhoton();
        // fluxInSourceObject of zero gives an infinite or NaN photon count.
        double newNPhoton = oldNPhoton*oldNPhoton/fluxInSourceObject;

        return newNPhoton;
    }

    public double getFitSky() {
        return fitSky;
    }

    public double getFitChi2() {
        return fitChi2;
    }
    
    /**
     * Returns NaN when (row, col) is not one of the object's points.
     */
    public double getPiValue(int row, int col) {
        double retval = Double.NaN;
        for (Point point : points) {
            if (point.x==col && point.y==row) {
                retval = pi.getByRowCol(row,col);
                break;
            }
        }
        return retval;
    }
    
    /**
     * Returns Double.MAX_VALUE for an empty object and 0 when the point belongs to the object.
     */
    public double getClosestDistance(int c, int r) {
        double retval = Double.MAX_VALUE;
        Point cr = new Point(c,r);
        for (Point point : points) {
            double distance = cr.distance(point);
            retval = Math.min(distance, retval);
        }
        return retval;
    }

    public SourceObject getEdgePixels() {
        ArrayList<Point> edgePoints = new ArrayList<Point>();
        
        for (Point point : points) {
            
            // A point is an edge point when any of its four neighbours is not in the object. Each
            // test scans every point, so the cost grows with the square of the object size.
            if (this.getClosestDistance(point.x, point.y-1) > 0) {
                edgePoints.add(point);
            } else if (this.getClosestDistance(point.x, point.y+1) > 0) {
                edgePoints.add(point);
            } else if (this.getClosestDistance(point.x+1, point.y) > 0) {
                edgePoints.add(point);
            } else if (this.getClosestDistance(point.x-1, point.y) > 0) {
                edgePoints.add(point);
            }
        }
        
        // The new object shares this image and computes its own simple sums over the edge points
        // only.
        SourceObject retval = new SourceObject(this.pi,edgePoints);
        return retval;
    }

    public void setFitValues(SourceObject dso) {
        this.fitSky = dso.getFitSky();
        this.fitChi2 = dso.getFitChi2();
    }
    
    public void makeRegionFile(String regionFileName) {
        PrintStream ps;
        try {
            ps = new PrintStream(new File(regionFileName));
        } catch (FileNotFoundException e) {
            // A file that cannot be opened is rethrown as an unchecked Error.
            throw new Error(e);
        }
        for (Point point : points) {
            // Each pixel is drawn as an X of two lines across its square, in coordinates relative
            // to the image origin.
            double x1 = point.x + 0.5 - pi.getCol0();
            double y1 = point.y + 0.5 - pi.getRow0();
            ps.println(String.format("line %f %f %f %f",x1,y1,x1+1,y1+1));
            ps.println(String.format("line %f %f %f %f",x1,y1+1,x1+1,y1));
        }
        ps.close();
    }
}
