package gov.velvetro.eag.sim.demo;

import gov.velvetro.eag.shapelets.functions.BasisFunction;
import gov.velvetro.eag.sim.catalog.MorphologyGeneratorShapeletCatalog;
import gov.velvetro.eag.sim.catalog.MorphologyShapelet;
import gov.velvetro.eag.sim.extractor.Extractor;
import gov.velvetro.eag.sim.extractor.SourceObject;
import gov.velvetro.eag.sim.pixel.DetectorObjectSurfaceBrightness;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.random.SimRandomNormal;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.util.densityEstimate.Histogram;
import gov.velvetro.eag.util.misc.StringUtil;

import java.io.File;
import java.io.IOException;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * 
 * This class places a bright object, described by shapelets, on a 
 * Pixel image. This image is then handed to 
 * gov.velvetro.eag.sim.extractor.Extractor which locates it and 
 * determines its position on the Pixel image.
 * 
 * The results are output to PNG files as charts using JFreeChart
 * 
 *  <li> x.png : histogram of found x position of object for each trial
 *  <li> diff.png : histogram of (true x position - found x position) for each trial
 *  <li> sum.png : histogram of (true x position - found x position)/error in found x for each trial
 *  <li> mean.png : histogram of (true x position - found mean x pixel position)/error in mean x pixel position
 * 
 * sum.png and mean.png are expected to be centered around 0 an have Sigma=1
 * 
 */
public class ExtractorDemo {
	public static void main(String[] argv) throws IOException {

		// One trial is run for each catalog object, so nToDo follows the catalog size.
		MorphologyGeneratorShapeletCatalog ssg = new MorphologyGeneratorShapeletCatalog("shapecatS.fits", false);
		double row = 100.5;
		double col = 100.5;
		double nPhoton = 1e5;
		double scale = 5.;
		double background = 10.0;
		double readNoise = 5.0;

		// A zero rotation range and zero variation limits keep every object unrotated, so the only
		// spread between trials is shape and noise.
		ssg.setRotationRange(0., 0);
		ssg.calcVariationLimits(0., 0.);
		ssg.setCatRange(0, ssg.getMaxObjNum());

		// 100 bins over 90 to 110 give 0.2 per bin around the true column of 100.5; diffHist also
		// uses 0.2 per bin.
		Histogram xHist = new Histogram("Col", "x", "dN", 100, 90, 110);
		Histogram diffHist = new Histogram("Delta Col", "dC", "dN", 100, -10, 10);
		// 100 bins over -100 to 100 give 2 per bin. A unit-sigma pull then fills only a few bins,
		// and values beyond the range are not shown in the chart.
		Histogram sumHist = new Histogram("True-Measured/Error", "sum", "dN",
				100, -100, 100);
		Histogram meanHist = new Histogram("Means", "mean", "dN", 100, -100,
				100);

		int nToDo = ssg.getMaxObjNum();

		// create a Poisson and a Normal(Gaussian) random number generator
		SimRandomPoisson srp = new SimRandomPoisson();
		SimRandomNormal srn = new SimRandomNormal(0, 0.0, readNoise, null, false);

		for (int i = 0; i < nToDo; ++i) {

			// take the next Shapelet definition read from the catalog file
			MorphologyShapelet sh = ssg.next();
			double[] vals = sh.getEigenvalues();
			double[][] eVals = BasisFunction.vector2Tab(vals);

			// create a DetectorObjectSurfaceBrightness from this Shapelet with a specified location, 
			// scaling, and number of photons
			DetectorObjectSurfaceBrightness dosb = new DetectorObjectSurfaceBrightness(
					row, col, nPhoton, eVals, scale);

			// make a PixeledImage
			PixeledImage pi = dosb.makePixeledImage(100, false);

			// add some background light and Poisson fluctuation over the entire image
			pi.addScalar(background);
			// Sky is added before the Poisson step so its photon noise is included. It is removed
			// after the read noise, which leaves a zero-mean sky that still carries both kinds of
			// noise.
			pi.poisson(srp);

			// add some Gaussian noise (read noise?) over the entire image
			pi.addRandomNumber(srn);
			pi.addScalar(-background);

			// extract all sources over some characteristic level from the Image
			Extractor ex = new Extractor(pi);
			SourceObject so = ex.getLargestSource();

			// get the Centroid in X and the truth-measured in X
			double x = so.getX();
			// Same sign as the label "true - found": positive when the found centroid lies left of
			// the true column.
			double diff = col - x;

			// get the error in X
			double errX = Math.sqrt(so.getErrX2());

			// accumulate the results
			xHist.fill(x);
			diffHist.fill(diff);
			// Pull of the centroid. It is unit width only if getErrX2 is the variance of x; a zero
			// error gives an infinite value.
			sumHist.fill(diff / errX);

			// get the mean pixel position
			Histogram histogram = pi.getHistogram(PixeledImage.Direction.YDIRECTION);
			// The Y-direction mean is compared with row, not col, so meanHist tests the row
			// position.
			double m = histogram.getMean();
			double e = histogram.getMeanError();
			double sum = (row - m) / e;
			meanHist.fill(sum);
		}

		// output the results to PNG files
		Histogram[] colList = { xHist };
		JFreeChart chartCol = Histogram.getChart(colList, "Col", "col", "dN", Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(StringUtil.getFileName("x", "png")),	chartCol, 600, 600);

		Histogram[] colList1 = { diffHist };
		JFreeChart chartCol1 = Histogram.getChart(colList1, "Delta Col", "dCol", "dN", Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(StringUtil.getFileName("diff","png")),	chartCol1, 600, 600);

		Histogram[] colList2 = { sumHist };
		JFreeChart chartCol2 = Histogram.getChart(colList2, "True-Measured/Error", "sum", "dN", Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(StringUtil.getFileName("sum","png")),	chartCol2, 600, 600);

		Histogram[] colList3 = { meanHist };
		JFreeChart chartCol3 = Histogram.getChart(colList3, "Mean", "mean", "dN", Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(StringUtil.getFileName("mean","png")), chartCol3, 600, 600);

		// output some statistics
		System.out.println("MeanHist=" + meanHist.getMean() + " SigHist="
				+ meanHist.getSigma(meanHist.getMean()));
	}
}
