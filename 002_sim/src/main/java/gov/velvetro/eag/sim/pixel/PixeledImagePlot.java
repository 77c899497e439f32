/*
 * Renders a PixeledImage as a picture, turning each pixel value into a color by passing it through
 * the ScaleTable lookup, truncating the result to an int and using that as the ColorTable key. The
 * three tables are stored once by the constructor and shared by every rendering path. getChart
 * builds a JFreeChart scatter plot with one rectangle annotation per pixel, and toPng saves that
 * chart as a PNG. makeBufferedImage paints a new image through an affine transform,
 * plotInBufferedImage paints blocks into an existing image, and makePng writes an enlarged or
 * block-averaged PNG. main reads command-line options, builds the tables and writes one PNG.
 */
package gov.velvetro.eag.sim.pixel;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.UnflaggedOption;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.wcs.TransformLinear;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYShapeAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Class to convert PixeledImage plus ScaleTable plus ColorTable to a plot and Image
 * For example: to create a Buffered Image from a PixeledImage use
 * <code>
 * PixeledImagePlot pip = new PixeledImagePlot(pi, st, ct);
 * BufferedImage bufferedImage = pip.makeBufferedImage(width, 1.0, null);
 * ImageRepository.toPng(outputFileName, bufferedImage);
 * </code>
 */
public class PixeledImagePlot {
    /**
     * Image read by every rendering method; the loops visit rows from getRowMin up to but not
     * including getRowMax, and likewise for columns.
     */
    private PixeledImage pi;
    /**
     * Maps a raw pixel value to a number whose int truncation is used as the color key.
     */
    private ScaleTable st;
    /**
     * Gives the color for a truncated scaled value; a null result makes every rendering method
     * throw an Error.
     */
    private ColorTable ct;

    /**
     * Only assigns the references, so later changes to these objects show up in later renders.
     */
    public PixeledImagePlot(PixeledImage piParm, ScaleTable stParm, ColorTable ctParm) {
        pi = piParm;
        st = stParm;
        ct = ctParm;
    }

    /**
     * Builds the chart with green mask markers, saves it to fName and returns it so the caller can
     * reuse it.
     */
    public JFreeChart toPng(String fName, int width) {
        JFreeChart chart = getChart();

        // Keeps the image aspect ratio, truncating: width 500 with 100 rows and 250 columns gives
        // height 200.
        int height = (int) ( ((double) width) 
                           * (pi.getRowCount()) 
                           / (pi.getColumnCount()) 
                           );

        try {
            ChartUtilities.saveChartAsPNG(new File(fName), chart, width, height);
        } catch (IOException ex) {
            // The IOException is rethrown as an unchecked Error, so callers see no checked
            // exception.
            throw new Error(ex);
        }

        return chart;
    }

