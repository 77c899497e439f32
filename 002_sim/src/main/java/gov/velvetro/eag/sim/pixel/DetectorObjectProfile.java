/*
 * Models one simulated source on a detector pixel grid as an analytic surface-brightness profile:
 * a point, Gaussian, exponential, de Vaucouleurs or sech shape, with optional ellipticity and
 * rotation. setNPhoton turns the total photon count into the peak value fluxNorm. getFlux
 * evaluates the profile at any real row and column from that peak and the radius given by getRho.
 * Pixel values come from getIntegratedFlux, by sub-pixel sampling, by an analytic error-function
 * formula or by centre sampling for points, and convolve, both makePixeledImage methods and
 * renderToPixeledImage all fill pixels through it. getNextLocation instead draws single photon
 * positions from the supplied Profiles sampler.
 */
package gov.velvetro.eag.sim.pixel;

import cern.jet.stat.Probability;

import com.imsl.math.Sfun;

import gov.velvetro.eag.util.astronomy.Integrate;
import gov.velvetro.eag.util.astronomy.SimpleFunction;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Hashtable;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.RowListStarTable;

public class DetectorObjectProfile extends DetectorObject {

    /**
     * Per-shape factors keyed by lower-case shape name, filled once in the static block.
     */
    public static final Hashtable<String,Double> sigmaFactor = new Hashtable<>();
    /**
     * 2π times the radial integral of exp(-7.67 x^0.25) over x from 0 to 100, computed once at
     * class load; setNPhoton divides by it times scale squared to get the de Vaucouleurs peak.
     */
    private static double devaucIntegral;
    /**
     * Sub-pixel grid size used by getFluxInPixel and the one-argument makePixeledImage; changed
     * through setNGridPoints.
     */
    private int nGridPoints = 5;
    protected String shape;

    /**
     * Peak surface brightness in photons per pixel at the object's centre, or the whole photon
     * count for a point; it depends on shape, scale, ellipticity and nPhoton, so setNPhoton must
     * run again after any of them changes.
     */
    protected double fluxNorm;
    protected double scale;
    protected double ellipticity = 0.0;
    protected double positionAngle = 0.0;
    /**
     * Catalan's constant G; the integral of x·sech(x) from 0 to infinity is 2G, so a sech profile
     * holds 4πG·scale² photons per unit peak.
     */
    private double catalan = 0.9159655942;
    /**
     * Cosine and sine of the position angle; the defaults leave the axes unrotated, which the
     * point-only constructor relies on.
     */
    private double cpa       = 1.0;
    private double spa       = 0.0;

    private Profiles profiles;

    static {
        sigmaFactor.put("gauss", 1.0);
        sigmaFactor.put("exp", 1.7322);
        sigmaFactor.put("devauc", 3.1077);
        // radial integral of the de Vaucouleurs profile, used to normalize its flux
        SimpleFunction func1 = new SimpleFunction() {
                @Override
                public double f(double x) {
                    return x*Math.exp(-7.67*Math.pow(x,0.25));
                }
            };
        double lowerBound = 0.0;
        double upperBound = 100.0;
        // The upper bound of 100 is enough because the integrand there is about 100·exp(-24).
        devaucIntegral = 2*Math.PI*Integrate.qRomb(func1, lowerBound, upperBound, 1.0e-9);
    }

    public DetectorObjectProfile(double row, double col, double nPhoton, String shape, double scale, double ellipticity, double positionAngle,
                                 Profiles profiles) {
        // Shape names pass this check in any case, but getNextLocation and getIntegratedFlux test
        // "point" and "gauss" with case-sensitive equals, so only lower-case names take those
        // paths there.
        if (!(shape.equalsIgnoreCase("point") ||
              shape.equalsIgnoreCase("gauss") ||
              shape.equalsIgnoreCase("exp") ||
              shape.equalsIgnoreCase("devauc") ||
              shape.equalsIgnoreCase("sech"))) {
            throw new IllegalArgumentException("can not deal with shape=" + shape);
        }
        setRow(row);
        setCol(col);
        isSimple = true;
        this.shape  = shape;
        this.scale = scale;
        this.ellipticity = ellipticity;
        this.positionAngle = positionAngle;
        this.profiles = profiles;
        // positionAngle is in degrees.
        cpa       = Math.cos(positionAngle*Math.PI/180);
        spa       = Math.sin(positionAngle*Math.PI/180);
        // This must come last because setNPhoton reads shape, scale and ellipticity to derive
        // fluxNorm.
        setNPhoton(nPhoton);
    }

