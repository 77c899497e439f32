package gov.velvetro.eag.sim.extractor;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import gov.velvetro.eag.sim.pixel.ColorTable;
import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.PixeledImagePlot;
import gov.velvetro.eag.sim.pixel.PixeledMask;
import gov.velvetro.eag.sim.pixel.Profiles;
import gov.velvetro.eag.sim.pixel.ScaleTable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYShapeAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.plot.XYPlot;

/**
 * Finds sources by thresholding the image, smoothed if a kernel is set, and grouping connected
 * above-threshold pixels into islands. In segment, 0 marks background and a positive value is an
 * island label. bigList.get(k) holds the pixels of one island, each as Point(x = column, y = row).
 */
public class Extractor implements Iterable<SourceObject>{

    /** for Profile fits
     * 
     */
    private Profiles profiles = new Profiles();
    private PixeledImage pi;
    private PixeledImage kernel;
    
    public static enum KernelType {
       DEFAULT3x3, GAUSS3x3, GAUSS5x5
    }
    private PixeledImage smoothed = null;
    private PixeledImage segment = null;
    private double threshold;
    private int minPixels = 4;
    private ArrayList<ArrayList<Point>> bigList = null;
    private int largest = -1;
    /**
     * Half-axis multiplier for the drawn ellipses and axis lines; it is static, so every instance
     * shares it.
     */
    private static double scale = 3.0;
    private double sky = 0;
    private double skySigma = 0;
    private boolean skyFound = false;
    private double nSigma = 3.0;
    /**
     * Each do* color switches on one chart overlay, and null leaves that overlay out. They are
     * static, so they apply to every Extractor.
     */
    public static Color doBoundingBox = null;
    public static Color doPixelDetection = null;
    public static Color doABAxes = null;
    public static Color doEllipse = null;
    public static Color doPixelOutline = null;
    public static Color doText = null;
    /**
     * While true, the next getSegment estimates the sky and sets the threshold to sky + nSigma *
     * skySigma, which also turns this flag off. Set it back to true to redo that with a new
     * nSigma.
     */
    public boolean doSky = true;
    private ArrayList<Hashtable<String,Number>> skyFindings = new ArrayList<Hashtable<String,Number>>();

    public Extractor(PixeledImage pi) {
        this.pi = pi;
    }

    public PixeledImage getSmoothed() {
        if(smoothed == null)
            doSmoothing();

        return this.smoothed;
    }
    
    /**
     * Dropping the cached smoothed image makes the next getSmoothed convolve with this kernel.
     */
    public void setKernel(PixeledImage kernel) {
        this.kernel = kernel;
        smoothed = null;
    }

    public void setKernel(KernelType type) {
        switch(type) {
        case DEFAULT3x3:
            kernel = new PixeledImage(new double[][]{
                    {1, 2, 1},
                    {2, 4, 2},
                    {1, 2, 1}
            });
            break;
        case GAUSS3x3:
            kernel = makeGaussKernel(3,3);
            break;
        case GAUSS5x5:
            kernel = makeGaussKernel(5,5);
            break;
        default:
            break;
        }

        // Scales the weights to sum to 1. The 3x3 default sums to 16, so each weight becomes w/16.
        kernel.multiplyScalar(1.0/kernel.getSum());
        smoothed = null;
    }

    /**
     * Renders a unit gauss profile centred on the grid, e.g. at (1.5, 1.5) for 3x3. The caller
     * normalizes it.
     */
    private PixeledImage makeGaussKernel(int nRow, int nCol) {
        
        DetectorObjectProfile dop = new DetectorObjectProfile(nRow/2., nCol/2., 1.
                , "gauss", 1., 0., 0., profiles);
        PixeledImage piTemp = new PixeledImage(nRow, nCol);
        dop.renderToPixeledImage(piTemp, 10);
        
        return piTemp;
    }