    /**
     * The image width is fixed by the caller and the height follows from the row to column ratio;
     * zoom and glyphs change only what is drawn, not the image size.
     */
    public BufferedImage makeBufferedImage(int width, double zoom, ArrayList<ImageGlyph> glyphs) {

        // Example: width 500 and 250 columns give 2.0 pixels per pixel unit, and 100 rows give
        // height 200.
        double pixelsPerUnit = ( (double) width) / (pi.getColumnCount());
        int height = (int) (pixelsPerUnit * (pi.getRowCount()));

        BufferedImage bufferedImage 
                    = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        AffineTransform af = new AffineTransform();

        // First scale units to pixels, flip row order
        af.scale(pixelsPerUnit, -pixelsPerUnit);
        // Points pass through these steps in reverse order: the map offset is removed, the zoom is
        // applied about the center, the result moves down by the row count and is scaled with y
        // negated. With zoom 1, row0 lands on device y = height (the bottom) and row0 + rowCount
        // lands on y = 0, so rows grow upward.
        af.translate(0, -(pi.getRowCount()));
        // Zoom map centered in center of image
        af.translate( (pi.getColumnCount()) / 2.0, (pi.getRowCount()) / 2.0);
        // A zoom above 1 enlarges about the map center, and pixels pushed past the edges are
        // clipped; a zoom below 1 leaves the blue background showing around the map.
        af.scale(zoom, zoom);
        af.translate(-(pi.getColumnCount()) / 2.0, -(pi.getRowCount()) / 2.0);
        // Account for map offset
        af.translate(-pi.getCol0(), -pi.getRow0());

        //  Get grapics2D object  to draw onto bufferedImage
        Graphics2D g2d = bufferedImage.createGraphics();

        //  Set default Stroke to 1 pixel width
        double strokeWidth = (1.0 / pixelsPerUnit) / zoom;
        // The stroke is given in user units, so dividing by the total scale (pixelsPerUnit times
        // zoom) makes lines one device pixel wide.
        BasicStroke stroke = new BasicStroke( (float) strokeWidth);
        g2d.setStroke(stroke);

        //  Set default color to blue, default to fill a rectangle with blue
        g2d.setColor(Color.blue);
        // Painted before the transform is set, so it covers the whole image in device pixels.
        g2d.fillRect(0, 0, width, height);

        //  Tell g2d object (renderer?) the transform
        g2d.setTransform(af);

        //  Different objects to be rendered will need to reset paint color as required
        Color defaultColor = g2d.getColor();

        //--------  Fill the pixels with color --------------------------------
        for (int row = pi.getRowMin(); row < pi.getRowMax(); row++) {
            // fillRect(col, row) puts columns on x.
            for (int col = pi.getColumnMin(); col < pi.getColumnMax(); col++) {
                // The pipeline runs value, then ScaleTable lookup, then int truncation, then
                // ColorTable; a scaled value of 37.8 uses key 37.
                double value = pi.getByRowCol(row, col);
                double scaledValue = st.lookup(value);
                Color color = ct.get( (int) scaledValue);
                if (null == color)
                    throw new Error(" scaledValue=" + scaledValue
                                    + " return null color for ct=" + ct);
                g2d.setColor(color);
                // Each pixel is a 1 by 1 square in user units, which the transform stretches to
                // pixelsPerUnit device pixels on each side.
                g2d.fillRect(col, row, 1, 1);        

            }
        }
        //  Default fill color may have been changed, reset
        g2d.setColor(defaultColor);
        // Glyphs are drawn after the pixels so they lie on top; they get the same transform and
        // the restored blue color, and a null list skips them.
        if (null != glyphs) {
            for(ImageGlyph glyph: glyphs) {
                glyph.render(g2d);
            }
        }

        g2d.dispose();

        return bufferedImage;
    }

    /**
     * Draws into the caller's image without clearing it. The image's pixel grid and the source
     * grid are related through a shared millimeter space defined by the two transforms.
     */
    public void plotInBufferedImage(BufferedImage bufferedImage, 
                                     TransformLinear biColRowToMm,
                                     TransformLinear colRowToMm,
                                     ArrayList<ImageGlyph> glyphs
                                    ) {

        //---- Make Affine transform to convert mm to 
        //     image pixels where image row 0 is at the top
        //     and grow downward
        AffineTransform af = new AffineTransform();
        // Together with the next line this maps y to height - y, so a target row measured upward
        // from the bottom becomes a device row measured down from the top.
        af.scale(1.0, -1.0);
        af.translate(0,  -bufferedImage.getHeight());
        // Source column/row go to millimeters through the forward transform, then to target
        // column/row through the inverse; concatenate applies the last added transform first.
        af.concatenate(biColRowToMm.getInverse());
        af.concatenate(colRowToMm.getForward());

        //---- Set up Graphics2D object -------------------------------------
        //  Get grapics2D object  to draw onto bufferedImage
        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.setTransform(af);

        // Remember the default color so it can be restored
        Color defaultColor = g2d.getColor();


        //---- Draw rectangles at selected size
        int step = (int) (biColRowToMm.arcsecPerPixel()/colRowToMm.arcsecPerPixel());
        // The block edge, in source pixels, is the ratio of target to source arcsec per pixel,
        // truncated: 3.0 over 1.0 gives 3. A finer target truncates to 0, and this raises it to 1
        // so the loops still advance.
        step = Math.max(1, step);
        for (int row = pi.getRowMin(); row < pi.getRowMax(); row += step) {
            for (int col = pi.getColumnMin(); col < pi.getColumnMax(); col += step) {
                // One sample stands for the whole block; with step 3 it is read at row + 1.5 and
                // col + 1.
                double value = pi.getByRowCol(row + step/2.0, col + step/2);
                double scaledValue = st.lookup(value);
                Color color = ct.get( (int) scaledValue);
                if (null == color)
                    throw new Error(" scaledValue=" + scaledValue
                                    + " return null color for ct=" + ct);
                g2d.setColor(color);
                // The block is step by step source pixels, which the transform maps to about one
                // target pixel.
                g2d.fillRect(col, row, step, step);        
            }
        }
        //  Default fill color may have been changed, reset
        g2d.setColor(defaultColor);

        //---- Add any Glyph objects -----------------------------------------
        if (null != glyphs) {
            for(ImageGlyph glyph: glyphs) {
                glyph.render(g2d);
            }
        }

        g2d.dispose();
    }