    @Override
    public void setRow(double row) {
        this.row = row;
    }

    @Override
    public void setCol(double col) {
        this.col = col;
    }

    @Override
    public void setNPhoton(double nPhoton) {
        this.nPhoton = nPhoton;
        // Each branch divides the photon count by the profile's integral for unit peak, so that
        // the profile summed over the plane gives nPhoton. Ellipticity shrinks one axis by (1 -
        // ellipticity), so it is expected in [0, 1); at 1 the divisor is zero.
        if (shape.equalsIgnoreCase("point")) {
            fluxNorm = nPhoton;
        } else if (shape.equalsIgnoreCase("sech")) {
            fluxNorm = nPhoton/(4.0*Math.PI*catalan*scale*scale)/(1.0 - ellipticity);
        } else if (shape.equalsIgnoreCase("gauss") || shape.equalsIgnoreCase("exp")) {
            // Both exp(-r²/2s²) and exp(-r/s) integrate to 2π·s² over the plane, so they share a
            // normalization; for example nPhoton 1000 with scale 2 and ellipticity 0 gives a peak
            // of about 39.8.
            fluxNorm = nPhoton/(2.0*Math.PI*scale*scale)/(1.0 - ellipticity);
        } else if (shape.equalsIgnoreCase("devauc")) {
            fluxNorm = nPhoton/(devaucIntegral*scale*scale)/(1.0 - ellipticity);
        } else {
            throw new Error("shape=" + shape);
        }
    }

    /**
     * Point-only constructor: scale, ellipticity and profiles keep their defaults (0, 0, null) and
     * cpa/spa stay 1 and 0.
     */
    public DetectorObjectProfile(double row, double col, double nPhoton) {
        this.setRow(row);
        this.setCol(col);
        isSimple = true;
        this.shape = "point"; // a point source
        this.setNPhoton(nPhoton);
    }

    /** Returns the Rectangle for which flux at the edge is photonsPerPixelThreshold. 
     From there, if desired can add padding to the edge, make square real estate, etc */
    public Rectangle getLimits(double photonsPerPixelThreshold) {
        double radius = -1;
        Rectangle limits = null;
        // When the threshold is at or above the peak, no pixel reaches it and the else branch
        // returns an empty rectangle.
        if (photonsPerPixelThreshold < fluxNorm) {
            if (shape.equalsIgnoreCase("gauss")) {
                if (photonsPerPixelThreshold > 0.0) {
                    // Solves fluxNorm·exp(-½(r/scale)²) = threshold for r. Example: fluxNorm 100,
                    // threshold 1 and scale 2 give sqrt(9.21)·2 ≈ 6.07.
                    radius = scale*Math.sqrt(-2.0*Math.log(photonsPerPixelThreshold/fluxNorm));
                } else {
                    radius = scale*1000;
                }
            } else if (shape.equalsIgnoreCase("exp")) {
                radius = -scale*Math.log(photonsPerPixelThreshold/fluxNorm);
            } else if (shape.equalsIgnoreCase("devauc")) {
                // Inverts exp(-7.67·(r/scale)^0.25) = threshold/fluxNorm.
                radius = scale*Math.pow(-Math.log(photonsPerPixelThreshold/fluxNorm)/7.67, 4);
            } else if (shape.equalsIgnoreCase("sech")) {
                // Inverts fluxNorm/cosh(r/scale) = threshold.
                radius = scale*Sfun.acosh(fluxNorm/photonsPerPixelThreshold);
            } else if (shape.equalsIgnoreCase("point")) {
                int diameter = 2;
                // A point spreads bilinearly over at most a 2×2 block, so that block starts at
                // floor(row - 0.5); row 100.5 gives start row 100.
                int ir = (int)Math.floor(row - 0.5);
                int ic = (int)Math.floor(col - 0.5);
                limits = new Rectangle(new Point(ic,ir),new Dimension(diameter,diameter));
            } else {
                throw new Error("Can not deal with shape=" + shape);
            }
            if (limits == null) {
                // Non-positive thresholds, which would give an infinite or NaN radius from the
                // logarithm, are replaced by 1000 scale lengths.
                if (photonsPerPixelThreshold <= 0.0) {
                    radius = scale*1000;
                }
                int ir = (int)Math.floor(row - radius);
                int ic = (int)Math.floor(col - radius);
                // With radius 6.07 and row 100.5 the box starts at row floor(94.43) = 94 and spans
                // ceil(13.14) = 14 pixels.
                int diameter = (int)Math.ceil(2*radius + 1);
                limits = new Rectangle(new Point(ic,ir),new Dimension(diameter,diameter));
            }
        } else {
            // Zero-size rectangle at the object's pixel.
            int diameter = 0;
            int ir = (int)Math.floor(row - 0.5);
            int ic = (int)Math.floor(col - 0.5);
            limits = new Rectangle(new Point(ic,ir),new Dimension(diameter,diameter));
        }
        return limits;
    }