    /**
     * Clearing segment forces relabelling at the new threshold. Turning doSky off keeps getSegment
     * from replacing this threshold with the sky-based one.
     */
    public void setAbsoluteThresh(double threshold) {
        segment = null;
        this.threshold = threshold;
        doSky = false;
    }
    
    public void setMinPixels(int minPixels) {
        this.minPixels = minPixels;
    }
    
    public PixeledImage getPi(){
        return pi;
    }

    /**
     * Labels islands in one row-major pass, looking only at the pixel above and the pixel to the
     * left, so pixels join on shared edges only. A pixel counts only if its smoothed value is
     * strictly above threshold. The result is cached until the threshold changes.
     */
    public PixeledImage getSegment() {

        if(doSky) {
            calculateSky();
            // e.g. sky 100, skySigma 5 and nSigma 3 give a threshold of 115.
            double thresh = sky + nSigma * skySigma;
            setAbsoluteThresh(thresh);
        }

        if(segment == null) {
            segment = new PixeledImage(pi.getRowCount(), pi.getColumnCount());
            segment.setRow0Col0(pi.getRow0(), pi.getCol0());
            
            // create a empty arraylist of arraylist
            bigList = new ArrayList<ArrayList<Point>>();
            
            // smooth the image using a specified kernel
            getSmoothed();
            
            for(int i=this.smoothed.getRowMin(); i<this.smoothed.getRowMax(); i++) {
                
                for(int j=this.smoothed.getColumnMin(); j<this.smoothed.getColumnMax(); j++) {
                    
                    double temp=this.smoothed.getByRowCol(i, j);
                    if((temp-threshold)>0) {
                        // Both neighbours were visited earlier in this scan, so they already carry
                        // labels.
                        if(segment.getByRowCol(i-1, j)>0. || segment.getByRowCol(i, j-1)>0.) {
                            
                            // if the pixel above and the pixel to the left are in the same blob
                            if(segment.getByRowCol(i-1, j) == segment.getByRowCol(i, j-1)) {
                                
                                // add the current pixel to the appropriate island
                                int value = (int) segment.getByRowCol(i-1, j);  
                                // Labels are 1-based so that 0 can mean background; label n lives
                                // at bigList index n-1.
                                bigList.get(value-1).add(new Point(j, i));
                                segment.setByRowCol(i, j, value);
                                
                                // the above pixels are above threshold and the pixel to the left is below, 
                                // so add the current pixel to the island with the above pixels
                            } else if(segment.getByRowCol(i-1, j)>0. && segment.getByRowCol(i, j-1)==0.) {
                                int value = (int) segment.getByRowCol(i-1, j);
                                bigList.get(value-1).add(new Point(j, i));
                                segment.setByRowCol(i, j, value);
                                
                                // the above pixels are below threshold, and the left pixel is above threshold,
                                // so add the current pixel to the island with the pixel to the left
                            } else if(segment.getByRowCol(i-1, j)==0. && segment.getByRowCol(i, j-1)>0.) {
                                int value = (int) segment.getByRowCol(i, j-1);
                                bigList.get(value-1).add(new Point(j, i));
                                segment.setByRowCol(i, j, value);
                                
                                // if the two pixels considered are both above threshold, but not the same island,
                                // merge them
                            } else {
                                // This pixel bridges two islands, and the higher label is folded
                                // into the lower one. The emptied list stays in place so the other
                                // labels still match their indexes; cleanUp removes it later.
                                int valueRow = (int) segment.getByRowCol(i-1, j);
                                int valueCol = (int) segment.getByRowCol(i, j-1);

                                //consolidate the islands with the larger index
                                if(valueRow>valueCol) {
                                    
                                    // set the current pixel to the lower number and add it to the appropriate List
                                    segment.setByRowCol(i, j, valueCol);
                                    bigList.get(valueCol-1).add(new Point(j, i));
                              
                                    // change the values for the pixels in the Island you are about to erase 
                                    Iterator<Point> pixelIterator = bigList.get(valueRow-1).iterator();
                                    while(pixelIterator.hasNext()) {
                                        Point pixel = pixelIterator.next();
                                        segment.setByRowCol(pixel.getY(), pixel.getX(), valueCol);
                                    }
                                    
                                    // move the specified island to the correct place in the list
                                    bigList.get(valueCol-1).addAll(bigList.get(valueRow-1));
                                    bigList.get(valueRow-1).clear();

                                } else {
                                    segment.setByRowCol(i, j, valueRow);
                                    bigList.get(valueRow-1).add(new Point(j, i));
                                    
                                    Iterator<Point> pixelIterator = bigList.get(valueCol-1).iterator();
                                    while(pixelIterator.hasNext()) {
                                        Point pixel = pixelIterator.next();
                                        segment.setByRowCol(pixel.getY(), pixel.getX(), valueRow);
                                    }
                                    
                                    bigList.get(valueRow-1).addAll(bigList.get(valueCol-1));
                                    bigList.get(valueCol-1).clear();

                                }
                            }
                        } else {
                            
                            // take a pixel above threshold with no neighboring pixels above threshold
                            // (at the moment, save for added pixels on the current rows
                            // and create a new arraylist for it)
                            ArrayList<Point> list = new ArrayList<Point>();
                            list.add(new Point(j, i));
                            
                            // create a arraylist of this arraylist (makes it easier to delete things)
                            bigList.add(list);
                            
                            // set the pixel to be above threshold
                            segment.setByRowCol(i, j, bigList.size());    
                        }
                    }
                }
            }
            // Runs only on a fresh segmentation, after all merges are done.
            cleanUp();
        }

        return segment;
    }
    
