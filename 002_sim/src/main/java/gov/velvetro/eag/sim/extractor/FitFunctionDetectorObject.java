package gov.velvetro.eag.sim.extractor;

import gov.velvetro.eag.sim.pixel.DetectorObject;
import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.DetectorObjectSurfaceBrightness;
import gov.velvetro.eag.util.densityEstimate.FitFunction;

import java.awt.geom.Point2D;

/**
 * make a function along a line through a detector object, giving
 * the flux of the object at each position on the line.
 */
public class FitFunctionDetectorObject extends FitFunction {
    
    private DetectorObject detectorObject;
    private Point2D.Double rowCol0;  // the point along the traces that is zero
    private double cosTheta;
    private double sinTheta;

    /**
     * 
     * @param detectorObject
     * @param rowCol0  - the point along the traces that is zero
     * @param thetaDegrees - angle of the line in degrees
     */
    public FitFunctionDetectorObject(DetectorObject detectorObject
            , Point2D.Double rowCol0, double thetaDegrees) {
        
        this.detectorObject = detectorObject;
        this.rowCol0=rowCol0;
        this.cosTheta = Math.cos(Math.toRadians(thetaDegrees));
        this.sinTheta = Math.sin(Math.toRadians(thetaDegrees));
        
        // A profile is named by its shape and a surface-brightness object by its order. For any
        // other type, name keeps whatever the superclass holds.
        if(detectorObject instanceof DetectorObjectProfile) {
            name = "profile "+((DetectorObjectProfile)detectorObject).getShape();
        }
        
        if(detectorObject instanceof DetectorObjectSurfaceBrightness) {
            name = "shapelet nOrder="
                    +((DetectorObjectSurfaceBrightness)detectorObject)
                    .getNOrder();
        }

        setName(name);
    }

    /**
     * x is the signed distance along the line from rowCol0, whose x is the row and y the column.
     * Theta 0 runs along the columns with the row held fixed, and 90 runs along the rows.
     */
    @Override
    public double valueAt(double x) {
        double row = this.rowCol0.x + x*this.sinTheta;
        double col = this.rowCol0.y + x*this.cosTheta;
        
        double retval = detectorObject.getFlux(row, col);
        
        return retval;
    }

}