    public Point2D.Double getNextLocation() {
        if (shape.equals("point")) {
            Point2D.Double point = new Point2D.Double(col, row);
            return point;
        }

        // Draws a radial distance for this shape and scale from the Profiles sampler, so profiles
        // must be non-null for every shape except "point".
        double rho = profiles.rho(shape, scale);
        
        double theta = 2*Math.PI*profiles.next();
        // A uniform angle and the (1 - ellipticity) squeeze on one axis turn the radial draw into
        // an elliptical one before rotation.
        double xEllip = rho*Math.cos(theta)*(1.0 - ellipticity);
        double yEllip = rho*Math.sin(theta);
        //Need to rotate by position angle and shift to the object's row,col
        Point2D.Double point = new Point2D.Double(col - xEllip*spa + yEllip*cpa,
                                                  row + xEllip*cpa + yEllip*spa);
        return point;
    }

    public double getRho(double r, double c) {
        double dr = r - row;
        double dc = c - col;
        // Rotates the offset from the centre into the object's own axes using the position angle.
        double dcp =  dc*cpa + dr*spa;
        double drp = -dc*spa + dr*cpa;
        // Stretching the minor-axis offset by 1/(1 - ellipticity) makes equal rho trace an
        // ellipse; with ellipticity 0, scale 2 and offset (3, 4) rho is 5/2 = 2.5.
        double rho = Math.sqrt(Math.pow(drp/(1.0 - ellipticity), 2) + Math.pow(dcp, 2))/scale;
        return rho;
    }

    @Override
    public double getFlux(double r, double c) {
        double dr = r - row;
        double dc = c - col;
        if (shape.equalsIgnoreCase("point")) {
            // Bilinear weighting: a sample within one pixel of the centre gets
            // fluxNorm·(1-|dr|)·(1-|dc|), so the four nearest pixel centres share the photons with
            // weights summing to 1.
            if (dr >= -1.0 && dr < 1.0 && dc >= -1.0 && dc < 1.0) {
                double flux = fluxNorm * (1.0 - Math.abs(dr))*(1.0-Math.abs(dc));
                return flux;
            }
            return 0.0;
        }
        double rho = getRho(r, c);
        if (shape.equalsIgnoreCase("gauss")) {
            double flux = fluxNorm * Math.exp(-0.5*rho*rho);
            return flux;
        } else if (shape.equalsIgnoreCase("exp")) {
            double flux = fluxNorm * Math.exp(-rho);
            return flux;
        } else if (shape.equalsIgnoreCase("sech")) {
            double flux = fluxNorm * 1.0/Math.cosh(rho);
            return flux;
        }
        // Any shape not matched above here is "devauc".
        double flux = fluxNorm * Math.exp(-7.67*Math.pow(rho, 0.25));
        return flux;
    }