    /**
     * An index at or past the island count gives a source with no pixels instead of throwing.
     */
    public SourceObject getSource(int object) {
        if(bigList==null)
            getSegment();
        
        SourceObject retval;
        if(bigList.size()>object) {
            retval = new SourceObject(pi, bigList.get(object));
        } else {
            retval = new SourceObject(pi, new ArrayList<Point>());
        }
        
        return retval;
    }

    public int getSourceCount() {
        if(bigList==null)
            getSegment();
        
        return bigList.size();
    }
    
    /**
     * Ties keep the lower index. With no islands, index 0 is reported and the returned source has
     * no pixels.
     */
    public SourceObject getLargestSource() {
        int largestObject = 0;
        if(this.smoothed == null) {
            getSmoothed();
        }

        int max = 0;
        if(this.segment == null){
            getSegment();
        }
        
        for(int i=0; i<getSourceCount(); i++) {
            SourceObject source = getSource(i);
            int nPixels = source.getNPixels();
            if(nPixels > max) {
                largestObject = i;
                max = nPixels;
            }
        }
        SourceObject source = getSource(largestObject);

        largest = largestObject;
        return source;
    }
    
    /**
     * Without a kernel, smoothed is pi itself, so thresholding runs on the raw image. getSky may
     * run the sky estimate here, which throws when fewer than 2 pixels survive clipping.
     */
    private void doSmoothing() {
        
        if(kernel != null) {
            this.smoothed = new PixeledImage(pi);

            sky = getSky();
            this.smoothed.convolveIj(kernel, sky);  
        } else {
            this.smoothed = pi;
        }  
    }

