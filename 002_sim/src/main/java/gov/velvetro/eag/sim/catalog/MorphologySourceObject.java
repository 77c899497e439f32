package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.sim.extractor.Extractor;
import gov.velvetro.eag.sim.extractor.SourceObject;
import gov.velvetro.eag.sim.pixel.ColorTable;
import gov.velvetro.eag.sim.pixel.DetectorObject;
import gov.velvetro.eag.sim.pixel.DetectorObjectComposite;
import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.ImageGlyph;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.PixeledImagePlot;
import gov.velvetro.eag.sim.pixel.ScaleTable;
import gov.velvetro.eag.sim.pixel.SimplePixelMark;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.misc.SDSSUtil;
import gov.velvetro.eag.wcs.TransformTangentPlaneA7;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * A <code>Morphology</code> object extracted from a <code>SourceObject</code>
 */
public class MorphologySourceObject extends Morphology {

    /**
     * The extracted source whose pixels are resampled by makeDoc. copy() passes this same
     * reference, so copies share it.
     */
    private SourceObject sourceObject;

    /**
     * Rotation in degrees. rotate() adds to it without wrapping, so it can leave the 0 to 360
     * range.
     */
    private double theta;

    /**
     * @param sourceObject
     *            A sourceObject
     * @param size
     *            the pixel size of the sourceObject (arcseconds)
     * @param theta
     *            the rotation of the MorphologySourceObject (degrees)
     * @param distance
     *            if distanceIsRedshift then this is a redshift else it is a D_A
     * @param distanceIsRedshift
     *            whether distance is a redshift
     */
    public MorphologySourceObject(SourceObject sourceObject, double size,
            double theta, double distance, boolean distanceIsRedshift) {
        // Every constructor goes through init, so the positive-flux check always applies.
        init(sourceObject, size, theta, distance, distanceIsRedshift);
    }

    /**
     * 
     * Creates a MorphologySourceObject from the largest source found in the
     * range rectangle of a default SDSS fpC file.
     * 
     * @param sdssDasRoot
     *            the root of the default SDSS Data Archive Server
     * @param run
     *            the run number
     * @param rerun
     *            the rerun number
     * @param camcol
     *            the camera column
     * @param field
     *            the field number
     * @param filter
     *            the filter one of "u", "g", "r", "i", or "z"
     * @param range
     *            the rectangle of the fpC file to read
     * @param redshift
     *            the redshift of the MorphologySourceObject
     */
    public MorphologySourceObject(
            String sdssDasRoot,
            int run,
            int rerun,
            int camcol,
            int field,
            String filter,
            Rectangle range,
            double redshift) {

        // Read range rectangle from fpC file
        String fpcFileName = SDSSUtil.fpCFullFileName(sdssDasRoot, run, rerun,
                camcol, field, filter);
        // Arguments are height, width, then row (y) and column (x) of the corner.
        PixeledImage pi = ImageRepository.getPixeledImage(fpcFileName,
                range.height, range.width, range.y, range.x);

        // Extract source objects
        Extractor extractor = new Extractor(pi);
        // A 5x5 Gaussian kernel with a 2 sigma threshold decides which pixels belong to sources.
        // Only the largest source is kept.
        extractor.setKernel(Extractor.KernelType.GAUSS5x5);
        extractor.setNSigma(2.0);
        SourceObject so = extractor.getLargestSource();
        // Pixel size in arcseconds, stored as size.
        final double sdssPixelSize = 0.4;
        // Extracted sources start unrotated, and distance is always read as a redshift here.
        init(so, sdssPixelSize, 0., redshift, true);
    }

    private void init(SourceObject sourceObject, double size, double theta,
            double distance, boolean distanceIsRedshift) {
        final double flux = sourceObject.getFlux();
        // Zero or negative flux is rejected. A NaN flux passes, because every comparison with NaN
        // is false.
        if (flux <= 0) {
            throw new IllegalArgumentException(
                    "sourceObject must have positive flux but flux=" + flux);
        }
        this.sourceObject = sourceObject;
        this.size = size;
        this.theta = theta;
        this.distance = distance;
        this.distanceIsRedshift = distanceIsRedshift;
    }