    public double getFluxNorm() {
        return fluxNorm;
    }

    public double getIntegratedFlux(double row0, double col0, double row1, double col1, int nGrid) {
        double integratedFlux  = 0.0;
        // For a point the flux is read at each pixel centre in the floored range, which for a
        // one-pixel region is that pixel's bilinear share.
        if (shape.equals("point")) {
            for (int ir = (int)Math.floor(row0); ir < Math.floor(row1); ir++) {
                for (int ic = (int)Math.floor(col0); ic < Math.floor(col1); ic++) {
                    double flux = getFlux(ir + 0.5, ic + 0.5);
                    integratedFlux += flux;
                }
            }
        } else if (nGrid == 0) {
            // The closed form below only holds for a circular Gaussian, so other cases are
            // rejected.
            if (ellipticity != 0.0 || !shape.equals("gauss")) {
                throw new IllegalArgumentException("for nGrid=0 can not do ellipticity=" + ellipticity + " shape=" + shape);
            }
            final double k = 1.0/scale/Math.sqrt(2.0);
            double intRow = Probability.errorFunction(k*(row1 - row)) - 
                Probability.errorFunction(k*(row0 - row));
            double intCol = Probability.errorFunction(k*(col1 - col)) - 
                Probability.errorFunction(k*(col0 - col));
            // Each erf difference is twice the fraction of a 1-D Gaussian of width scale in that
            // interval, hence the division by 4; it uses nPhoton directly, not fluxNorm.
            integratedFlux = nPhoton*intRow*intCol/4.0;
        } else {
                // Splitting the span into nGrid + 1 steps places the nGrid samples strictly inside
                // the region, never on its edges; nGrid 5 over one pixel samples at 1/6, 2/6, …,
                // 5/6.
                double dr = (row1 - row0)/(nGrid + 1.0);
                double dc = (col1 - col0)/(nGrid + 1.0);

                for (int ir = 0; ir < nGrid; ir++) {
                    for (int ic = 0; ic < nGrid; ic++) {
                        double r = row0 + (ir + 1)*dr;
                        double c = col0 + (ic + 1)*dc;
                        double flux = getFlux(r, c);
                        integratedFlux += flux;
                    }
                }
                // Returns the mean sampled value, which equals the integral only for a unit-area
                // region such as one pixel.
                integratedFlux /= nGrid*nGrid;
        }
        return integratedFlux;
    }

    public double getFluxByPix(int ir, int ic, int nGridBright) {
        // Integrates over the unit pixel whose lower corner is (ir, ic).
        return getIntegratedFlux(ir, ic, ir + 1, ic + 1, nGridBright);
    }

    /** Flux of this object in the given pixel, sampled on an nGridPoints grid */
    @Override
    public double getFluxInPixel(int ir, int ic) {
        double retval = getIntegratedFlux(ir, ic, ir + 1, ic + 1, nGridPoints);
        return retval;
    }
    
    /** Returns a 2d double array covering the Rectangle region that is the convolution of this
        object with the psf. rowCol0 receives the column (x) and row (y) coordinates of the
        first pixel of the convolved output.
    */
    public double[][] convolve(PSF psf, Rectangle limits, int nGrid, Point rowCol0) {
        
        // Padding by half the PSF size on each side leaves room for the flux that convolution
        // spreads beyond limits.
        int psfColRadius = psf.ncol()/2;
        int psfRowRadius = psf.nrow()/2;
        
        int rowMin = (int)Math.floor(limits.getMinY()) - psfRowRadius;
        int rowMax = (int) Math.ceil( limits.getMaxY()) + psfRowRadius;
        int colMin = (int)Math.floor(limits.getMinX()) - psfColRadius;
        int colMax = (int) Math.ceil( limits.getMaxX()) + psfColRadius;

        int rowSize = rowMax - rowMin;
        int colSize = colMax - colMin;
        // rowCol0 is an output parameter: x gets the first column and y the first row of the
        // returned array.
        rowCol0.x = colMin;
        rowCol0.y = rowMin;

        PixeledImage source = new PixeledImage(rowSize,colSize);
        source.setRow0Col0(rowMin, colMin);
        for (int r=source.getRowMin(); r<source.getRowMax(); r++) {
            for (int c=source.getColumnMin(); c<source.getColumnMax(); c++) {
                double flux = getFluxByPix(r,c,nGrid);
                source.setByRowCol(r,c,flux);
            }
        }
        // The returned array is read from source after psf.convolve has run on it.
        psf.convolve(source);
        return source.getPix();
    }