    /**
     * Drops islands under minPixels, then compacts bigList so that no empty lists remain.
     */
    private void cleanUp() {
        int emptyCount = -1;
        ArrayList<Integer> empty = new ArrayList<Integer>();
        
        // if an island has less than the threshold number of pixels, delete it.
        for(int i=0; i<bigList.size(); i++) {
            int nPix = bigList.get(i).size();
            if(nPix < minPixels) {
                // Zeroes the pixels so segment no longer shows them in any island.
                for(Point pixel : bigList.get(i)) {
                        segment.setByRowCol(pixel.getY(), pixel.getX(), 0);
                }
                bigList.get(i).clear();
            }
        }
       
        /*
         * Start with the index of the array list and iterate from there.
         * When a NON-EMPTY array list is encountered after an empty one,
         * its pixels are moved into an earlier empty array list.
         * An ArrayList is empty if completely erased.
         */
        for(int i=0; i<bigList.size(); i++) {
            
            //all non-empty array lists
            if(!bigList.get(i).isEmpty()) {
                
                //only once an empty array list has been seen
                if(emptyCount != -1) {
                    
                    Iterator<Point> pixelIterator = bigList.get(i).iterator();
                    while(pixelIterator.hasNext()) {
                        Point pixel = pixelIterator.next();
                        segment.setByRowCol(pixel.getY(), pixel.getX(), empty.get(emptyCount)+1);
                    }

                    // shift the array list contents to the empty array list
                    bigList.get(empty.get(emptyCount)).addAll(bigList.get(i));
                    bigList.get(i).clear();
                    
                    empty.add(i);
                    emptyCount++;
                }
               
            } else {
                // emptyCount indexes into empty, the queue of vacant slots; it starts at the first
                // vacant slot found.
                if(emptyCount==-1) {
                    emptyCount++; 
                }
                
                empty.add(i);
            }
        }
        
        //remove the empty lists
        for(int i=0; i<bigList.size(); i++) {
            // Decrementing i rechecks the index that the next list has just shifted into.
            if(bigList.get(i).isEmpty()) {
                bigList.remove(i);
                i--;
            }
        }
    }
    
    /**
     * Rescans every island on each call.
     */
    public int getLargestObjectNum() {
        
        getLargestSource();
        return largest;        
    }
    