    /**
     * makeLarge draws each source pixel as a groupSize square; otherwise each groupSize square of
     * source pixels is averaged into one output pixel. groupSize must be positive, since 0 makes
     * the integer divisions throw. No transform is set, so source row 0 is the top row of the PNG.
     */
    public void makePng(String fName, int groupSize, boolean makeLarge, double completedFraction) {

        int width = pi.getColumnCount();
        int height = pi.getRowCount();

        if (makeLarge) {
            width = width * groupSize;
            height = height * groupSize;
        } else {
            // Integer division drops leftover edge pixels: 250 columns with groupSize 4 give 62
            // output columns, and source columns 248 and 249 are never read.
            width = width / groupSize;
            height = height / groupSize;
        }

        BufferedImage bufferedImage 
                    = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        //  Get grapics2D object  to draw onto bufferedImage
        Graphics2D g2d = bufferedImage.createGraphics();

        // In both modes the loops run over the source pixel counts when makeLarge is set and over
        // the reduced output counts otherwise.
        for (int cw = 0; cw < (makeLarge ? width / groupSize : width); cw++) {
            for (int rh = 0; rh < (makeLarge ? height / groupSize : height); rh++) {
                Color color;
                if (makeLarge) {
                    // Indices are passed without adding row0 or col0, so (0, 0) is the first
                    // stored pixel.
                    double value = pi.getByRowColNoOffset(rh, cw);
                    double scaledValue = st.lookup(value);
                    color = ct.get( (int) scaledValue);
                    if (null == color)
                        throw new Error(" scaledValue=" + scaledValue
                                        + " return null color for ct=" + ct);
                    g2d.setColor(color);
                    g2d.fillRect(cw * groupSize, rh * groupSize, groupSize, groupSize);        

                } else {
                    // Average the group of source pixels into one output pixel
                    double value = 0.0;
                    // With groupSize 4, output pixel (cw 2, rh 1) sums source columns 8 to 11 and
                    // rows 4 to 7, 16 values.
                    for (int cpre = cw * groupSize; cpre < (cw + 1) * groupSize; cpre++) {
                        for (int rpre = rh * groupSize; rpre < (rh + 1) * groupSize; rpre++) {
                            value = value + pi.getByRowColNoOffset(rpre, cpre);
                        }
                    }

                    // The sum is averaged before scaling, so the color reflects the mean value and
                    // not the mean color.
                    value = value / (groupSize * groupSize);


                    double scaledValue = st.lookup(value);
                    color = ct.get( (int) scaledValue);
                    if (null == color)
                        throw new Error(" scaledValue=" + scaledValue
                                        + " return null color for ct=" + ct);
                    g2d.setColor(color);
                    g2d.fillRect(cw, rh, 1, 1);        
                }
            }
        }
        // NaN means no progress bar. Otherwise a 10-pixel black band is drawn over the top rows
        // and then partly covered with white.
        if (!Double.isNaN(completedFraction)) {
            int progressBarHeight = 10;
            g2d.setColor(Color.black);
            g2d.fillRect(0, 0, width, progressBarHeight);        
            g2d.setColor(Color.white);
            // The white part is truncated: width 200 and fraction 0.35 give 70 white pixels; a
            // fraction above 1 overruns the image edge and is clipped.
            g2d.fillRect(0, 0, (int) (width * completedFraction), progressBarHeight);        
        }

        g2d.dispose();

        writeBufferedImage(fName, bufferedImage);
        
    }

    /**
     * Writes PNG data to fName whatever its extension, and turns an IOException into an Error.
     */
    public static void writeBufferedImage(String fName, BufferedImage bufferedImage) 
                            throws Error {
        File pngFile = new File(fName);
        try {
            ImageIO.write(bufferedImage, "png", pngFile);
        } catch (IOException ex) {
            throw new Error(ex);
        }
    }

    /**
     * Same as getChart with green X marks on masked pixels.
     */
    public JFreeChart getChart() {
        return getChart(Color.GREEN);
    }