    @Override
    public Morphology copy() {
        // The copy keeps the accumulated theta and shares sourceObject.
        MorphologySourceObject retval = new MorphologySourceObject(sourceObject, size,
                theta, distance, distanceIsRedshift);
        return retval;
    }

    @Override
    public boolean equals(Morphology that) {
        return equals(that, false);
    }

    /**
     * Checks run in a fixed order and stop at the first mismatch. chatty prints only that one.
     * Doubles are compared exactly with !=.
     */
    @Override
    public boolean equals(Morphology that, boolean chatty) {
        if (!(that instanceof MorphologySourceObject)) {
            if (chatty) {
                System.out.println("not a MorphologySourceObject: that="+that);
            }
            return false;
        }
        MorphologySourceObject thatMso = (MorphologySourceObject) that;
        if (!sourceObject.equals(thatMso.sourceObject)) {
            if (chatty) {
                System.out.println("the sourceObjects are not equal");
            }
            return false;
        }
        if (distance != thatMso.distance) {
            if (chatty) {
                System.out.println("distances are not equal:  distance="+distance+" thatDistance="+thatMso.distance);
            }
            return false;
        }
        if (distanceIsRedshift != thatMso.distanceIsRedshift) {
            if (chatty) {
                System.out.println("distanceIsRedshift not equal");
            }            
            return false;
        }
        if (theta != thatMso.theta) {
            if (chatty) {
                System.out.println("theta not equal");
            }            
            return false;
        }
        if (size != thatMso.size) {
            if (chatty) {
                System.out.println("size not equal");
            }            
            return false;
        }
        return true;
    }

    /**
     * @param thetaDegrees
     *            An angle (degrees)
     */
    @Override
    public void rotate(double thetaDegrees) {
        theta += thetaDegrees;
    }

    /**
     * @return An angle (degrees)
     */
    public double getTheta() {
        return theta;
    }

    @Override
    public void shear(double gamma1, double gamma2) {
        // Shear is not supported for pixel-based morphologies.
        throw new UnsupportedOperationException();
    }

