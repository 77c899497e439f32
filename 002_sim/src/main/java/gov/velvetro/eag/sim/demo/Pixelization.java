/*
 * Measures how pixel size biases the centroid and width recovered from a simulated "gauss" source.
 * main calls simple for pixel sizes 0.1, 0.2 and 0.3 with a one arc second sigma. Each simple call
 * renders 100 images, compares the values from PixeledImage.centroid with the true ones, and
 * writes its own density and scatter charts. It also appends one summary point to each of three
 * collections that main owns. main then plots those collections against pixel size, so every
 * simple call must finish before main draws them.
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
import gov.velvetro.eag.util.astronomy.SimpleFunction;
import gov.velvetro.eag.util.densityEstimate.KernelDensityEstimate;
import gov.velvetro.eag.util.densityEstimate.UniformKernel;
import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.util.plot.JFreeChartUtil;
import gov.velvetro.eag.util.plot.XYErrorBarRenderer;
import gov.velvetro.eag.util.plot.XYErrorBarSeries;
import gov.velvetro.eag.util.plot.XYErrorBarSeriesCollection;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class Pixelization {

	/**
	 * Builds the summary collections, fills them through simple, then charts them against pixel
	 * size.
	 */
	public static void main(String[] args) throws IOException {
		XYErrorBarSeriesCollection mean = new XYErrorBarSeriesCollection();
		XYSeriesCollection sigma       = new XYSeriesCollection();
		XYSeriesCollection sigmaDelta  = new XYSeriesCollection();
		
		// In each collection series 0 holds row results and series 1 column results. simple writes
		// to getSeries(0) and getSeries(1), so adding or reordering series here changes what it
		// fills.
		mean.addSeries(new XYErrorBarSeries("DeltaRow"));
		sigmaDelta.addSeries(new XYSeries("SigmaDeltaRow"));
		
		mean.addSeries(new XYErrorBarSeries("DeltaCol"));
		sigmaDelta.addSeries(new XYSeries("SigmaDeltaCol"));
		
		sigma.addSeries(new XYSeries("DeltaRowSigma"));
		sigma.addSeries(new XYSeries("DeltaColSigma"));
		
		// Source sigma in arc seconds, passed to every simple call and shown in the titles.
		double sig = 1;
		simple(0.1,sig,mean,sigma,sigmaDelta);
		simple(0.2,sig,mean,sigma,sigmaDelta);
		simple(0.3,sig,mean,sigma,sigmaDelta);
		
		
		
		String title = String.format("Distribution Due to Pixelization Sigma = %.2f", sig);
		// The legend is off for the mean chart only; the other two charts show theirs.
		JFreeChart chart = ChartFactory.createScatterPlot(title,
				"pixel size", "mean (Arc Seconds)", mean,
				PlotOrientation.VERTICAL, false, false, false);
		
		title = String.format("Sigma Distribution Due to Pixelization Sigma = %.2f", sig);
		JFreeChart chart1 = ChartFactory.createScatterPlot(title,
				"pixel size", "sigma (Arc Seconds)", sigma,
				PlotOrientation.VERTICAL, true, false, false);
		
		// The cast relies on createScatterPlot giving an XYLineAndShapeRenderer. Turning lines on
		// joins the points of the three pixel sizes into a curve.
		XYLineAndShapeRenderer xyItemRenderer =
			(XYLineAndShapeRenderer) chart.getXYPlot().getRendererForDataset(mean);
		
		JFreeChart chart2 =ChartFactory.createScatterPlot("SigmaDelta Distribution", "Pixel Size", "Arcseconds",
				sigmaDelta, PlotOrientation.VERTICAL, true, false, false);
		
		for (int i = 0; i < mean.getSeriesCount(); i++) {
			xyItemRenderer.setSeriesLinesVisible(i, true);
			xyItemRenderer.setSeriesShapesVisible(i, true);
		}
		
		
		xyItemRenderer =
			(XYLineAndShapeRenderer) chart1.getXYPlot().getRendererForDataset(sigma);
		
		
		for (int i = 0; i < sigma.getSeriesCount(); i++) {
			xyItemRenderer.setSeriesLinesVisible(i, true);
			xyItemRenderer.setSeriesShapesVisible(i, true);
		}
		
		
		xyItemRenderer =
			(XYLineAndShapeRenderer) chart2.getXYPlot().getRendererForDataset(sigmaDelta);
		
		
		for (int i = 0; i < sigma.getSeriesCount(); i++) {
			xyItemRenderer.setSeriesLinesVisible(i, true);
			xyItemRenderer.setSeriesShapesVisible(i, true);
		}
			
		
		
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.white);
		
		
		
		// Swaps in XYErrorBarRenderer so the lower and upper bounds stored by simple appear as
		// bars. The listener makes the plot react to later changes of that renderer.
		XYErrorBarRenderer renderer = new XYErrorBarRenderer();
		plot.setRenderer(renderer);
		renderer.addChangeListener(plot);

		// Written last because the datasets are only complete after all simple calls.
		JFreeChartUtil.toPng(chart, StringUtil.getFileName("-mean", "png"));
		JFreeChartUtil.toPng(chart1, StringUtil.getFileName("-sigma", "png"));
		JFreeChartUtil.toPng(chart2, StringUtil.getFileName("-sigmaDelta", "png"));
	}
	
	/**
	 * Simulates nToDo images at one pixel size and charts the offsets in arc seconds. It then adds
	 * the mean offset with a standard-error bar to series, the spread of offsets to sigmaDelta,
	 * and the mean width offset to sigma.
	 */
	public static void simple(double pixelSize, double sigmaInArcSec, XYErrorBarSeriesCollection series, XYSeriesCollection sigma, XYSeriesCollection sigmaDelta) throws IOException{
		int nToDo = 100;
		// The grid spans 12 source sigmas, measured in pixels; for sigma 1 and pixel size 0.2 this
		// gives 12 * 5 = 60 rows and columns.
		int nRow = (int)(12.0 * (sigmaInArcSec / pixelSize));
		int nCol = nRow;
		
		PixelDetector pixelDetector = new PixelDetector(nRow,nCol);
		
		// Zero sky and zero cosmic-ray density leave only source photons; the same sky value is
		// passed to centroid.
		double sky = 0.0;
		BackgroundLightConstant backgroundLight = new BackgroundLightConstant(sky);
		
		PSFFactoryNull psf = new PSFFactoryNull();
		double cosmicRayDensity = 0.0*sky;
	
		// Fixed seeds restart the same random streams in each call, so runs at different pixel
		// sizes differ mainly through the pixel size.
		int seed = 12;
		SimRandomPoisson    srp = new SimRandomPoisson(    seed + 1 );
		SimRandomUniform    sru = new SimRandomUniform(    seed + 2 );
		SimRandomNormal     srn = new SimRandomNormal(     seed + 3 );
		
	
		double nPhoton = 1.0e6;
		Profiles profile = new Profiles();
		
		XYSeries dRow    = new XYSeries("deltaRow");
		XYSeries dCol    = new XYSeries("deltaColumn");
		XYSeries dSigRow = new XYSeries("deltaSigmaRow");
		XYSeries dSigCol = new XYSeries("deltaSigmaColumn");
		
		XYSeries dRowvRow    = new XYSeries("Row,DeltaRow");
		XYSeries dColvRow    = new XYSeries("Row,DeltaCol");
		XYSeries sRowvRow   = new XYSeries("Row,DeltaSigRow");
		XYSeries sColvRow = new XYSeries("Row,DeltaSigCol");
		XYSeries dRowvCol    = new XYSeries("Col,DeltaRow");
		XYSeries dColvCol    = new XYSeries("Col,DeltaCol");
		XYSeries sRowvCol   = new XYSeries("Col,DeltaSigRow");
		XYSeries sColvCol = new XYSeries("Col,DeltaSigCol");
		
		
		
		// All four estimates share one uniform kernel of half-width 0.0025 arc seconds and are
		// sampled at 100 points across plus or minus 0.025 arc seconds.
		SimpleFunction kernel = new UniformKernel(0.005/2);
		KernelDensityEstimate density1 = new KernelDensityEstimate(-0.025,0.025, 100, kernel);
		KernelDensityEstimate density2 = new KernelDensityEstimate(-0.025,0.025, 100, kernel);
		KernelDensityEstimate density3 = new KernelDensityEstimate(-0.025,0.025, 100, kernel);
		KernelDensityEstimate density4 = new KernelDensityEstimate(-0.025,0.025, 100, kernel);

		
		DoubleArrayList dRowArray = new DoubleArrayList();
		DoubleArrayList dColArray = new DoubleArrayList();
		DoubleArrayList dRowSigArray = new DoubleArrayList();
		DoubleArrayList dColSigArray = new DoubleArrayList();
		
		
		// Each pass builds a fresh single-source image, so passes share only the random
		// generators.
		for ( int i = 0; i < nToDo; i += 1) {
			ArrayList<DetectorObject> list=new ArrayList<DetectorObject>();
			// The true position comes from sru with bounds nRow/2 and nRow/2+1, for example 30 and
			// 31 on a 60-row grid. This keeps the source near the centre while varying its
			// sub-pixel placement.
			double row = sru.next(nRow/2,nRow/2+1);
			double col = sru.next(nCol/2,nCol/2+1);
			String shape = "gauss";
			// Source sigma in pixels, for example 1 / 0.2 = 5.
			double scale = sigmaInArcSec/pixelSize;
			DetectorObjectProfile detectorObject = 
				new DetectorObjectProfile(row, col, nPhoton, shape, scale, 0.0, 0.0, profile);
			list.add(detectorObject);
			
												
			
			// A new factory is made each pass because its object list holds this pass's source.
			PixeledImageFactory pif =
				new PixeledImageFactory(
							pixelDetector, backgroundLight, psf, list, cosmicRayDensity,
							srp, sru, srn);
			pif.setNGridBright(5);
			PixeledImage pi = pif.planAndProduce();
			Hashtable<String, Number> ht = pi.centroid(sky);
			
			// Offsets are true minus measured, in pixels. Unboxing a missing key would throw a
			// NullPointerException.
			double measuredRow = (Double) ht.get("rowCentroid");
			double deltaRow = row - measuredRow;
			double measuredCol = (Double) ht.get("colCentroid");
			double deltaCol = col - measuredCol;
			double sigRow = (Double) ht.get("rowSigma");
			double sigCol = (Double) ht.get("colSigma");
			// Width errors compare the true pixel sigma with the measured one.
			double deltaSigRow = scale - sigRow;
			double deltaSigCol = scale - sigCol;
			
			// Multiplying by pixelSize turns pixels into arc seconds, for example 0.3 px at size
			// 0.2 gives 0.06. The offset is the x value of each scatter point; the true row or
			// column is the y value.
			density1.add(pixelSize * deltaRow);
			density2.add(pixelSize * deltaCol);
			density3.add(pixelSize * deltaSigRow);
			density4.add(pixelSize * deltaSigCol);
			dRowvRow.add(pixelSize * deltaRow,row);
		    dColvRow.add(pixelSize * deltaCol,row);
			sRowvRow.add(pixelSize*deltaSigRow,row);
			sColvRow.add(pixelSize*deltaSigCol,row);
			dRowvCol.add(pixelSize * deltaRow,col);
			dColvCol.add(pixelSize * deltaCol,col);
			sRowvCol.add(pixelSize*deltaSigRow,col);
			sColvCol.add(pixelSize*deltaSigCol,col);
			dRowArray.add(pixelSize*deltaRow);
			dColArray.add(pixelSize*deltaCol);
			dRowSigArray.add(pixelSize*deltaSigRow);
			dColSigArray.add(pixelSize*deltaSigCol);
			
			}
		
		// Copies the density curve into a series while tracking its peak, which sets the heights
		// of the mean and width markers.
		double y[] = density1.getEstimates();
		double x[] = density1.getX();
		
		double max1 = 0;
		for (int i=0; i < x.length;i++) {
			dRow.add(x[i],y[i]);
			if (max1 < y[i])
				max1 = y[i];
		}
		
		XYSeriesCollection first = new XYSeriesCollection();
		first.addSeries(dRow);
		
		y = density2.getEstimates();
		x = density2.getX();
		
		// Same copy-and-peak pass for the column offsets; the two width-offset passes below work
		// the same way.
		double max2 = 0;
		for (int i=0; i < x.length;i++) {
			dCol.add(x[i],y[i]);
			if (max2 < y[i])
				max2 = y[i];
		}
		
		
		XYSeriesCollection second = new XYSeriesCollection();
		second.addSeries(dCol);
		
		
		
	
		
		y = density3.getEstimates();
		x = density3.getX();
		
		double max3 = 0;
		for (int i=0; i < x.length;i++) {
			dSigRow.add(x[i],y[i]);
			if (max3 < y[i])
				max3 = y[i];
		}
		
		XYSeriesCollection third = new XYSeriesCollection();
		third.addSeries(dSigRow);
		
		y = density4.getEstimates();
		x = density4.getX();
		
		double max4 = 0;
		for (int i=0; i < x.length;i++) {
			dSigCol.add(x[i],y[i]);
			if (max4 < y[i])
				max4 = y[i];
		}
	
		
		XYSeriesCollection fourth = new XYSeriesCollection();
		fourth.addSeries(dSigCol);
		
		
		
		// Overlays eight series. x is always an offset in arc seconds; y is the true row in the
		// first four and the true column in the last four.
		XYSeriesCollection cloud =
			new XYSeriesCollection();
			cloud.addSeries(dRowvRow);
			cloud.addSeries(dColvRow);
			cloud.addSeries(sRowvRow);
			cloud.addSeries(sColvRow);
			cloud.addSeries(dRowvCol);
			cloud.addSeries(dColvCol);
			cloud.addSeries(sRowvCol);
			cloud.addSeries(sColvCol);
		

		// Colt's sampleVariance divides by n - 1 using the given mean, and standardDeviation takes
		// its square root.
		double meanDRow = Descriptive.mean(dRowArray);
		double sigmaDRow = Descriptive.standardDeviation(Descriptive.sampleVariance(dRowArray,meanDRow));
		double meanDCol = Descriptive.mean(dColArray);
		double sigmaDCol = Descriptive.standardDeviation(Descriptive.sampleVariance(dColArray,meanDCol));
		double meanDRowSig = Descriptive.mean(dRowSigArray);
		double sigmaDRowSig = Descriptive.standardDeviation(Descriptive.sampleVariance(dRowSigArray,meanDRowSig));
		double meanDColSig = Descriptive.mean(dColSigArray);
		double sigmaDColSig = Descriptive.standardDeviation(Descriptive.sampleVariance(dColSigArray,meanDColSig));
		
		
		// A vertical marker at the mean, drawn from zero up to the peak of the density curve.
		XYSeries mean1 = new XYSeries("mean");
		mean1.add(meanDRow, 0.0);
		mean1.add(meanDRow, max1);
		first.addSeries(mean1);
		
		XYSeries mean2 = new XYSeries("mean");
		mean2.add(meanDCol, 0.0);
		mean2.add(meanDCol, max2);
		second.addSeries(mean2);
		
		XYSeries mean3 = new XYSeries("mean");
		mean3.add(meanDRowSig, 0.0);
		mean3.add(meanDRowSig, max3);
		third.addSeries(mean3);
		
		XYSeries mean4 = new XYSeries("mean");
		mean4.add(meanDColSig, 0.0);
		mean4.add(meanDColSig, max4);
		fourth.addSeries(mean4);
		
		// A horizontal marker at half the peak spanning mean plus or minus 2.355 * sigma / 2, the
		// full width at half maximum of a Gaussian. With sigma 0.004 it reaches 0.00471 either
		// side of the mean.
		XYSeries sigma1 = new XYSeries("sigma");
		sigma1.add(meanDRow-sigmaDRow*2.355/2, max1/2);
		sigma1.add(meanDRow+sigmaDRow*2.355/2, max1/2);
		first.addSeries(sigma1);
		XYSeries sigma2 = new XYSeries("sigma");
		sigma2.add(meanDCol-sigmaDCol*2.355/2, max2/2);
		sigma2.add(meanDCol+sigmaDCol*2.355/2, max2/2);
		second.addSeries(sigma2);
		XYSeries sigma3 = new XYSeries("sigma");
		sigma3.add(meanDRowSig-sigmaDRowSig*2.355/2, max3/2);
		sigma3.add(meanDRowSig+sigmaDRowSig*2.355/2, max3/2);
		third.addSeries(sigma3);
		XYSeries sigma4 = new XYSeries("sigma");
		sigma4.add(meanDColSig-sigmaDColSig*2.355/2, max4/2);
		sigma4.add(meanDColSig+sigmaDColSig*2.355/2, max4/2);
		fourth.addSeries(sigma4);
		
		
			
		
		
		
		
		// Titles carry both pixel size and sigma; file names below carry only pixel size.
		String DeltaRow = String.format("DeltaRow Pixel=%.2f Sigma=%.2f", pixelSize, sigmaInArcSec);
		String DeltaColumn
		= String.format("DeltaColumn Pixel=%.2f Sigma=%.2f", pixelSize, sigmaInArcSec);
String DeltaSigmaRow
	= String.format("DeltaSigmaRow Pixel=%.2f Sigma=%.2f", pixelSize, sigmaInArcSec); 
String DeltaSigmaColumn
	= String.format("DeltaSigmaColumn Pixel=%.2f Sigma=%.2f", pixelSize, sigmaInArcSec);
String Cloud
	= String.format("Cloud Pixel=%.2f Sigma=%.2f", pixelSize, sigmaInArcSec);

		JFreeChart chart1 = ChartFactory.createXYLineChart(DeltaRow, "x", "y",  first,
				PlotOrientation.VERTICAL, true, false, false);
		JFreeChart chart2 = ChartFactory.createXYLineChart(DeltaColumn, "x", "y",  second,
				PlotOrientation.VERTICAL, true, false, false);
		JFreeChart chart3 = ChartFactory.createXYLineChart(DeltaSigmaRow, "x", "y",  third,
				PlotOrientation.VERTICAL, true, false, false);
		JFreeChart chart4 = ChartFactory.createXYLineChart(DeltaSigmaColumn, "x", "y",  fourth,
				PlotOrientation.VERTICAL, true, false, false);
		JFreeChart chart5 = ChartFactory.createScatterPlot(Cloud, "x", "y",
				cloud, PlotOrientation.VERTICAL, true, false, false);

		
		// Names are relative to the working directory and keyed by two-decimal pixel size, for
		// example DeltaRowPixel0.20.png. Each call writes distinct files, and a later run with the
		// same size replaces them.
		String deltRow = String.format("DeltaRowPixel%.2f.png", pixelSize);
		String deltCol = String.format("DeltaColumnPixel%.2f.png", pixelSize);
		String deltSigRow = String.format("DeltaSigmaRowPixel%.2f.png", pixelSize);
		String deltSigCol = String.format("DeltaSigmaColumn%.2f.png", pixelSize);
		String cloudTitle = String.format("Cloud%.2f.png", pixelSize);
		ChartUtilities.saveChartAsPNG(new File(deltRow), chart1, 500, 300);
		ChartUtilities.saveChartAsPNG(new File(deltCol), chart2, 500, 300);
		ChartUtilities.saveChartAsPNG(new File(deltSigRow), chart3, 500, 300);
		ChartUtilities.saveChartAsPNG(new File(deltSigCol), chart4, 500, 300);
		ChartUtilities.saveChartAsPNG(new File(cloudTitle), chart5, 500, 500);
		
		// The error bar is the standard error, sigma / sqrt(100) = sigma / 10; a spread of 0.004
		// gives a bar of plus or minus 0.0004 around the mean.
		series.getSeries(0).add(pixelSize, meanDRow, meanDRow-sigmaDRow/Math.sqrt(nToDo), meanDRow+sigmaDRow/Math.sqrt(nToDo));
		sigmaDelta.getSeries(0).add(pixelSize, sigmaDRow);
		series.getSeries(1).add(pixelSize, meanDCol, meanDCol-sigmaDCol/Math.sqrt(nToDo), meanDCol+sigmaDCol/Math.sqrt(nToDo));
		sigmaDelta.getSeries(1).add(pixelSize, sigmaDCol);
		// Mean width offsets only, with no bar, plotted in main's sigma chart.
		sigma.getSeries(0).add(pixelSize, meanDRowSig);
		sigma.getSeries(1).add(pixelSize, meanDColSig);
			
		}
		
}