    public JFreeChart getChart(Color pixelMarkerColor) {
        // The dataset has no series; every pixel is drawn as an annotation, so the axes get
        // explicit ranges below.
        XYDataset xyds = new XYSeriesCollection();
        JFreeChart chart
                = ChartFactory.createScatterPlot("",
                    "col",
                    "row",
                    xyds,
                    PlotOrientation.VERTICAL,
                    true,
                    true,
                    true);

        XYPlot xyplot = chart.getXYPlot();

        // Set up the axis ranges
        NumberAxis domainAxis = (NumberAxis) chart.getXYPlot().getDomainAxis();
        // The axis ranges run from the min to the max values, so the 1-unit squares exactly fill
        // the plot.
        domainAxis.setRange(pi.getColumnMin(), pi.getColumnMax()); 
        NumberAxis rangeAxis = (NumberAxis) chart.getXYPlot().getRangeAxis();
        rangeAxis.setRange(pi.getRowMin(), pi.getRowMax()); 

        Shape shape;
        XYShapeAnnotation xysa;
        int c, r;
        double value;
        double scaledValue;
        Stroke stroke = new BasicStroke();
        Color color;

        double pixelSize = 1.0;
        BigInteger zero = BigInteger.ZERO;

        for (c = pi.getColumnMin(); c < pi.getColumnMax(); c++) {
            for (r = pi.getRowMin(); r < pi.getRowMax(); r++) {
                value = pi.getByRowCol(r, c);
                scaledValue = st.lookup(value);
                color = ct.get( (int) scaledValue);
                if (null == color)
                    throw new Error(" scaledValue=" + scaledValue
                                    + " return null color for ct=" + ct);
                // pixelSize is 1.0 cast to int, giving a 1 by 1 square at (c, r) whose outline and
                // fill both use the pixel color.
                shape = new Rectangle(c, r, (int) pixelSize, (int) pixelSize);
                xysa = new XYShapeAnnotation(shape, stroke, color, color);
                xyplot.addAnnotation(xysa);
                // A nonzero mask value adds two diagonal lines corner to corner, forming an X, so
                // a masked pixel adds three annotations in all.
                BigInteger maskValue  = getMaskValue(pi, r, c);
                if (!zero.equals(maskValue)) {
                    // Mark masked pixels with an X
                    xyplot.addAnnotation(new XYLineAnnotation(c + 0, r + 0, c + 1, r + 1, new BasicStroke(), pixelMarkerColor));
                    xyplot.addAnnotation(new XYLineAnnotation(c + 1, r + 0, c + 0, r + 1, new BasicStroke(), pixelMarkerColor));

                }
            }
        }

        return chart;
    }

    // if row, col are the filter chips row,col (starting at upper left)
    // then they get mapped (by offset) into mask row, col space
    private BigInteger getMaskValue(PixeledImage pi, int row, int col) {
        // With no mask every value is zero, so the chart gets no X marks.
        if (null == pi.getMask()) {
            return BigInteger.ZERO;
        } else {
            // Subtracts the image offset to reach mask indices: with row0 10, image row 12 reads
            // mask row 2.
            return pi.getMask().getByRowCol(row - pi.getRow0(), col - pi.getCol0());
        }
    }