    /**
     * Makes a <code>DetectorObjectComposite</code> of the
     * {@link MorphologySourceObject}. Fluxes are integrated with a drizzle
     * from the <code>SourceObject</code> pixels to the detector pixels.
     * 
     * 
     * @param row
     *            nominally the center row of the {@link MorphologySourceObject}
     * @param col
     *            nominally the center colum of the {@link MorphologySourceObject}
     * @param nPhoton
     *            the number of detected photons that will be put into the
     *            <code>DetectorObjectComposite</code>
     * @param detectorSize
     *            the size of a detector pixel in arcseconds
     * @param profileNames
     *            the names of the profiles to fit
     * @param smoothRadius
     *            pixels near the edge will be smoothed with a Gaussian kernel,
     *            with a diameter=2*smoothRadius+1
     * @param plotFileName
     *            optional plot file name for plotting a PixeledImage of the
     *            DetectorObjectComposite
     * @return the {@link DetectorObjectComposite} made from the
     *         {@link MorphologySourceObject}
     */
    public DetectorObjectComposite makeDoc(double row, double col,
            double nPhoton, double detectorSize, String[] profileNames,
            int smoothRadius, String plotFileName) {

        // Glyphs are collected only when a plot is requested. The glyphs.add below is guarded by
        // the same condition.
        final ArrayList<ImageGlyph> glyphs;
        if (plotFileName != null) {
            glyphs = new ArrayList<ImageGlyph>();
        } else {
            glyphs = null;
        }

        // The windowed centroid is preferred. Each axis falls back to the plain centroid on its
        // own when it is NaN.
        double colSo = sourceObject.getXWin();
        double rowSo = sourceObject.getYWin();
        if (Double.isNaN(colSo)) {
            colSo = sourceObject.getX();
        }
        if (Double.isNaN(rowSo)) {
            rowSo = sourceObject.getY();
        }

        final int xMin = sourceObject.getXMin();
        final int xMax = sourceObject.getXMax();
        final int yMin = sourceObject.getYMin();
        final int yMax = sourceObject.getYMax();
        // The bounding box is inclusive, hence the +1. For example, xMin 10 and xMax 14 give 5
        // columns.
        final PixeledImage piSo = new PixeledImage(1 + yMax - yMin, 1 + xMax
                - xMin);
        // The origin is set so piSo is indexed in the same row and column frame as the source
        // image.
        piSo.setRow0Col0(yMin, xMin);
        // Only the source's own pixels are copied. Other pixels in the box are not set here.
        for (Point p : sourceObject.getPoints()) {
            int r = p.y;
            int c = p.x;

            final double value = sourceObject.getPixeledImage()
                    .getByRowCol(r, c);
            piSo.setByRowCol(r, c, value);
        }

        // Both transforms share this reference point, so they map into the same tangent plane.
        final double raRef = 180.;
        final double decRef = 0.;
        // size/3600 turns arcseconds into degrees. The frame is centred on the centroid and
        // rotated by theta.
        final TransformTangentPlaneA7 sourceTransform = new TransformTangentPlaneA7(
                colSo, rowSo, raRef, decRef, size / 3600., theta, 0.);

        //What are the min/max of the MorphlogySourceObject in the SourceObject
        //pixel frame?
        double rowSoMin = 0.;
        // Extents start at 0, so the range always includes the centroid.
        double rowSoMax = 0.;
        double colSoMin = 0.;
        double colSoMax = 0.;
        final double ct = Math.cos(Math.toRadians(theta));
        final double st = Math.sin(Math.toRadians(theta));
        for (Point p : sourceObject.getPoints()) {
            // Pixel centres sit at +0.5. Offsets are rotated by theta, the same as
            // sourceTransform.
            final double dr = (p.y + 0.5) - rowSo;
            final double dc = (p.x + 0.5) - colSo;
            final double c = +ct * dc - st * dr;
            final double r = +st * dc + ct * dr;
            rowSoMin = Math.min(rowSoMin, r);
            colSoMin = Math.min(colSoMin, c);
            rowSoMax = Math.max(rowSoMax, r);
            colSoMax = Math.max(colSoMax, c);
        }

        //What are the boundaries of the DetectorObjectComposite? 
        final double scaling = size / detectorSize;
        // floor and ceil round outward so the whole rotated extent fits. For example, row 50 with
        // scaled extents -3.2 to 4.1 gives rows 46 to 55 and nRow 9.
        final int rowMin = (int)Math.floor(row + scaling * rowSoMin);
        final int rowMax = (int)Math.ceil(row + scaling * rowSoMax);
        final int colMin = (int)Math.floor(col + scaling * colSoMin);
        final int colMax = (int)Math.ceil(col + scaling * colSoMax);

        final int nRow = rowMax - rowMin;
        final int nCol = colMax - colMin;

        final PixeledImage pi = new PixeledImage(nRow, nCol);
        // rowMin and colMin are already integers, so these floors change nothing.
        final int destinationCol0 = (int)Math.floor(colMin);
        final int destinationRow0 = (int)Math.floor(rowMin);
        pi.setRow0Col0(destinationRow0, destinationCol0);
        // The destination is centred on (col, row) and is unrotated.
        final TransformTangentPlaneA7 destinationTransform = new TransformTangentPlaneA7(
                col, row, raRef, decRef, detectorSize / 3600., 0., 0.);
        PixeledImage.drizzle(pi, destinationTransform, piSo, sourceTransform, 1.);
        final double piSum = pi.getSum();
        // This rescales the drizzled image to sum to nPhoton. A zero sum gives an infinite or NaN
        // factor.
        final double fluxFactor = nPhoton / piSum;
        pi.multiplyScalar(fluxFactor);

        //make a mask for pi, set = 1 (in image of sourceObjet)
        final PixeledImage piOnes = new PixeledImage(sourceObject
                .getPixeledImage());
        piOnes.setScalar(0.);
        for (Point p : sourceObject.getPoints()) {
            piOnes.setByRowCol(p.y, p.x, 1.);
        }

        //drizzle piOnes (similar to what we do for pi), 
        final PixeledImage piMask = new PixeledImage(nRow, nCol);
        piMask.setRow0Col0(destinationRow0, destinationCol0);
        // Using the same transforms lets the mask line up pixel for pixel with pi.
        PixeledImage.drizzle(piMask, destinationTransform, piOnes, sourceTransform, 1.);

        //How many source pixels does each destination (drizzled) pixel 
        //see?
        final double sourceArcsecPerPixel = sourceTransform.arcsecPerPixel();
        final double destinationArcsecPerPixel = destinationTransform
                .arcsecPerPixel();
        // The squared ratio of pixel scales. For example, 0.2 and 0.4 arcsec give 0.25, so the
        // threshold is 0.2475.
        final double factor = Math.pow(destinationArcsecPerPixel
                / sourceArcsecPerPixel, 2);
        double threshold = 0.99 * factor;
        if (profileNames.length == 0) {
            // With no profiles to fit, the 0.99 cut is dropped.
            threshold = 0.;
        }
        //Make a  SourceObject and DetectorObject from the filtered profile
        final SourceObject dso = new SourceObject(pi, piMask, threshold);
        final ArrayList<DetectorObject> detectorObjects = dso
                .fitProfiles(profileNames);

        // A radius of 2 gives 5. A radius of 0 gives 1, which skips the convolution.
        final int smoothDiameter = 2 * smoothRadius + 1;

        //Fill an image, padded by smoothRadius, with the fitted fluxes
        final DetectorObjectComposite doc = new DetectorObjectComposite(row,
                col, detectorObjects, dso, null);
        // Padding of smoothRadius on each side, plus 1 for the inclusive bounds.
        final int nc = dso.getXMax() - dso.getXMin() + 2 * smoothRadius + 1;
        final int nr = dso.getYMax() - dso.getYMin() + 2 * smoothRadius + 1;
        final int c0 = dso.getXMin() - smoothRadius;
        final int r0 = dso.getYMin() - smoothRadius;
        PixeledImage pi2 = new PixeledImage(nr, nc);
        pi2.setRow0Col0(r0, c0);
        for (int r = pi2.getRowMin(); r < pi2.getRowMax(); r++) {
            for (int c = pi2.getColumnMin(); c < pi2.getColumnMax(); c++) {
                final double value = doc.getFluxInPixel(r, c);
                pi2.setByRowCol(r, c, value);
            }
        }
        if (smoothDiameter > 1) {
            // The kernel centre is a half-pixel value, for example 2.5 for a diameter of 5.
            DetectorObjectProfile dop = new DetectorObjectProfile(smoothDiameter / 2., smoothDiameter / 2., 1., "gauss", 1.,
                    0., 0., profiles);
            PixeledImage kernel = dop.makePixeledImage(smoothDiameter, 4);
            pi2 = pi2.convolveFftw(kernel);
        }

        //Keep the smoothed values near the edge and the drizzled values inside
        final ArrayList<Point> points = new ArrayList<Point>();
        // Pixels within smoothRadius of the edge keep the smoothed fitted values. The edge test
        // runs first, so it wins over the interior test. Interior pixels of dso get the drizzled
        // value. All other pixels are left out of points.
        final SourceObject dsoEdge = dso.getEdgePixels();
        for (int r = pi2.getRowMin(); r < pi2.getRowMax(); r++) {
            for (int c = pi2.getColumnMin(); c < pi2.getColumnMax(); c++) {
                final double distanceToEdge = dsoEdge.getClosestDistance(c, r);
                if (distanceToEdge < smoothRadius) {
                    Point point = new Point(c, r);
                    points.add(point);
                    if (plotFileName != null) {
                        ImageGlyph glyph = new SimplePixelMark(r, c);
                        glyphs.add(glyph);
                    }
                } else if (dso.getClosestDistance(c, r) == 0.) {
                    Point point = new Point(c, r);
                    points.add(point);
                    final double value = pi.getByRowCol(r, c);
                    pi2.setByRowCol(r, c, value);
                }
            }
        }

        if (plotFileName != null) {
            ScaleTable scaleTable = new ScaleTable(pi2);
            ColorTable colorTable = new ColorTable();
            PixeledImagePlot pip = new PixeledImagePlot(pi2, scaleTable,
                    colorTable);
            final BufferedImage bufferedImage = pip.makeBufferedImage(400,
                    0.8, glyphs);
            ImageRepository.toPng(plotFileName, bufferedImage);
        }
        //The filtered SourceObject keeps the fit values of dso
        SourceObject filteredSourceObject = new SourceObject(pi2, points);
        // pi2 is a new image, so the fit results are carried over from dso explicitly.
        filteredSourceObject.setFitValues(dso);

        //Make filtered DetectorObjectComposite
        DetectorObjectComposite retval = new DetectorObjectComposite(row, col,
                detectorObjects, filteredSourceObject, null);
        return retval;
    }

