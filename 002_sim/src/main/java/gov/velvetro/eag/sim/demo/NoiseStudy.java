/*
 * Runs a Monte Carlo noise study of centroid and width measurement on simulated Gaussian objects,
 * recording one table row per combination of PSF sigma, read noise, sky, photon count and Poisson
 * flag. run defines the columns, creates the shared static starTable, walks the parameter grid
 * calling simple, saves the table through ImageRepository, then calls plot. simple simulates many
 * images for one combination, averages the measured offsets and appends them to starTable, so run
 * must create the table before any call with makeTable true. plot reads the saved file back, picks
 * matching rows and writes one scatter chart as a PNG.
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

/**
 * Holds no instance state; the only field is the static table shared by run and simple.
 */
public class NoiseStudy {
	
	/**
	 * Stays null until run creates it, so simple with makeTable true throws NullPointerException
	 * if called first.
	 */
	private static RowListStarTable starTable = null;
	
	public static void main(String[] args) throws IOException {
		NoiseStudy ns = new NoiseStudy();
		ns.run();
	}
	/*
	 *  in this test we make a table
	 *  for all pixelSize=0.27
	 *  then vary sigmaInArcSec, readNoise, sky and nPhoton to create different noise levels
	 *  we record the mean centroid offset (delta) and sigma offset (delta sigma) with their errors
	 */
	private void run() throws IOException {
		// Number of simulated images per parameter combination; each error below divides by the
		// square root of how many of these gave a non-NaN value.
		int nToDo = 100;
		// setup the columns for the star table
		ColumnInfo colPixelSize = new ColumnInfo("ps", Double.class, "pixel size (arcseconds)");
		ColumnInfo colSigma = new ColumnInfo("sig", Double.class, "sigma (arcseconds)");
		ColumnInfo colReadNoise = new ColumnInfo("rn", Double.class, "read noise (e)");
		ColumnInfo colSky = new ColumnInfo("sky", Double.class, "sky value (e/pixel)");
		ColumnInfo colNPhoton = new ColumnInfo("np", Double.class, "number of photons");
		ColumnInfo colPoisson = new ColumnInfo("pois", Double.class, "poisson (1=true, 0=false)");
		ColumnInfo colDeltaRow = new ColumnInfo("dr", Double.class, "delta row (arcseconds)");
		ColumnInfo colDeltaRowError = new ColumnInfo("dre", Double.class, "delta row error (arcseconds)");
		ColumnInfo colDeltaCol = new ColumnInfo("dc", Double.class, "delta column (arcseconds)");
		ColumnInfo colDeltaColError = new ColumnInfo("dce", Double.class, "delta column error (arcseconds)");
		ColumnInfo colDeltaSigRow = new ColumnInfo("dsr", Double.class, "delta sigma row (arcseconds)");
		ColumnInfo colDeltaSigRowError = new ColumnInfo("dsre", Double.class, "delta sigma row error (arcseconds)");
		ColumnInfo colDeltaSigCol = new ColumnInfo("dsc", Double.class, "delta sigma column (arcseconds)");
		ColumnInfo colDeltaSigColError = new ColumnInfo("dsce", Double.class, "delta sigma column error (arcseconds)");
		// The order here must match rowValues in simple, and plot finds an error column by adding
		// "e" to the value column name, so "dr" pairs with "dre".
		ColumnInfo[] columns = { colPixelSize, colSigma, colReadNoise, colSky, colNPhoton, colPoisson,
				colDeltaRow, colDeltaRowError, colDeltaCol, colDeltaColError,
				colDeltaSigRow, colDeltaSigRowError, colDeltaSigCol, colDeltaSigColError};
		// Each run starts a fresh table, so rows from an earlier run are not kept.
		starTable = new RowListStarTable(columns);
		double[] sigmaInArcSec = new double[]{0.6, 1.2};
		double[] readNoise = new double[]{0.};
		double[] sky = new double[]{10., 100.};
		double[] nPhoton = new double[]{500., 2000.};
		double[] poisson = new double[]{1.};
		
		int n = 0;
		// Grid size is the product of the array lengths, here 2*1*2*2*1 = 8 calls to simple.
		int nTests = sigmaInArcSec.length * readNoise.length * sky.length * nPhoton.length * poisson.length;
		String fileName = "NoiseStudyTable.fit";
		ImageRepository ir = new ImageRepository ();
		for(int i=0; i<sigmaInArcSec.length; i++){
		for(int j=0; j<readNoise.length; j++){
		for(int k=0; k<sky.length; k++){
		for(int l=0; l<nPhoton.length; l++){
		for(int m=0; m<poisson.length; m++){
			// n%1 is always zero, so progress prints on every combination.
			if((n%1) == 0) System.out.println("n=" + n + " nTests=" + nTests);
			// Pixel size is fixed at 0.27 arcseconds, and makeTable is true so every combination
			// adds exactly one row.
			simple(0.27, sigmaInArcSec[i], readNoise[j], sky[k], nPhoton[l], poisson[m], nToDo, true, false, false);
			n++;
		}}}}}
		// save 'starTable'
		ir.put(fileName, starTable, true);
		// now make some pretty plots
		plot("NoiseStudyTable.fit", "sig", "dr", "np", nPhoton, "pois", poisson[0], "rn", readNoise[0], "sky", sky[0]);
	}
	
