/*
 * Simulates images of one round Gaussian star and measures them with Extractor, then charts the
 * measurements to PNG files instead of asserting on them. The first test compares plain and
 * windowed positions, widths and ellipticities. The third compares windowed ellipticities before
 * and after doCtiCol changes the same image. The second writes a noiseless image to files before
 * and after doCtiCol. Each loop pass builds a DetectorObjectProfile, renders it with
 * makePixeledImage, adds sky and Poisson noise, extracts, and fills the histograms from the
 * SourceObject that getLargestSource returns.
 */
package gov.velvetro.eag.sim.extractor.test;

import gov.velvetro.eag.sim.extractor.Extractor;
import gov.velvetro.eag.sim.extractor.SourceObject;
import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.Profiles;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.densityEstimate.Histogram;
import gov.velvetro.eag.util.misc.StringUtil;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public class ExtractorDemo extends TestCase {
	
	/**
	 * Compares the plain (getX, getX2, getE1) and windowed (getXWin, getX2Win, getE1Win)
	 * measurements over 100 noisy stars.
	 */
	public void testPositionApertureAndWeighted() throws IOException{
		// There are 40 bins over [-0.5, 0.5], so each bin is 0.025 pixel of offset from the true
		// position.
		Histogram hDx = new Histogram("aperture dColumn","dx","dn",40,-0.5, 0.5);
		Histogram hDxWin = new Histogram("weighted dColumn","dxWin","dn",40,-0.5, 0.5);
		Histogram hDy = new Histogram("aperture dRow","dy","dn",40,-0.5, 0.5);
		Histogram hDyWin = new Histogram("weighted dRow","dyWin","dn",40,-0.5, 0.5);
		
		double sigma=5; //gaussian width of star
		// With sigma=5 the width histograms span 3 to 5 in bins of 0.05.
		Histogram hSigmaX = new Histogram("aperture sigma col","sigma x","dn",40,0.6*sigma, 1.*sigma);
		Histogram hSigmaXWin = new Histogram("weighted sigma col","sigma x","dn",40,0.6*sigma, 1.*sigma);
		Histogram hSigmaY = new Histogram("aperture sigma row","sigma y","dn",40,0.6*sigma, 1.*sigma);
		Histogram hSigmaYWin = new Histogram("weighted sigma row","sigma y","dn",40,0.6*sigma, 1.*sigma);
		
		Histogram hE1 = new Histogram("aperture e1", "e1", "dn", 40, -0.1, 0.1);
		Histogram hE2 = new Histogram("aperture e2", "e2", "dn", 40, -0.1, 0.1);
		Histogram hE1Win = new Histogram("weighted e1", "e1", "dn", 40, -0.1, 0.1);
		Histogram hE2Win = new Histogram("weighted e2", "e2", "dn", 40, -0.1, 0.1);
		
		
		double pos=100.; //position of star will be between [pos, pos+1] 
		// Row and column are both drawn from [100, 101], so the star's sub-pixel phase changes
		// from one pass to the next.
		SimRandomUniform sru = new SimRandomUniform(1, pos, pos+1);

		
		double sky=10.;
		// 5*12 gives a 60-pixel image.
		int pixelDiameter = (int) (sigma*12); //large compared to aperture
		
		double nPhoton=10000;
		double ellipticity = 0;
		double positionAngle = 0;
		Profiles profiles = new Profiles();
		SimRandomPoisson srp = new SimRandomPoisson(2);
			
		int nToDo=100;
		for(int i=0; i<nToDo; i++) {
			double trueRow= sru.next();
			// Both coordinates come from one generator, row first, so swapping these two lines
			// changes which random value each axis gets.
			double trueCol= sru.next();
			
			DetectorObjectProfile dop = new DetectorObjectProfile(trueRow, trueCol, nPhoton,
					"gauss", sigma, ellipticity, positionAngle, profiles);
			
			PixeledImage pi = dop.makePixeledImage(pixelDiameter);
			// Sky is added before poisson, so the noise includes the sky level as well as the
			// star.
			pi.addScalar(sky);
			pi.poisson(srp);

			Extractor ex = new Extractor(pi);
			// Sets the threshold to 3 Poisson sigmas above the sky: 10 + 3·sqrt(10) ≈ 19.5.
			ex.setAbsoluteThresh(sky+3*Math.sqrt(sky));
			SourceObject so = ex.getLargestSource();
			
			// X is compared with the column and Y with the row. No half-pixel shift is applied
			// here, unlike for SExtractor's coordinates.
			hDx.fill(so.getX() - trueCol);
			hDxWin.fill(so.getXWin() - trueCol);
			hDy.fill(so.getY() - trueRow);
			hDyWin.fill(so.getYWin() - trueRow);
			
			// The square root of the second moment gives a width in pixels that is comparable with
			// sigma.
			double sigmaX = Math.sqrt(so.getX2());
			hSigmaX.fill(sigmaX);
			double sigmaXWin = Math.sqrt(so.getX2Win());
			hSigmaXWin.fill(sigmaXWin);
			double sigmaY = Math.sqrt(so.getY2());
			hSigmaY.fill(sigmaY);
			double sigmaYWin = Math.sqrt(so.getY2Win());
			hSigmaYWin.fill(sigmaYWin);
			
			hE1.fill(so.getE1());
			hE2.fill(so.getE2());
			hE1Win.fill(so.getE1Win());
			hE2Win.fill(so.getE2Win());
		}
		
		System.out.println("AAAA");
		
		//===column===
		Histogram[] colList = {hDxWin, hDx};
		// In each chart the windowed histogram comes first in the list and the plain one second.
		JFreeChart chartCol = Histogram.getChart(colList, "column offsets","delta column", "dN",
				Double.NaN, Double.NaN, false);
		// The column chart is saved at 600x600, while every other chart is saved at 500x300.
		ChartUtilities.saveChartAsPNG(new File(StringUtil.getFileName("Column", "png")), chartCol, 600, 600);
		//===row===
		Histogram[] rowList = {hDyWin, hDy};
		JFreeChart chartRow = Histogram.getChart(rowList, "row offsets","delta row", "dN",
				Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(StringUtil.getFileName("Row", "png")), chartRow, 500, 300);
		
		//===sigma column===
		Histogram[] sigmaColList = {hSigmaXWin, hSigmaX};
		JFreeChart chartSigmaX = Histogram.getChart(sigmaColList, "sigma column","sigma column", "dN",
				Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(StringUtil.getFileName("SigmaColumn", "png")), chartSigmaX, 500, 300);
		
		//===sigma row===
		Histogram[] sigmaRowList = {hSigmaYWin, hSigmaY};
		JFreeChart chartSigmaY = Histogram.getChart(sigmaRowList, "sigma row","sigma row", "dN",
				Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(StringUtil.getFileName("SigmaRow", "png")), chartSigmaY, 500, 300);
		
		// ===e1 ===
		Histogram[] e1List = { hE1Win, hE1 };
		JFreeChart chartE1 = Histogram.getChart(e1List, "e1", "e1", "dN",
				Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(StringUtil.getFileName("E1",
				"png")), chartE1, 500, 300);

		// ===e2 ===
		Histogram[] e2List = { hE2Win, hE2 };
		JFreeChart chartE2 = Histogram.getChart(e2List, "e2", "e2", "dN",
				Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(StringUtil.getFileName("E2",
				"png")), chartE2, 500, 300);	
	}
	
	/**
	 * Uses one noiseless star at (100, 100). This test builds extractors for both images but
	 * measures and asserts nothing.
	 */
	public void testCtiColumn() {
		double trueRow= 100.;
		double trueCol= 100.;
				
		double nPhoton=10000;
		double sky=10.;
		double ellipticity  = 0;
		double positionAngle = 0;
		Profiles profiles = new Profiles();
		double sigma=5; //gaussian width of star
		int pixelDiameter = (int) (sigma*12); //large compared to aperture
		
		//orig fit
		DetectorObjectProfile dop = new DetectorObjectProfile(trueRow, trueCol, nPhoton,
				"gauss", sigma, ellipticity, positionAngle, profiles);		
		PixeledImage pi = dop.makePixeledImage(pixelDiameter);
		pi.addScalar(sky);
		// The original image must be written here, before doCtiCol changes pi, or both files would
		// hold the CTI image.
		ImageRepository.write(StringUtil.getFileName("Original","fit"), pi);
		Extractor exOriginal = new Extractor(pi);
		// Uses the same threshold as the noisy tests, 10 + 3·sqrt(10) ≈ 19.5.
		exOriginal.setAbsoluteThresh(sky+3*Math.sqrt(sky));
		
		
		//cti fit
		double cti=1.E-3;
		pi.doCtiCol(cti);
		ImageRepository.write(StringUtil.getFileName("Cti","fit"), pi);
		Extractor exCti = new Extractor(pi);
		exCti.setAbsoluteThresh(sky+3*Math.sqrt(sky));
		
	}
	
	/**
	 * For each of 1000 noisy stars, compares windowed ellipticity before and after column CTI is
	 * applied to the same image.
	 */
	public void testE1E2Cti() throws IOException {

		double sigma = 5; // gaussian width of star

		Histogram hE1Original = new Histogram("original e1", "e1", "dn", 40, -0.1, 0.1);
		Histogram hE2Original = new Histogram("original e2", "e2", "dn", 40, -0.1, 0.1);
		Histogram hE1Cti = new Histogram("cti e1", "e1", "dn", 40, -0.1, 0.1);
		Histogram hE2Cti = new Histogram("cti e2", "e2", "dn", 40, -0.1, 0.1);
		
		double pos = 100.; // position of star will be between [pos, pos+1]
		SimRandomUniform sru = new SimRandomUniform(1, pos, pos + 1);

		double sky = 10.;
		int pixelDiameter = (int) (sigma * 12); // large compared to aperture

		double nPhoton = 10000;
		double ellipticity = 0;
		double positionAngle = 0;
		Profiles profiles = new Profiles();
		SimRandomPoisson srp = new SimRandomPoisson(2);

		int nToDo = 1000;
		for (int i = 0; i < nToDo; i++) {
			double trueRow = sru.next();
			double trueCol = sru.next();

			// Original fit
			DetectorObjectProfile dop = new DetectorObjectProfile(trueRow,
					trueCol, nPhoton, "gauss", sigma, ellipticity,
					positionAngle, profiles);
			PixeledImage pi = dop.makePixeledImage(pixelDiameter);
			pi.addScalar(sky);
			pi.poisson(srp);
			
			Extractor ex = new Extractor(pi);
			ex.setAbsoluteThresh(sky + 3 * Math.sqrt(sky));
			// The source is measured here, before doCtiCol runs on pi below, so these values
			// describe the image without CTI.
			SourceObject so = ex.getLargestSource();
			
			hE1Original.fill(so.getE1Win());
			hE2Original.fill(so.getE2Win());
			
			//Cti col fit
			double cti = 1.E-3;
			// doCtiCol works on pi itself, and a new Extractor is built on the changed image.
			pi.doCtiCol(cti);
			Extractor ex1 = new Extractor(pi);
			ex1.setAbsoluteThresh(sky + 3 * Math.sqrt(sky));
			SourceObject so1 = ex1.getLargestSource();
			
			hE1Cti.fill(so1.getE1Win());
			hE2Cti.fill(so1.getE2Win());
		}
		
		// Each chart overlays the original and CTI histograms of one ellipticity component.
		Histogram[] e1List = { hE1Original, hE1Cti };
		JFreeChart chartCol = Histogram.getChart(e1List, "e1", "e1", "dN",
				Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(
				StringUtil.getFileName("E1", "png")), chartCol, 500, 300);
		
		Histogram[] e2List = { hE2Original, hE2Cti };
		JFreeChart chartCol1 = Histogram.getChart(e2List, "e2", "e2", "dN",
				Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(
				StringUtil.getFileName("E2", "png")), chartCol1, 500, 300);

	}
}
