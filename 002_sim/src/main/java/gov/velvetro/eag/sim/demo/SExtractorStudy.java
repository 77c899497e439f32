/*
 * Simulates single Gaussian stars on small pixel grids and runs each image through the Sexec
 * wrapper, which is configured with SExtractor parameters. It then compares the recovered position
 * and width with the known truth. main sweeps a grid of seeing, read noise, sky, photon count and
 * Poisson settings. For each combination it calls simple, which appends one row of mean offsets
 * and their errors to the shared static starTable, and main finally writes that table to a FITS
 * file. plot reads such a table back, keeps rows that match one varied parameter and three fixed
 * values, and saves a PNG scatter chart with one series per varied value.
 */
package gov.velvetro.eag.sim.demo;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import gov.velvetro.eag.sim.pixel.BackgroundLightConstant;
import gov.velvetro.eag.sim.pixel.DetectorObject;
import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.PSFFactoryNull;
import gov.velvetro.eag.sim.pixel.PixelDetector;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.PixeledImageFactory;
import gov.velvetro.eag.sim.pixel.Profiles;
import gov.velvetro.eag.sim.random.SimRandomNormal;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.sim.utils.Sexec;
import gov.velvetro.eag.util.yanny.Table;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.RowListStarTable;

public class SExtractorStudy
	{
	/**
	 * Shared result table, built by main before any call to simple. When makeTable is true, simple
	 * appends one 14-column row per parameter combination, so it must not be called that way
	 * before main has created the table.
	 */
	private static RowListStarTable starTable = null;

    public static void main (String [] args)
    	{
        // Number of independent stars simulated for each parameter combination; their offsets are
        // averaged into a single table row.
        int nToDo = 5;
 		ColumnInfo ci0 = 
 			new ColumnInfo("ps", Double.class, "pixel size (arcseconds)");
 		ColumnInfo ci1 = 
 			new ColumnInfo("sig", Double.class, "sigma (arcseconds)");
 		ColumnInfo ci2 = 
 			new ColumnInfo("rn", Double.class, "read noise (e)");
 		ColumnInfo ci3 = 
 			new ColumnInfo("sky", Double.class, "sky value (e/pixel)");
 		ColumnInfo ci4 = 
 			new ColumnInfo("#p", Double.class, "number of photons");
 		ColumnInfo ci5 =
 			new ColumnInfo("pois", Double.class, "poisson (1=true, 0=false)");
 		ColumnInfo ci6 = 
 			new ColumnInfo("dr", Double.class, "delta row (arcseconds)");
 		ColumnInfo ci7 =
 			new ColumnInfo("dre", Double.class, "delta row error (arcseconds)");
 		ColumnInfo ci8 = 
 			new ColumnInfo("dc", Double.class, "delta column (arcseconds)");
 		ColumnInfo ci9 =
 			new ColumnInfo("dce", Double.class, "delta column error (arcseconds)");
 		ColumnInfo ci10 = 
 			new ColumnInfo("dsr", Double.class, "delta sigma row (arcseconds)");
 		ColumnInfo ci11 =
 			new ColumnInfo("dsre", Double.class, "delta sigma row error (arcseconds)");
 		ColumnInfo ci12 = 
 			new ColumnInfo("dsc", Double.class, "delta sigma column (arcseconds)");
 		ColumnInfo ci13 =
 			new ColumnInfo("dsce", Double.class, "delta sigma column error (arcseconds)");
 		// The column order here is the contract with the row array built at the end of simple;
 		// both must list the same 14 quantities in the same order.
 		ColumnInfo ci[] = 
 			new ColumnInfo[] {ci0, ci1, ci2, ci3, ci4, ci5, ci6, ci7, ci8, ci9, ci10, ci11, ci12, ci13};
 		starTable = new RowListStarTable(ci);
 		
 		// The sweep runs 2 × 2 × 1 × 2 × 1 = 8 combinations, giving eight table rows in
 		// nested-loop order.
 		double[] sigmaInArcSec = {0.6, 1.2};
 		double[] readNoise = {0.0, 20.0};
 		double[] sky = {20.0};
 		double[] nPhoton = {1e3, 1e5};
 		double[] poisson = {1.0};
        // Progress output: total counts dots since the last newline, and n is the length the
        // current line must exceed. Lines therefore hold 1, 2, 3, … dots, so the 8 runs print
        // lines of 1, 2 and 3 dots followed by 2 more dots.
        int total = 0;
        int n = 0;
    	for (int i = 0; i < sigmaInArcSec.length; i++)
    		for (int j = 0; j < readNoise.length; j++)
    			for (int k = 0; k < sky.length; k++)
    				for (int l = 0; l < nPhoton.length; l++)
    					for (int m = 0; m < poisson.length; m++)
    						{
    						// The pixel size is fixed at 0.27 arcsec. Only the table row is kept;
    						// no FITS images are written and nothing is printed per star.
    						simple(0.27,sigmaInArcSec[i],readNoise[j],sky[k],nPhoton[l],poisson[m], nToDo, true, false, false);
    						total++;
    		                System.out.print(".");
    		                if(total > n){
    		                System.out.println();
    		                	n++;
    		                	total = 0;
    		                }
    						}
    	String fileName = "SExtractorStudyTable.fit";
  		ImageRepository ir = new ImageRepository();
  		// Writes the accumulated table under the given file name once all combinations have run.
  		ir.put(fileName, starTable, true);
    	}

    /**
     * Runs a simple star-finding trial and compare to truth.
     * @param pixelSize pixel size with no error in arcsec
     * @param sigmaInArcSec in arcsec
     * @param readNoise read noise to use in electrons
     * @param sky sky to use in electrons per pixel
     * @param nPhoton number of photons
     * @param poisson 1=true, 0=false
     * @param nToDo number of stars to generate
     * @param makeTable <code>true</code> if a table is created
     * @param fits <code>true</code> if a fits image of the region is saved
     * @param chatter <code>true</code> if values are logged to the screen
     */
    public static void simple (double pixelSize, double sigmaInArcSec, double readNoise, double sky, double nPhoton, double poisson, int nToDo, boolean makeTable, boolean fits, boolean chatter)
        {
        // The square image spans about 24 sigma in pixels, truncated and then doubled. Example:
        // sigma 0.6 and pixel 0.27 give 12 × 2.22 = 26.67, truncated to 26, doubled to 52 pixels;
        // sigma 1.2 gives 106.
        int nRow = (int)(12. * (sigmaInArcSec/pixelSize))*2;
        int nCol = nRow;
        // These counters track how many non-NaN deltas entered each list; they are the n in the
        // standard errors computed after the loop.
        int nSDRow = 0;
        int nSDCol = 0;
        int nSDRowSig = 0;
        int nSDColSig = 0;
        double quantumEfficiency = 1.0;
        double gain = 1.0;
        SimRandomNormal srn = new SimRandomNormal();
        PixelDetector pixelDetector = new PixelDetector(new Point2D.Float(nCol, nRow), quantumEfficiency, gain, readNoise, srn);
        BackgroundLightConstant backgroundLight = new BackgroundLightConstant(sky);
        PSFFactoryNull psf = new PSFFactoryNull();
        double cosmicRayDensity = 0;
        // The fixed seed makes the Poisson and uniform streams, and so the star positions and
        // photon noise, repeat from run to run.
        int seed = 12;
        SimRandomPoisson srp = new SimRandomPoisson(seed+1);
        SimRandomUniform sru = new SimRandomUniform(seed+2);
        Profiles profile = new Profiles();
        DoubleArrayList simpleDRowArray = new DoubleArrayList();
        DoubleArrayList simpleDColArray = new DoubleArrayList();
        DoubleArrayList simpleDRowSigArray = new DoubleArrayList();
        DoubleArrayList simpleDColSigArray = new DoubleArrayList();
        Sexec se = new Sexec();
        // Requests the catalog columns that are looked up by name after each extraction; each name
        // here must match a later getIndexByName call.
        se.setParam("XWIN_IMAGE", true);
        se.setParam("YWIN_IMAGE", true);
        se.setParam("X2WIN_IMAGE", true);
        se.setParam("Y2WIN_IMAGE", true);
        se.setParam("XMIN_IMAGE", true);
        se.setParam("YMIN_IMAGE", true);
        se.setParam("XMAX_IMAGE", true);
        se.setParam("YMAX_IMAGE", true);
        se.setParam("BACKGROUND", true);
        se.setParam("THRESHOLD", true);
        // With no Poisson noise and no read noise, the image is noise-free. A threshold just above
        // the constant sky (20.01 for sky 20) then marks every pixel carrying starlight. Otherwise
        // a relative threshold of 1.5 is used. main always passes poisson 1.0, so from there only
        // the relative branch runs.
        if(poisson == 0. && readNoise == 0.){
        	se.setSex("THRESH_TYPE", "ABSOLUTE");
        	se.setSex("DETECT_THRESH", ""+(sky + 0.01));
        }
        else {
        	se.setSex("DETECT_THRESH", "1.5");
        }
        se.setSex("PIXEL_SCALE", ""+pixelSize);
        se.setSex("GAIN", ""+gain);
        // The types and names are parallel lists. The position of SEGMENTATION among the types is
        // later used to pick its file, so the two lists must stay in the same order.
        se.setSex("CHECKIMAGE_TYPE", "SEGMENTATION FILTERED IDENTICAL");
        se.setSex("CHECKIMAGE_NAME", "SEGMENTATION.fits FILTERED.fits IDENTICAL.fits");
        se.setSex("FILTER", "Y");
        se.setSex("DETECT_MINAREA", "4");
        se.setSegRegion("segmentation.reg");
        // The output files are kept so that the segmentation image can be read back from the
        // working directory inside the loop; cleanup runs once after all stars are done.
        se.setCleanupWhenDone(false);
        
        for (int i = 0; i < nToDo; i++)
        {
        	ArrayList<DetectorObject> list = new ArrayList<DetectorObject>();
        	// The true centre is drawn uniformly within one pixel of the image middle. For a
        	// 52-pixel image, row and column fall in [26, 27).
        	double row = sru.next(nRow/2, nRow/2+1);
        	double col = sru.next(nCol/2, nCol/2+1);
        	String shape = "gauss";
        	// sigmaRow and sigmaCol are given in pixels
        	double scale = sigmaInArcSec / pixelSize;
        	DetectorObjectProfile detectorObject = 
        		new DetectorObjectProfile (row, col, nPhoton, shape,
        				scale, 0, 0, profile);
        	se.setDefConv("gauss_2.5_5x5.conv");
        	list.add(detectorObject);
        	PixeledImageFactory pif = 
        		new PixeledImageFactory(pixelDetector, backgroundLight, psf, list, 
        				cosmicRayDensity, srp, sru, srn);
        	pif.setNGridBright(5);
        	pif.setCountsPerPixelThreshold(.01);
        	if(poisson == 1.0){
        		pif.setDoPoisson(true);
        	}
        	else{
        		pif.setDoPoisson(false);
        	}
        	// Renders the image, runs the extractor on it, and loads the resulting catalog as a
        	// table.
        	PixeledImage pi = pif.planAndProduce();
        	String catalogName = se.exec(pi);
        	RowListStarTable rlst = se.getRlst(catalogName);

        	int xImageIndex = Table.getIndexByName(rlst, "XWIN_IMAGE");
        	int yImageIndex = Table.getIndexByName(rlst, "YWIN_IMAGE");
        	int xSigIndex = Table.getIndexByName(rlst, "X2WIN_IMAGE");
        	int ySigIndex = Table.getIndexByName(rlst, "Y2WIN_IMAGE");
        	int xMinIndex = Table.getIndexByName(rlst, "XMIN_IMAGE");
        	int yMinIndex = Table.getIndexByName(rlst, "YMIN_IMAGE");
        	int xMaxIndex = Table.getIndexByName(rlst, "XMAX_IMAGE");
        	int yMaxIndex = Table.getIndexByName(rlst, "YMAX_IMAGE");
        	int backIndex = Table.getIndexByName(rlst, "BACKGROUND");
        	int threshIndex = Table.getIndexByName(rlst, "THRESHOLD");

        	Object[] firstRow = null;
        	// An empty catalog means the star was not detected. Nothing is added to the lists, so
        	// missed stars lower the counts instead of adding NaNs.
        	if (rlst.getRowCount() != 0)
        	{
        		firstRow = rlst.getRow(0);
        		double xImage = ((Double)firstRow[xImageIndex]).doubleValue(); // check if the results are consistent
        		double yImage = ((Double)firstRow[yImageIndex]).doubleValue(); // if there is more than one source object...
        		// The X2WIN and Y2WIN columns are second moments, which are variances in pixels
        		// squared; the square root gives sigma in pixels.
        		double sigCol = Math.sqrt(((Double)firstRow[xSigIndex]).doubleValue());
        		double sigRow = Math.sqrt(((Double)firstRow[ySigIndex]).doubleValue());
        		// Shifts catalog coordinates by half a pixel into the simulation's frame before
        		// comparing. Example: yImage 27.0 gives 26.5, and with a true row of 26.3 the
        		// deltaRow is 0.2 × 0.27 = 0.054 arcsec. These windowed results are only printed;
        		// the statistics use the segmentation centroids below.
        		double measuredRow = (yImage - 0.5) ;
        		double measuredCol = (xImage - 0.5) ;
        		double deltaRow = (measuredRow - row) * pixelSize;
        		double deltaCol = (measuredCol - col) * pixelSize;
        		double deltaSigRow = (sigRow - scale) * pixelSize;
        		double deltaSigCol = (sigCol - scale) * pixelSize;

        		double xMin = ((Double)firstRow[xMinIndex]).doubleValue();
        		double yMin = ((Double)firstRow[yMinIndex]).doubleValue();
        		double xMax = ((Double)firstRow[xMaxIndex]).doubleValue();
        		double yMax = ((Double)firstRow[yMaxIndex]).doubleValue();
        		double background = ((Double)firstRow[backIndex]).doubleValue();
        		double threshold = ((Double)firstRow[threshIndex]).doubleValue();

        		// Locates the segmentation file by the index of the SEGMENTATION token in the
        		// check-image type string. If that token is absent, file stays null.
        		String line = se.getSex("CHECKIMAGE_TYPE");
        		String[] tokens = line.split(" ");
        		String file = null;
        		for(int j = 0; j < tokens.length; j++){
        			if(tokens[j].compareTo("SEGMENTATION") == 0){
        				file = se.getSegmentation(j);
        			}
        		}

        		ImageRepository irSeg = new ImageRepository(".");
        		PixeledImage piSeg = irSeg.getPixeledImage(file);
        		// One slot per detected object, so every detection gets its own centroid, even
        		// though only the first is accumulated.
        		Hashtable<?,?> [] ht = new Hashtable[(int)rlst.getRowCount()];
        		double[] simpleRow = new double[(int)rlst.getRowCount()];
        		double[] simpleCol = new double[(int)rlst.getRowCount()];
        		double[] simpleSigRow = new double[(int)rlst.getRowCount()];
        		double[] simpleSigCol = new double[(int)rlst.getRowCount()];
        		double[] simpleDeltaRow = new double[(int)rlst.getRowCount()];
        		double[] simpleDeltaCol = new double[(int)rlst.getRowCount()];
        		double[] simpleDeltaSigRow = new double[(int)rlst.getRowCount()];
        		double[] simpleDeltaSigCol = new double[(int)rlst.getRowCount()];
        		for(int j = 0; j < rlst.getRowCount(); j++){
        			// Segmentation labels start at 1 for the first catalog object, hence j+1. The
        			// centroid is measured on the simulated image itself, with the catalog
        			// background subtracted.
        			ht[j] = pi.centroid(background, piSeg, j+1);
            		simpleRow[j] = ((Double)ht[j].get("rowCentroid")).doubleValue();
            		simpleCol[j] = ((Double)ht[j].get("colCentroid")).doubleValue();
            		simpleSigRow[j] = ((Double)ht[j].get("rowSigma")).doubleValue();
            		simpleSigCol[j] = ((Double)ht[j].get("colSigma")).doubleValue();
                    simpleDeltaRow[j] = (simpleRow[j] - row) * pixelSize;
                    simpleDeltaCol[j] = (simpleCol[j] - col) * pixelSize;
                    simpleDeltaSigRow[j] = (simpleSigRow[j] - scale) * pixelSize;
                    simpleDeltaSigCol[j] = (simpleSigCol[j] - scale) * pixelSize;
         		}
        			// self-comparison skips NaN results
        			if(simpleDeltaRow[0] == simpleDeltaRow[0]){
        				// Only the first detection, index 0, feeds the statistics, matching the
        				// first catalog row used above.
        				simpleDRowArray.add(simpleDeltaRow[0]);
        				nSDRow++;
        			}
        			if(simpleDeltaCol[0] == simpleDeltaCol[0]){
        				simpleDColArray.add(simpleDeltaCol[0]);
        				nSDCol++;
        			}
        			if(simpleDeltaSigRow[0] == simpleDeltaSigRow[0]){
        				simpleDRowSigArray.add(simpleDeltaSigRow[0]);
        				nSDRowSig++;
        			}
        			if(simpleDeltaSigCol[0] == simpleDeltaSigCol[0]){
        				simpleDColSigArray.add(simpleDeltaSigCol[0]);
        				nSDColSig++;
        			}
        		if(chatter){
        			System.out.println("x="+xImage+" y="+yImage+" xMin="+xMin+" yMin="+yMin+" xMax="+xMax+" yMax="+yMax+" background="+background+" threshold="+threshold);
        			System.out.println("row="+row+" measuredRow="+measuredRow+" deltaRow="+deltaRow+" col="+col+" measuredCol="+measuredCol+" deltaCol="+deltaCol+" scale="+scale+" sigRow="+sigRow+" deltaSigRow="+deltaSigRow+" sigCol="+sigCol+" deltaSigCol="+deltaSigCol+" simpleRow="+simpleRow[0]+" simpleDeltaRow="+simpleDeltaRow[0]+" simpleCol="+simpleCol[0]+" simpleDeltaCol="+simpleDeltaCol[0]+" simpleSigRow="+simpleSigRow[0]+" simpleDeltaSigRow="+simpleDeltaSigRow[0]+" simpleSigCol="+simpleSigCol[0]+" simpleDeltaSigCol="+simpleDeltaSigCol[0]);
                }
        	}
        	else if(chatter)
        	{
        		// A missed star is reported only when chatter is on.
        		System.out.println("BadStar at seeing="+sigmaInArcSec+" readNoise="+readNoise+" sky="+sky+" #p="+nPhoton+" pois="+poisson);
        	}
        	if(fits){
        		// One numbered FITS file per star, for example StarCheck0.FITS for the first.
        		String title = String.format("StarCheck%d.FITS", i);
        		ImageRepository.write(title, pi, true);
        	}
        }
        se.cleanup();
        // Each error is the standard error of the mean: sqrt(sample variance) / sqrt(n). Example:
        // deltas 0.01 and 0.03 give a mean of 0.02 and a sample variance of 0.0002. The standard
        // deviation is then 0.01414, and dividing by √2 gives 0.01.
        double meanSDRow = Descriptive.mean(simpleDRowArray);
        double meanSDRowError = Descriptive.standardDeviation(Descriptive.sampleVariance(simpleDRowArray, meanSDRow)) / Math.sqrt(nSDRow);
        double meanSDCol = Descriptive.mean(simpleDColArray);
        double meanSDColError = Descriptive.standardDeviation(Descriptive.sampleVariance(simpleDColArray, meanSDCol)) / Math.sqrt(nSDCol);
        double meanSDRowSig = Descriptive.mean(simpleDRowSigArray);
        double meanSDRowSigError = Descriptive.standardDeviation(Descriptive.sampleVariance(simpleDRowSigArray, meanSDRowSig)) / Math.sqrt(nSDRowSig);
        double meanSDColSig = Descriptive.mean(simpleDColSigArray);
        double meanSDColSigError = Descriptive.standardDeviation(Descriptive.sampleVariance(simpleDColSigArray, meanSDColSig)) / Math.sqrt(nSDColSig);
        if(chatter){
        	System.out.println("Summary: meanSDRow="+meanSDRow+" meanSDCol="+meanSDCol+" meanSDRowSig="+meanSDRowSig+" meanSDColSig="+meanSDColSig);
        }
 		// Values follow the column order set up in main: the six inputs first, then each mean
 		// followed by its error.
 		Object[] row0 = {new Double(pixelSize), new Double(sigmaInArcSec), new Double(readNoise), 
 				new Double(sky), new Double(nPhoton), new Double(poisson), 
 				new Double(meanSDRow), new Double(meanSDRowError), new Double(meanSDCol), new Double(meanSDColError),
 				new Double(meanSDRowSig), new Double(meanSDRowSigError), new Double(meanSDColSig), new Double(meanSDColSigError)};
 		if(makeTable){
 			starTable.addRow(row0);
 		}
	}

    /**     
     * plot a variable
     * constant1 = value1, 
     * constant2 = value2 &
     * constant3 = value3
     */
    public void plot(String fileName, String xVariable, String yVariable, String variation, double[] varValues, String constant1, double value1, String constant2, double value2, String constant3, double value3){
        // Loads a table written by main and takes the first object stored under the file name as
        // the table. Columns are resolved by their short names, such as sig, rn or dsr.
        ImageRepository ir = new ImageRepository();
        LinkedList<Object> list = ir.get(fileName);
        RowListStarTable rlst = ((RowListStarTable)list.get(0));
        int xIndex = Table.getIndexByName(rlst, xVariable);
        int yIndex = Table.getIndexByName(rlst, yVariable);
        // The error column is found by appending "e" to the y column name, for example dr becomes
        // dre. The y variable must therefore be one of the measured quantities that has an error
        // column.
        int yErrorIndex = Table.getIndexByName(rlst, yVariable+"e");
        int varIndex = Table.getIndexByName(rlst, variation);
        int cons1Index = Table.getIndexByName(rlst, constant1);
        int cons2Index = Table.getIndexByName(rlst, constant2);
        int cons3Index = Table.getIndexByName(rlst, constant3);
        double[][] sigma = new double[10][100];
        XYSeriesCollection xy = new XYSeriesCollection();
        // Series i belongs to varValues[i]; the filtering loop below relies on that index to add
        // points to the right series.
        for(int i = 0; i < varValues.length; i++){
            xy.addSeries(new XYSeries(variation+"="+varValues[i]));
        }
        String yVar = null;
        for(int i = 0; i < varValues.length; i++){
        	int count = 0;
            for(long j = 0; j < rlst.getRowCount(); j++){
                Object[] row = rlst.getRow(j);
                double x = ((Double)row[xIndex]).doubleValue();
                double y = ((Double)row[yIndex]).doubleValue();
                // The y-axis label defaults to the y column's description and is replaced below
                // when widths are shown as percentages.
                yVar = rlst.getColumnInfo(yIndex).getDescription();
                // Width offsets are turned into a percentage of the true sigma. Sigma is taken
                // from x if x is sig, otherwise from the first of constant1, constant2 and
                // constant3 that is sig. Example: dsr 0.03 at sig 0.6 gives 5%.
                if((xVariable.compareTo("sig") == 0) && ((yVariable.compareTo("dsr") == 0) || (yVariable.compareTo("dsc") == 0))){
                	y = y / x;
                	y = y * 100.0;
                	if(yVariable.compareTo("dsr") == 0){
                		yVar = "delta sigma row (%)";
                	}
                	else{
                		yVar = "delta sigma column (%)";
                	}
            	}
                else if((constant1.compareTo("sig") == 0) && ((yVariable.compareTo("dsr") == 0) || (yVariable.compareTo("dsc") == 0))){
                	y = y / value1;
                	y = y * 100.0;
                	if(yVariable.compareTo("dsr") == 0){
                		yVar = "delta sigma row (%)";
                	}
                	else{
                		yVar = "delta sigma column (%)";
                	}
            	}
                else if((constant2.compareTo("sig") == 0) && ((yVariable.compareTo("dsr") == 0) || (yVariable.compareTo("dsc") == 0))){
                	y = y / value2;
                	y = y * 100.0;
                	if(yVariable.compareTo("dsr") == 0){
                		yVar = "delta sigma row (%)";
                	}
                	else{
                		yVar = "delta sigma column (%)";
                	}
            	}
                else if((constant3.compareTo("sig") == 0) && ((yVariable.compareTo("dsr") == 0) || (yVariable.compareTo("dsc") == 0))){
                	y = y / value3;
                	y = y * 100.0;
                	if(yVariable.compareTo("dsr") == 0){
                		yVar = "delta sigma row (%)";
                	}
                	else{
                		yVar = "delta sigma column (%)";
                	}
            	}
                double varCheck = ((Double)row[varIndex]).doubleValue();
                double cons1Check = ((Double)row[cons1Index]).doubleValue();
                double cons2Check = ((Double)row[cons2Index]).doubleValue();
                double cons3Check = ((Double)row[cons3Index]).doubleValue();
                // Uses exact double equality, so the requested values must equal the stored ones
                // exactly, such as 1e5 or 20.0 as written in main.
                if(varCheck == varValues[i] && cons1Check == value1 && cons2Check == value2 && cons3Check == value3){
                	xy.getSeries(i).add(x, y);
                	sigma[i][count] = ((Double)row[yErrorIndex]).doubleValue();
                	count++;
                }
           }
        }
        String c1 = rlst.getColumnInfo(cons1Index).getDescription();
        String c2 = rlst.getColumnInfo(cons2Index).getDescription();
        String c3 = rlst.getColumnInfo(cons3Index).getDescription();
        // The title pairs each constant's description with its value to two decimals, for example
        // "sky value (e/pixel)=20.00".
        String title = String.format("%s=%.2f %s=%.2f %s=%.2f", c1, value1, c2, value2, c3, value3);
        String xVar = rlst.getColumnInfo(xIndex).getDescription();
        JFreeChart chart= ChartFactory.createScatterPlot(title, xVar, yVar, xy, PlotOrientation.VERTICAL, true, false, false);
        // Turning on lines connects each series' points in the order they were added, which is the
        // table's row order.
        XYLineAndShapeRenderer xyItemRenderer =(XYLineAndShapeRenderer)chart.getXYPlot().getRendererForDataset(xy);
        for(int i =0; i < xy.getSeriesCount(); i++){
            xyItemRenderer.setSeriesLinesVisible(i,true);
            xyItemRenderer.setSeriesShapesVisible(i,true);
        }
        // %S upper-cases the names. Example: x sig, y dsr, varied rn and constants ps, sky and #p
        // give a file named SEXSIGvsDSRvarRN.PS0.27.SKY20.00.#P1000.00.png.
        String file = String.format("SEX%Svs%Svar%S.%S%.2f.%S%.2f.%S%.2f", xVariable, yVariable, variation, constant1, value1, constant2, value2, constant3, value3);
        try{
            ChartUtilities.saveChartAsPNG(new File(file+".png"), chart, 700, 600);
        }
        catch(IOException e){
            // A failure to write the chart is rethrown as an unchecked Error, which ends the call.
            throw new Error (e);
        }
    }

	}