    /**
     * Reads one image from a repository, derives the value range, builds the tables and writes one
     * PNG, either from a BufferedImage or from the JFreeChart chart.
     */
    public static void main(String[] args) throws Exception {
        // Used as the repository option's default; when the option still equals it, the
        // no-argument repository constructor is used.
        String imageRepositoryDefault = "imageRepositoryDefault";

        JSAP jsap = new JSAP();

        Parameter opt;

        opt = new FlaggedOption("bufferedImage").
            setStringParser(JSAP.BOOLEAN_PARSER).
            setDefault("true").
            setRequired(false).
            setLongFlag("bufferedImage");
        jsap.registerParameter(opt);

        opt = new FlaggedOption("factor").
            setStringParser(JSAP.DOUBLE_PARSER).
            setDefault("2.0").
            setRequired(false).
            setShortFlag('f').
            setLongFlag("factor");
        jsap.registerParameter(opt);

        opt = new FlaggedOption("scale").
            setStringParser(JSAP.STRING_PARSER).
            setDefault("histeq").
            setRequired(false).
            setShortFlag('s').
            setLongFlag("scale");
        jsap.registerParameter(opt);

        opt = new FlaggedOption("color").
            setStringParser(JSAP.STRING_PARSER).
            setDefault("rainbow").
            setRequired(false).
            setShortFlag('c').
            setLongFlag("color");
        jsap.registerParameter(opt);

        opt = new FlaggedOption("imageRepository").
            setStringParser(JSAP.STRING_PARSER).
            setDefault(imageRepositoryDefault).
            setRequired(false).
            setShortFlag('r').
            setLongFlag("repository");
        jsap.registerParameter(opt);

        opt = new FlaggedOption("width").
            setStringParser(JSAP.INTEGER_PARSER).
            setDefault("500").
            setRequired(false).
            setShortFlag('w').
            setLongFlag("width");
        jsap.registerParameter(opt);

        // This option and upperValue have no default; they are read only when userSpecified is
        // true, otherwise the image extrema are used.
        opt = new FlaggedOption("lowerValue").
            setStringParser(JSAP.DOUBLE_PARSER).
            setRequired(false).
            setShortFlag('l').
            setLongFlag("lowerValue");
        jsap.registerParameter(opt);

        opt = new FlaggedOption("upperValue").
            setStringParser(JSAP.DOUBLE_PARSER).
            setRequired(false).
            setShortFlag('u').
            setLongFlag("upperValue");
        jsap.registerParameter(opt);

        opt = new UnflaggedOption("inputFileName").
            setStringParser(JSAP.STRING_PARSER).
            setRequired(true);
        jsap.registerParameter(opt);

        opt = new UnflaggedOption("outputFileName").
            setStringParser(JSAP.STRING_PARSER).
            setRequired(true);
        jsap.registerParameter(opt);

        JSAPResult config = jsap.parse(args);
        // On a parse failure the usage text and each raw argument are printed, then the process
        // exits with status 1.
        if (!config.success()) {
            System.err.println();
            System.err.print("Usage: java " + PixeledImagePlot.class.getName());
            System.err.println(" " + jsap.getUsage());
            System.err.println();
            for (int i = 0; i < args.length; i++) {
                System.err.println("args[" + i + "] = " + args[i]);
            }
            System.exit(1);
        }

        String imageRepository = config.getString("imageRepository");
        ImageRepository ir;
        if (imageRepository.equals(imageRepositoryDefault)) {
            ir = new ImageRepository();
        } else {
            ir = new ImageRepository(imageRepository);
        }

        //PixeledImage-------------------------------------------------------------
        PixeledImage pi = ir.getPixeledImage(config.getString("inputFileName"));
        //Extrema---------------------------------------------------------------
        Hashtable<String, Double> extrema = pi.extrema();
        double lowerValue;
        // Starts from the image's own minimum and maximum, so without -l and -u the full data
        // range is mapped.
        lowerValue = (extrema.get("min")).doubleValue();
        if (config.userSpecified("lowerValue")) {
            lowerValue = config.getDouble("lowerValue");
        }
        double upperValue;
        upperValue = (extrema.get("max")).doubleValue();
        if (config.userSpecified("upperValue")) {
            upperValue = config.getDouble("upperValue");
        }
        //ScaleTable-------------------------------------------------------------
        ScaleTable st;
        String scale = config.getString("scale");
        // "linear" and "histeq" choose dedicated constructors, the second of which also receives
        // the image; any other name goes to the name-based constructor along with the factor
        // option.
        if (scale.equals("linear")) {
            st = new ScaleTable(lowerValue, upperValue);
        } else if (scale.equals("histeq")) {
            st = new ScaleTable(pi, lowerValue, upperValue);
        } else {
            double factor = config.getDouble("factor");
            st = new ScaleTable(scale, lowerValue, upperValue, factor);
        }
        //ColorTable-------------------------------------------------------------
        String colorTable = config.getString("color");
        ColorTable ct = new ColorTable(colorTable);
        //  -----------------------------------------------------------------
        PixeledImagePlot pip = new PixeledImagePlot(pi, st, ct);

        //---------------------------------------------------------------------
        String outputFileName =  config.getString("outputFileName");
        int width = config.getInt("width");
        // The default true path uses zoom 1.0 and no glyphs; false writes the chart instead and
        // prints a confirmation.
        if (config.getBoolean("bufferedImage")) {
            BufferedImage bufferedImage = pip.makeBufferedImage(width, 1.0, null);
            ImageRepository.toPng(outputFileName, bufferedImage);
        } else {
            pip.toPng(outputFileName, width);
            System.out.println("done writing outputFileName=" + outputFileName + " with width=" + width);
        }

    }

    //------------------------------------------------------------------------
    public void addXYShapeAnnotations(ArrayList<XYShapeAnnotation> xYShapeAnnotations, XYPlot xyplot) {
        // Adds each annotation in list order to the given plot; it uses none of this object's
        // fields.
        for (XYShapeAnnotation i: xYShapeAnnotations) {
            xyplot.addAnnotation(i);
        }
    }

}