    public static RowListStarTable createRowListStarTable() {
        ColumnInfo[] colInfoArray = new ColumnInfo[10];
        colInfoArray[0] = new ColumnInfo("row",Double.class,"row position pixels");
        colInfoArray[1] = new ColumnInfo("col",Double.class,"column position in pixels");
        colInfoArray[2] = new ColumnInfo("nPhoton",Double.class,"number of photons");
        colInfoArray[3] = new ColumnInfo("shape",String.class,"object shape");
        colInfoArray[4] = new ColumnInfo("scale",Double.class,"size in pixels");
        colInfoArray[5] = new ColumnInfo("ellipticity",Double.class,"1 - b/a");
        colInfoArray[6] = new ColumnInfo("positionAngle",Double.class,"degrees");
        colInfoArray[7] = new ColumnInfo("ra",Double .class,"true right ascension (degrees");
        colInfoArray[8] = new ColumnInfo("dec",Double .class,"true declination (degrees)");
        colInfoArray[9] = new ColumnInfo("fromTable",String.class,"truth table from which this object was taken");

        // addToTable only writes to tables named "detectorObject", so this name must match there,
        // and the column order here must match its row array.
        RowListStarTable rlst = new RowListStarTable(colInfoArray);
        rlst.setName("detectorObject");
        return rlst;
    }

    @Override
    public void addToTable(RowListStarTable rlst) {
        if (!rlst.getName().equals("detectorObject")) {
            return;
        }
        Object[] temp = new Object[] {new Double(row), new Double(col), new Double(nPhoton), shape,
                                      new Double(scale), new Double(ellipticity), new Double(positionAngle), 
                                      new Double(ra), new Double(dec), fromTable};
        rlst.addRow(temp);
    }

    @Override
    public boolean isSimple() {
        return isSimple;
    }

    @Override
    public double getNPhoton() {
        return nPhoton;
    }

    @Override
    public double getRow() {
        return row;
    }

    @Override
    public double getCol() {
        return col;
    }

    @Override
    public void setRaDec(double ra, double dec) {
        // Without a source table, fromTable is recorded as "unknown".
        setRaDec(ra, dec, "unknown");
    } 

    @Override
    public void setRaDec(double ra, double dec, String fromTable) {
        this.ra = ra;
        this.dec = dec;
        this.fromTable = fromTable;
    }

    @Override
    public double getRa() {
        return ra;
    } 

    @Override
    public double getDec() {
        return dec;
    }

    /**
     * Shared by all instances converted in convolveGaussian, so only one Profiles sampler is ever
     * created here.
     */
    private static Profiles staticProfiles = null;
    /** Convolve the object with a Gaussian of given size 
        Modify object to be this work 
    */
    @Override
    public void convolveGaussian(double d) {
        if (shape.equalsIgnoreCase("point")) {
            //just change shape to a gauss, and scale
            shape = "gauss";
            // d becomes the Gaussian sigma, and ellipticity keeps its value.
            scale = d;
            // The static field is shared; the profiles used by getNextLocation is taken from it
            // only when none was given.
            if (staticProfiles == null) {
                staticProfiles = new Profiles();
            }
            if (profiles == null) {
                profiles = staticProfiles;
            }
            // Re-derives fluxNorm for the new Gaussian shape; without it the point peak would stay
            // and flux would not be conserved.
            setNPhoton(nPhoton);
            return;
        }
        throw new Error(" DetectorObjectProfile:  need to implement convolveGaussian");
    }