    /**
     * make a chart for the specified region of the image,
     * keeping the aspect ratio of the image.
     * 
     * @param rMin  min row
     * @param cMin  min col
     * @param rMax  max row
     * @param cMax  max col
     * @param ct    color table
     * @param st    scale table
     * @return      a plot, either cropped or with added blank space
     */
    public JFreeChart makeChart(int rMin, int cMin, int rMax, int cMax
            , ColorTable ct, ScaleTable st) {
        if(this.segment == null)
            getSegment();

        // The longer requested span sets one side, and the other side follows the image's aspect
        // ratio using integer division. Example: a 100x200 image with spans of 10 rows and 5
        // columns gives a window of 10 rows by 20 columns. Equal spans take the column branch. The
        // window always starts at (rMin, cMin), so it can reach past rMax or cMax.
        int diffR = rMax-rMin+1;
        int diffC = cMax-cMin+1;
        int height;
        int width;
        if(diffR>diffC) {
            height = diffR;
            width = height*pi.getColumnCount()/pi.getRowCount();
        } else {
            width = diffC;
            height = width*pi.getRowCount()/pi.getColumnCount();
        }

        PixeledImage pix = new PixeledImage(height, width);
        
        pix.setRow0Col0(rMin, cMin);
        for(int row=rMin; row<height+pix.getRow0(); row++) {
            for(int col=cMin; col<width+pix.getCol0(); col++) {
                double value = pi.getByRowCol(row, col);
                pix.setByRowCol(row, col, value);
            }
        }

        PixeledImagePlot plot = new PixeledImagePlot(pix, st, ct);

        // set the color of the masked pixels to class variable doPixelDetection
        JFreeChart chart;
        if(Extractor.doPixelDetection != null) {
            // The mask is in window coordinates, so segment is read with the window's row and
            // column offset added.
            PixeledMask pm = new PixeledMask(pix.getRowCount(), pix.getColumnCount());

            for(int row=0; row<pix.getRowCount(); row++) {
                for(int col=0; col<pix.getColumnCount(); col++) {
                    if(segment.getByRowCol(row+pix.getRow0(), col+pix.getCol0())>0)
                        pm.setByRowCol(row, col, BigInteger.ONE);
                }
            }

            pix.setMask(pm);
            chart = plot.getChart(Extractor.doPixelDetection);
        } else {
            chart = plot.getChart();
        }
        
        XYPlot plotter = chart.getXYPlot();
        ArrayList<XYShapeAnnotation> shapes = new ArrayList<XYShapeAnnotation>();
        ArrayList<XYTextAnnotation> nums = new ArrayList<XYTextAnnotation>();
        ArrayList<XYLineAnnotation> lines = new ArrayList<XYLineAnnotation>();
        
        for(int i=0; i<bigList.size(); i++) {
            SourceObject so = getSource(i);
            // getA and getB are already the semi-axes; they are scaled by scale.
            double a = so.getA();
            double b = so.getB();

            Point min = getMin(i);
            Point max = getMax(i);
            
            int widthX = max.x - min.x;
            int heightY = max.y - min.y;

            // create an ellipse around the extracted starlets
            if(Extractor.doEllipse != null) {
                Ellipse2D.Double ellipse = new Ellipse2D.Double(
                        so.getX() - a*scale,
                        so.getY() - b*scale,
                        2.0*a*scale,
                        2.0*b*scale);

                // create a rotate ellipse which approximates the shape of the source object pixel blob
                AffineTransform affineTransform = new AffineTransform();
                // Theta is in degrees, and the rotation is about the source centre.
                affineTransform.rotate(so.getTheta()*Math.PI/180.0, so.getX(), so.getY());
                Area area = new Area(ellipse);
                Area rotatedEllipse = area.createTransformedArea(affineTransform);
                shapes.add(new XYShapeAnnotation(rotatedEllipse, new BasicStroke(), Extractor.doEllipse));                        
            }

            // create the long and short - axis lines of the ellipse around the source object
            if(Extractor.doABAxes != null) {
                double theta = so.getTheta();
                double cosTheta = Math.cos(Math.toRadians(theta));
                double sinTheta = Math.sin(Math.toRadians(theta));

                double x = so.getX();
                double y = so.getY();
                double x1; 
                double y1; 
                double x0; 
                double y0; 

                // long axis
                x1 = x + a*scale*cosTheta;
                y1 = y + a*scale*sinTheta;
                x0 = x - a*scale*cosTheta;
                y0 = y - a*scale*sinTheta;
                lines.add(new XYLineAnnotation(x0, y0, x1, y1
                        , new BasicStroke(), Extractor.doABAxes));                        

                // short axis
                x1 = x - b*scale*sinTheta;
                y1 = y + b*scale*cosTheta;
                x0 = x + b*scale*sinTheta;
                y0 = y - b*scale*cosTheta;
                lines.add(new XYLineAnnotation(x0, y0, x1, y1
                        , new BasicStroke(), Extractor.doABAxes));                        
            }

            // create the square around the object
            if(Extractor.doBoundingBox != null) {
                // The +1 gives a single-pixel island a 1x1 box.
                Rectangle rect = new Rectangle(min.x, min.y, widthX+1, heightY+1);
                shapes.add(new XYShapeAnnotation(rect, new BasicStroke(), Extractor.doBoundingBox));
            }

            if(Extractor.doText != null) {
                XYTextAnnotation text = new XYTextAnnotation(""+i, so.getX(), so.getY());
                text.setFont(new Font("Arial", Font.BOLD, 16));
                text.setPaint(Extractor.doText);

                // number of digits in the label
                int length = (int)(Math.log10(Math.max(i, 1)) + 1.0);
                // White box behind the label, sized to the window at diffR/30 per digit with
                // integer division. Windows under 30 rows therefore get a zero-size box.
                int pixelW = diffR/30 * length;
                int pixelH =diffR/30;
                Rectangle letter = new Rectangle(
                        (int) (so.getX() - pixelW/2),
                        (int) (so.getY() - pixelH/2),
                        pixelW, pixelH);
                shapes.add(new XYShapeAnnotation(letter, new BasicStroke(), Color.white, Color.WHITE));

                nums.add(text);
            }                    
        }

        // draw a line around the edge of the source objects that are found
        if(Extractor.doPixelOutline != null) {
            
            // Adds a unit-length edge on every side where an island pixel meets background,
            // tracing island borders along pixel corners.
            for(int row=segment.getRowMin(); row<segment.getRowMax(); row++) {
                for(int col=segment.getColumnMin(); col<segment.getColumnMax(); col++) {
                    if(segment.getByRowCol(row, col) > 0) {
                        if(segment.getByRowCol(row, col-1) == 0) {
                            XYLineAnnotation line = new XYLineAnnotation(
                                    col, row, col, row+1
                                    ,new BasicStroke(), Extractor.doPixelOutline);
                            lines.add(line);
                        }
                        if(segment.getByRowCol(row+1, col) == 0) {
                            XYLineAnnotation line = new XYLineAnnotation(
                                    col, row+1, col+1, row+1
                                    ,new BasicStroke(), Extractor.doPixelOutline);
                            lines.add(line);
                        }
                        if(segment.getByRowCol(row-1, col) == 0) {
                            XYLineAnnotation line = new XYLineAnnotation(
                                    col, row, col+1, row
                                    ,new BasicStroke(), Extractor.doPixelOutline);
                            lines.add(line);
                        }
                        if(segment.getByRowCol(row, col+1) == 0) {
                            XYLineAnnotation line = new XYLineAnnotation(
                                    col+1, row, col+1, row+1
                                    ,new BasicStroke(), Extractor.doPixelOutline);
                            lines.add(line);
                        }
                    }
                }
            }
        }

        // Shapes are added before the text so that the white label boxes sit under the numbers.
        Iterator<XYShapeAnnotation> shapeIterator = shapes.iterator();
        while(shapeIterator.hasNext()) {
            XYAnnotation shape = shapeIterator.next();
            plotter.addAnnotation(shape);
        }

        for(int i=0; i<nums.size(); i++) {
            plotter.addAnnotation(nums.get(i));
        } 

        Iterator<XYLineAnnotation> lineIterator = lines.iterator();
        while(lineIterator.hasNext()) {
            XYAnnotation line = lineIterator.next();
            plotter.addAnnotation(line);
        }

        return chart;
    }
    
    
    /**
     * Uses make chart to create a chart for the specified source object
     * 
     * @param sourceObject  number of the source object
     * @param ct            color table
     * @param st            scale table
     * @return              a chart with the source object filling the space
     */
    public JFreeChart makeChart(int sourceObject, ColorTable ct, ScaleTable st) {
        if(this.segment == null)
            getSegment();

        // getMin and getMax return x = column and y = row, hence the swap into (row, col) order
        // here.
        Point min = getMin(sourceObject);
        Point max = getMax(sourceObject);
        
        return this.makeChart(min.y, min.x, max.y, max.x
                , ct, st);
    }
    
    
    /**
     * given the number of the source object, get the min point
     * 
     * @param source        the island number to be found
     * @return min point    min x, min y of the island
     */
    public Point getMin(int source) {
        int minCol = Integer.MAX_VALUE;
        int minRow = Integer.MAX_VALUE;

        for(Point pix : bigList.get(source)) {
            if(minCol > pix.x) {
                minCol = pix.x;
            }

            if(minRow > pix.y) {
                minRow = pix.y;
            }
        }
        return new Point(minCol, minRow);
    }
    