	/*
	 * simple is the work horse -- it repeatedly generates a single detector object and finds the centroid and sigma
	 * this is called for each variation of things (ps, sig, rn, ...) to make a table with the resultant mean
	 * offsets of the centroid position row/col and the sigma, with their errors.
	 */
    public static void simple(double pixelSize, double sigmaInArcSec, double readNoise, double sky, double nPhoton, double poisson, int nToDo, boolean makeTable, boolean fits, boolean chatter){
        // setup the image
        int nRow = (int)(12. * (sigmaInArcSec / pixelSize));
        // The image is square and about twelve PSF sigmas wide, truncated to pixels: 12*0.6/0.27 =
        // 26.7 gives 26, and sigma 1.2 gives 53.
        int nCol = nRow;
        // make sure we keep the number of things consistant when computing averages
        int nDRow = 0;
        // Each counter tracks how many non-NaN values went into its list and is the n in that
        // list's standard error.
        int nDCol = 0;
        int nDRowSig = 0;
        int nDColSig = 0;
        
        // Quantum efficiency and gain are held at 1, so read noise is the only detector setting
        // the study varies.
        double quantumEfficiency = 1;
        double gain = 1;
        SimRandomNormal srn = new SimRandomNormal();
        // The detector size point is (columns, rows), x before y.
        PixelDetector pixelDetector = new PixelDetector(new Point2D.Float(nCol,nRow), quantumEfficiency, gain, readNoise, srn);
        BackgroundLightConstant backgroundLight = new BackgroundLightConstant(sky);
        PSFFactoryNull psf = new PSFFactoryNull();
        double cosmicRayDensity=0;
        // The Poisson and uniform generators get fixed seeds 13 and 14 derived from this value;
        // the normal generator is built without one.
        int seed = 12;
        SimRandomPoisson srp = new SimRandomPoisson(seed+1);  // sim random poisson
        SimRandomUniform sru = new SimRandomUniform(seed+2);  // sim random uniform
        Profiles profile = new Profiles();
        DoubleArrayList dRowArray = new DoubleArrayList();
        DoubleArrayList dColArray = new DoubleArrayList();
        DoubleArrayList dRowSigArray = new DoubleArrayList();
        DoubleArrayList dColSigArray = new DoubleArrayList();
        // Each trial builds a new one-object list, factory and image, so trials share only the
        // detector, background, PSF and random generators.
        for (int i=0; i<nToDo; i++) {
        	ArrayList<DetectorObject> list = new ArrayList<DetectorObject>();
        	// The true centre is drawn between nRow/2 and nRow/2+1 with integer division, e.g.
        	// between 13 and 14 for nRow=26, so trials cover sub-pixel positions near the middle.
        	double row = sru.next(nRow/2,nRow/2+1);
        	double col = sru.next(nCol/2,nCol/2+1);
        	String shape = "gauss";
        	// Sigma in pixels; it sets the Gaussian width and is also the reference the measured
        	// sigmas are compared with.
        	double scale = sigmaInArcSec / pixelSize;
        	DetectorObjectProfile detectorObject = new DetectorObjectProfile(row, col, nPhoton, shape, scale, 0.,0.,profile);
        	list.add(detectorObject);
        	PixeledImageFactory factory = new PixeledImageFactory(pixelDetector,backgroundLight, psf, list, cosmicRayDensity, srp, sru, srn);
        	factory.setNGridBright(5);
        	factory.setCountsPerPixelThreshold(0.01);
        	// The table stores the flag as a double; any nonzero value turns Poisson noise on.
        	factory.setDoPoisson(poisson != 0);
        	PixeledImage image = factory.planAndProduce();
        	// measure centroid and sigma with the sky level
        	Hashtable<String, Number> centroid = image.centroid(sky);
        	// delta row
        	double measuredRow = (Double)centroid.get("rowCentroid");
        	// Offsets are in pixels times pixelSize, giving arcseconds: measured 13.6 against true
        	// 13.5 is 0.1 * 0.27 = 0.027.
        	double deltaRow = (measuredRow - row) * pixelSize;
        	// delta col
        	double measuredCol = (Double)centroid.get("colCentroid");
        	double deltaCol = (measuredCol - col) * pixelSize;
        	// sigma row
        	double sigRow = (Double)centroid.get("rowSigma");
        	// sigma col
        	double sigCol = (Double)centroid.get("colSigma");
        	// sigma delta row
        	double deltaSigRow = (sigRow - scale) * pixelSize;
        	// sigma delta col
        	double deltaSigCol = (sigCol - scale) * pixelSize;
        	// skip NaN values
        	if((deltaRow == deltaRow)){
        		dRowArray.add(deltaRow);
        		nDRow++;
        	}
        	if((deltaCol == deltaCol)){
        		dColArray.add(deltaCol);
        		nDCol++;
        	}
        	if((deltaSigRow == deltaSigRow)){
        		dRowSigArray.add(deltaSigRow);
        		nDRowSig++;
        	}
        	if((deltaSigCol == deltaSigCol)){
        		dColSigArray.add(deltaSigCol);
        		nDColSig++;
        	}
        }
        double meanDRow = Descriptive.mean(dRowArray);
        // sampleVariance uses the mean just computed, standardDeviation takes its square root, and
        // dividing by sqrt(n) gives the error of the mean: variance 0.0004 gives 0.02, and with
        // n=100 an error of 0.002.
        double meanDRowError = Descriptive.standardDeviation(Descriptive.sampleVariance(dRowArray, meanDRow)) / Math.sqrt(nDRow);
        double meanDCol = Descriptive.mean(dColArray);
        double meanDColError = Descriptive.standardDeviation(Descriptive.sampleVariance(dColArray, meanDCol)) / Math.sqrt(nDCol);
        double meanDRowSig = Descriptive.mean(dRowSigArray);
        double meanDRowSigError = Descriptive.standardDeviation(Descriptive.sampleVariance(dRowSigArray, meanDRowSig)) / Math.sqrt(nDRowSig);
        double meanDColSig = Descriptive.mean(dColSigArray);
        double meanDColSigError = Descriptive.standardDeviation(Descriptive.sampleVariance(dColSigArray, meanDColSig)) / Math.sqrt(nDColSig);
        Object[] rowValues = {new Double(pixelSize), new Double(sigmaInArcSec), new Double(readNoise), new Double(sky), new Double(nPhoton), 
        		new Double(poisson), new Double(meanDRow), new Double(meanDRowError), new Double(meanDCol), new Double(meanDColError),
        		new Double(meanDRowSig), new Double(meanDRowSigError), new Double(meanDColSig), new Double(meanDColSigError) };
        // With makeTable false the averages are computed and then dropped.
        if(makeTable) {
        	starTable.addRow(rowValues);
        }
    }
    