    /** make a PixeledImage that encompasses the object (renders just this object) */
    public PixeledImage makePixeledImage(int pixelDiameter, int nGridBright) {
        // The cast truncates toward zero, so with row 100.5 and diameter 11 the image covers rows
        // 95 to 105; for negative coordinates it rounds up, not down.
        int row0 = (int)(row - pixelDiameter/2);
        int col0 = (int)(col - pixelDiameter/2);
        PixeledImage pi = new PixeledImage(pixelDiameter,pixelDiameter);
        pi.setRow0Col0(row0,col0);
        for (int r = row0; r < row0 + pixelDiameter; r++) {
            for (int c = col0; c < col0 + pixelDiameter; c++) {
                double value = getFluxByPix(r, c, nGridBright);
                pi.setByRowCol(r,c,value);
            }
        }
        return pi;
    }

    /** add object to image */
    public void renderToPixeledImage(PixeledImage pi, int nGridBright) {
        // Adds rather than sets values, so several objects can be rendered into the same image;
        // only pixels inside the image's bounds are touched.
        for (int r = pi.getRowMin(); r < pi.getRowMax(); r++) {
            for (int c = pi.getColumnMin(); c < pi.getColumnMax(); c++) {
                double value = getFluxByPix(r, c, nGridBright);
                pi.incrByRowCol(r,c,value);
            }
        }
    }


    public static void main(String[] args) throws Exception {
        double trueRow = 100.5;
        double trueCol = 200.5;
        double trueSigma = 3.0;
        DetectorObjectProfile dos;
        // Demo check: a point source at a pixel centre is convolved with a Gaussian PSF, and the
        // centroid of the result should land on the true position relative to the output origin.
        dos = new DetectorObjectProfile(trueRow, trueCol, 1000.0);
        // Threshold 1 is below the 1000-photon peak, so this gives the 2×2 point block starting at
        // row 100, column 200.
        Rectangle limits = dos.getLimits(1.0);

        PSF psf = new PSFGaussian(trueSigma);
        Point rowCol0 = new Point();
        double[][] convolved = dos.convolve(psf,limits,1,rowCol0);
        System.out.println("trueRow=" + trueRow + " trueCol=" + trueCol + " row0=" + rowCol0.y + "   col0=" + rowCol0.x);
        PixeledImage pi = new PixeledImage(convolved);
        Hashtable<String,Number> centroidSimple = pi.centroid(0.0);

        // The centroid is in array coordinates, so the true position is shifted by the output
        // origin returned through rowCol0.
        double expectedRowCentroid = trueRow - rowCol0.y;
        double actualRowCentroid = new Double(centroidSimple.get("rowCentroid").toString()).doubleValue();
        double expectedColCentroid = trueCol - rowCol0.x;
        double actualColCentroid = new Double(centroidSimple.get("colCentroid").toString()).doubleValue();

        System.out.println("expectedRowCentroid=" + expectedRowCentroid + "  actualRowCentroid=" + actualRowCentroid);
        System.out.println("expectedColCentroid=" + expectedColCentroid + "  actualColCentroid=" + actualColCentroid);
    }

    /** generate and return a PixledImage of pixelDiameter for which this object is the center */
    @Override
    public PixeledImage makePixeledImage(int pixelDiameter) {
        // Same layout as the two-argument overload, but sampling with the nGridPoints field.
        int row0 = (int)(row - pixelDiameter/2);
        int col0 = (int)(col - pixelDiameter/2);
        PixeledImage pi = new PixeledImage(pixelDiameter,pixelDiameter);
        pi.setRow0Col0(row0,col0);
        for (int r = row0; r < row0 + pixelDiameter; r++) {
            for (int c = col0; c < col0 + pixelDiameter; c++) {
                double value = getFluxByPix(r, c, nGridPoints);
                pi.setByRowCol(r,c,value);
            }
        }
        return pi;
    }

    /**
     * Affects only later getFluxInPixel and single-argument makePixeledImage calls.
     */
    public void setNGridPoints(int nGridPoints) {
        this.nGridPoints = nGridPoints;
    }

    @Override
    public void gc() {

    }

    public String getShape() {
        return shape;
    }

}