    /**
     * given the number of the source object, get the max point
     * 
     * @param source        the island number to be found
     * @return max point    max x, max y of the island
     */
    public Point getMax(int source) {
        int maxCol = Integer.MIN_VALUE;
        int maxRow = Integer.MIN_VALUE;

        for(Point pix : bigList.get(source)) {
            if(maxCol < pix.x) {
                maxCol = pix.x;
            }

            if(maxRow < pix.y) {
                maxRow = pix.y;
            }
        }

        return new Point(maxCol, maxRow);
    }
    
    /**
     * Each pass keeps the pixels within 3 sigma of the current median and recomputes median, mean
     * and sigma from them. Every pass filters the full pixel list, not the previous survivors. It
     * stops once a pass keeps the same count as the one before. Runs only once; later calls reuse
     * the cached result.
     */
    private void calculateSky(){

        if(skyFound) {
            return;
        }
        
        // iterative 3-sigma clipping around the median
        DoubleArrayList pixels = pi.getDoubleArrayList();
        double mean = Descriptive.mean(pixels);
        double median = Descriptive.median(pixels);
        double sigma = Math.sqrt(Descriptive.sampleVariance(pixels, mean));

        double newMean = mean;
        double newMedian = median;
        double newSigma = sigma;
        double change = 0;
        boolean done = false;
        double oldSize = 0;

        // The first skyFindings entry holds the unclipped statistics, and each pass adds one more.
        addToSkyFindings(mean, median, sigma, pixels.size());

        do{
            DoubleArrayList temp = new DoubleArrayList();
            for(int i=0; i<pixels.size(); i++) {
                double value = pixels.get(i);
                if((newMedian-3.*newSigma) <= value && value <= (newMedian+3.*newSigma)) {
                    temp.add(value);
                }
            }

            newMedian = Descriptive.median(temp);
            newMean = Descriptive.mean(temp);
            newSigma = Math.sqrt(Descriptive.sampleVariance(temp, newMean));

            addToSkyFindings(newMean, newMedian, newSigma, temp.size());

            if(temp.size()==oldSize) {
                done = true;
            } else {
                oldSize = temp.size();
            }
        }while(!done);
        
        // Sample variance needs at least 2 values, so fewer survivors leave the sky undefined. An
        // empty first pass also ends up here, with oldSize 0.
        if(oldSize<2) {
            throw new IllegalArgumentException(
                    "can not find sky:  oldSize=" 
                            + oldSize +  " newMean=" + newMean
                            + " newMedian=" + newMedian);
        }
        // Relative change in sigma from clipping. A starting sigma of 0 makes this NaN, so the
        // test below fails and the mean is used.
        change = Math.abs(sigma-newSigma)/sigma;

        if(change > 0.2) {
            // When clipping changed sigma by more than 20%, a mode estimate replaces the mean:
            // median 100 and mean 104 give 250 - 156 = 94.
            sky = 2.5*newMedian - 1.5*newMean;
        } else {
            sky = newMean;
        }
        skySigma = newSigma;
        skyFound = true;
    }