    /**
     * returns a DetectorObject fitted with exponential and de Vaucouleurs
     * profiles
     * 
     * @param row
     *            The row of the center of the DetectorObject on the PixelImage
     *            (pixels)
     * @param col
     *            The column of the center of the DetectorObject on the
     *            PixelImage (pixels)
     * @param counts
     *            The total counts in the DetectorObject (counts)
     * @param pixelSizeArcseconds
     *            The detector pixel size (arcsec/pixel)
     * @return a DetectorObject fitted with exponential and de Vaucouleurs
     *         profiles
     */

    @Override
    public DetectorObject makeDosb(double row, double col, double counts,
            double pixelSizeArcseconds) {

        // The profile set is fixed, smoothing radius is 2, and there is no plot.
        final String[] profileNames = { "exp", "deVauc" };
        DetectorObject retval = makeDoc(row, col, counts, pixelSizeArcseconds,
                profileNames, 2, null);
        return retval;
    }

    public SourceObject getSourceObject() {
        return sourceObject;
    }

    /**
     * 
     * @param profileNames
     *            the names of the profiles to fit
     * @return The half light radius of the MorphologySourceObject
     */
    public double getHalfLightRadius(String[] profileNames) {
        // Rendering at the object's own pixel size makes scaling 1. One photon and no smoothing
        // are used.
        DetectorObjectComposite doc = makeDoc(0, 0, 1, size, profileNames, 0,
                null);
        final double nPhoton = doc.getNPhoton();
        if (nPhoton <= 0) {
            throw new IllegalArgumentException("nPhoton=" + nPhoton);
        }
        final double sky = 0;
        double fluxRatioPrevious = 0.;
        double fluxRatio = 0.;
        double r = 0.;
        // The aperture radius grows in 1-pixel steps. The loop ends only once the aperture holds
        // half the flux.
        do {
            fluxRatioPrevious = fluxRatio;
            r++;
            final double flux = doc.getApertureFlux(r, sky);
            fluxRatio = flux / nPhoton;
        } while (fluxRatio < 0.5);
        // Linear interpolation between the last two radii. For example, 0.4 at r=2 and 0.6 at r=3
        // give 2.5 pixels, and multiplying by size gives arcseconds.
        double retval = r - 1. + ((0.5 - fluxRatioPrevious) / (fluxRatio - fluxRatioPrevious));
        retval *= size;
        return retval;
    }

}