    /*
     * plot a single plot from table
     */
    public void plot(String fileName, String xVariable, String yVariable, String variation, double[] varValues, 
    		String constant1, double value1, String constant2, double value2, String constant3, double value3) throws IOException{
    	ImageRepository ir = new ImageRepository ();
    	LinkedList<Object> list = ir.get(fileName);
    	// Takes the first object read from the file as the table, the one run saved.
    	RowListStarTable rlst = (RowListStarTable)list.get(0);
    	int xIndex = Table.getIndexByName(rlst, xVariable);
    	int yIndex = Table.getIndexByName(rlst, yVariable);
    	// Relies on the naming rule in run: the error column is the y column name plus "e".
    	int yErrorIndex = Table.getIndexByName(rlst, yVariable + "e");
    	int varIndex = Table.getIndexByName(rlst, variation);
    	int cons1Index = Table.getIndexByName(rlst, constant1);
    	int cons2Index = Table.getIndexByName(rlst, constant2);
    	int cons3Index = Table.getIndexByName(rlst, constant3);
    	String c1, c2, c3;
    	// Room for at most 10 series of 100 matching rows; more of either throws
    	// ArrayIndexOutOfBoundsException when filled.
    	double sigma [][] = new double[10][100];
    	XYSeriesCollection xy = new XYSeriesCollection();
    	double x, y;
    	double varCheck, cons1Check, cons2Check, cons3Check;
    	// One series per varied value, named for example "np=500.0", so series index i matches
    	// varValues[i].
    	for(int i=0; i<varValues.length; i++) {
    		xy.addSeries(new XYSeries(variation + "=" + varValues[i]));
    		System.out.println("add series with variation=" + variation + " value=" + varValues[i]);
    	}
    	for(int i=0; i<varValues.length; i++){
    		int count = 0;
    		// Scans the whole table once per series; rows are kept by exact double equality, so
    		// the requested values must equal those written (sky 10.0 matches, 10.0001 does not),
    		// and infinite y values are dropped.
    		for(long j=0; j<rlst.getRowCount(); j++) {
    			Object[] row = rlst.getRow(j);
    			x = (Double)row[xIndex];
    			y = (Double)row[yIndex];
    			varCheck = (Double)row[varIndex];
    			cons1Check = (Double)row[cons1Index];
    			cons2Check = (Double)row[cons2Index];
    			cons3Check = (Double)row[cons3Index];
    			if((varCheck == varValues[i]) && 
    			   (cons1Check == value1) && (cons2Check == value2) && (cons3Check == value3) &&
    			   !(Double.isInfinite(y))){
    				xy.getSeries(i).add(x, y);
    				sigma[i][count] = (Double)row[yErrorIndex];
    				count++;
    			}
    		}
    	}
        // Column descriptions, not short names, label the chart; from run the title begins
        // "poisson (1=true, 0=false)=1.00".
        c1 = rlst.getColumnInfo(cons1Index).getDescription();
        c2 = rlst.getColumnInfo(cons2Index).getDescription();
        c3 = rlst.getColumnInfo(cons3Index).getDescription();
        String title = String.format("%s=%.2f %s=%.2f %s=%.2f", c1, value1, c2, value2, c3, value3);
        String xVar = rlst.getColumnInfo(xIndex).getDescription();
        String yVar = rlst.getColumnInfo(yIndex).getDescription();
    	JFreeChart chart = ChartFactory.createScatterPlot(title, xVar, yVar, xy, PlotOrientation.VERTICAL, true, false, false);
    	// Casting assumes the scatter plot's renderer is an XYLineAndShapeRenderer; points in each
    	// series are then joined by lines as well as drawn as shapes.
    	XYLineAndShapeRenderer xyItemRenderer = ((XYLineAndShapeRenderer)chart.getXYPlot().getRendererForDataset(xy));
    	for(int i=0; i<xy.getSeriesCount(); i++){
    		xyItemRenderer.setSeriesLinesVisible(i, true);
    		xyItemRenderer.setSeriesShapesVisible(i, true);
    	}
    	// save figure to file
    	String file = String.format("%Svs%Svar%S.%S%.2f.%S%.2f.%S%.2f", xVariable, yVariable, variation,
    			constant1, value1, constant2, value2, constant3, value3);
    	// %S upper-cases the names, so run's call writes SIGvsDRvarNP.POIS1.00.RN0.00.SKY10.00.png
    	// at 700 by 600 pixels.
    	ChartUtilities.saveChartAsPNG(new File(file + ".png"), chart, 700, 600);
    }
	
}