    private void addToSkyFindings(double mean, double median, double sigma
            , int size) {
        Hashtable<String, Number> skyFinding = new Hashtable<String, Number>();
        skyFinding.put("mean", mean);
        skyFinding.put("median", median);
        skyFinding.put("sigma", sigma);
        skyFinding.put("size", size);

        skyFindings.add(skyFinding);
    }

    /**
     * Overrides the estimate, and calculateSky does nothing afterwards. A sky-based threshold in
     * getSegment then uses these values.
     */
    public void setSky(double skyIn, double skySigmaIn) {
        sky = skyIn;
        skySigma = skySigmaIn;
        skyFound = true;
    }
    
    public double getSky() {
        if(!skyFound)
            calculateSky();

        return sky;
    }
    
    public double getSkySigma() {
        if(!skyFound)
            calculateSky();

        return skySigma;
    }

    public Iterator<SourceObject> iterator() {
        return new ExtractorIterator();
    }

    /**
     * Segments lazily through getSourceCount and getSource; removal is not supported.
     */
    private class ExtractorIterator implements Iterator<SourceObject> {
        int iNext = 0;

        public boolean hasNext() {
            boolean retval;
            if(iNext < getSourceCount()) {
                retval = true;
            } else {
                retval = false;
            }

            return retval;
        }

        public SourceObject next() {
            SourceObject retval = getSource(iNext);
            iNext++;
            return retval;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }       
    }

    public double getNSigma() {
        return nSigma;
    }

    public void setNSigma(double sigma) {
        this.nSigma = sigma;
    }

    /**
     * Returns the live list, with one entry per clipping pass after the unclipped one.
     */
    public ArrayList<Hashtable<String, Number>> getSkyFindings() {
        return skyFindings;
    }

}
