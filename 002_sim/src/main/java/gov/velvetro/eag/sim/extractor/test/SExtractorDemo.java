/*
 * Runs the external SExtractor through Sexec on 10 simulated noisy Gaussian stars (sigma 10, sky
 * 200, 30000 photons, 200-pixel image). For each star it reads the first catalog row and fills
 * histograms of position offsets and of widths from second moments, both plain and windowed. The
 * histograms are saved as PNG charts and printed. Nothing is asserted.
 */
package gov.velvetro.eag.sim.extractor.test;

import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.Profiles;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.utils.Sexec;
import gov.velvetro.eag.util.densityEstimate.Histogram;
import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.util.yanny.Table;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import junit.framework.TestCase;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

import uk.ac.starlink.table.RowListStarTable;

public class SExtractorDemo extends TestCase {

	public void testSPositionApertureAndWeighted() throws IOException {
		// There are 80 bins over ±10, so each bin is 0.25 pixel.
		Histogram hDx = new Histogram("aperture dColumn", "dx", "dn", 80,
				-10.0, 10.0);
		Histogram hDxWin = new Histogram("weighted dColumn", "dxWin", "dn", 80,
				-10.0, 10.0);
		Histogram hDy = new Histogram("aperture dRow", "dy", "dn", 80, -10.0,
				10.0);
		Histogram hDyWin = new Histogram("weighted dRow", "dyWin", "dn", 80,
				-10.0, 10.0);

		double sigma=10.; // gaussian width of star
		// The width histograms span 0 to 2·sigma = 20, in bins of 0.5.
		Histogram hSigmaX = new Histogram("aperture sigma col", "sigma x",
				"dn", 40, 0.0, 2.*sigma);
		Histogram hSigmaXWin = new Histogram("weighted sigma col", "sigma x",
				"dn", 40, 0.0, 2.*sigma);
		Histogram hSigmaY = new Histogram("aperture sigma row", "sigma y",
				"dn", 40, 0.0, 2.*sigma);
		Histogram hSigmaYWin = new Histogram("weighted sigma row", "sigma y",
				"dn", 40, 0.0, 2.*sigma);

		double pos = 100.5; // position of star will be between [pos-0.5, pos+0.5]
		// Draws row and column uniformly from [100, 101].
		SimRandomUniform sru = new SimRandomUniform(1, pos-.5, pos + 0.5);

		double sky = 200.;
		int pixelDiameter = 200; 

		double nPhoton = 30000;
		double ellipticity = 0;
		double positionAngle = 0;
		Profiles profiles = new Profiles();
		SimRandomPoisson srp = new SimRandomPoisson(2);

		int nToDo = 10;
		for (int i = 0; i < nToDo; i++) {
			// Holds this star's catalog values keyed by column name. A new table is made on each
			// pass.
			Hashtable<String, Number> hashtable = new Hashtable<String, Number>();
			
			double trueRow = sru.next();
			double trueCol = sru.next();

			DetectorObjectProfile dop = new DetectorObjectProfile(trueRow,
					trueCol, nPhoton, "gauss", sigma, ellipticity,
					positionAngle, profiles);

			PixeledImage pi = dop.makePixeledImage(pixelDiameter);
			pi.addScalar(sky);
			pi.poisson(srp);
			
			System.out.println("create Sexec");
			Sexec se = new Sexec();
			// Turning SExtractor's FILTER keyword off means detection runs on the image without
			// convolution.
			se.setSex("FILTER", "N");
			se.setSegRegion("region.reg");

			// The same array names the columns requested from SExtractor and the columns read back
			// below, so a name added here is both requested and stored.
			String[] params = new String[] { "X_IMAGE", "Y_IMAGE", "X2_IMAGE",
					"Y2_IMAGE", "XWIN_IMAGE", "YWIN_IMAGE", "X2WIN_IMAGE",
					"Y2WIN_IMAGE", "BACKGROUND" };
			for (String s : params) {
				se.setParam(s, true);
			}
			se.setCleanupWhenDone(false);
			System.out.println("process image");
			// exec returns the catalog name, and getRlst loads that catalog as a table.
			String catalogName = se.exec(pi);
			System.out.println("catalog name=" + catalogName);
			RowListStarTable rlst = se.getRlst(catalogName);
			
			
			// Only the first catalog row is used, so any further detections are ignored.
			Object[] sexRow = rlst.getRow(0);
			for (String s : params) {
				Number number = (Number) sexRow[Table.getIndexByName(rlst, s)];
				hashtable.put(s, number);
			}
			
			// Each cast requires the stored Number to be a Double; any other Number subclass
			// throws ClassCastException.
			double xI = (Double) hashtable.get("X_IMAGE");
			double xIwin = (Double) hashtable.get("XWIN_IMAGE");
			double yI = (Double) hashtable.get("Y_IMAGE");
			double yIwin = (Double) hashtable.get("YWIN_IMAGE");
			double x2 = (Double) hashtable.get("X2_IMAGE");
			double x2win = (Double) hashtable.get("X2WIN_IMAGE");
			double y2 = (Double) hashtable.get("Y2_IMAGE");
			double y2win = (Double) hashtable.get("Y2WIN_IMAGE");
			
			// The half pixel is subtracted because SExtractor's coordinates sit 0.5 above
			// Extractor's, as the comparison test asserts. For example, a true column of 100.3
			// measured as 100.8 gives an offset of 0.
			hDx.fill(xI - trueCol - 0.5);
			hDxWin.fill(xIwin - trueCol - 0.5);
			hDy.fill(yI - trueRow - 0.5);
			hDyWin.fill(yIwin - trueRow - 0.5);

			double sigmaX = Math.sqrt(x2);
			hSigmaX.fill(sigmaX);
			double sigmaXWin = Math.sqrt(x2win);
			hSigmaXWin.fill(sigmaXWin);
			double sigmaY = Math.sqrt(y2);
			hSigmaY.fill(sigmaY);
			double sigmaYWin = Math.sqrt(y2win);
			hSigmaYWin.fill(sigmaYWin);

		}
		
		// === column ===
		Histogram[] colList = { hDxWin, hDx };
		JFreeChart chartCol = Histogram.getChart(colList, "column offsets",
				"delta column", "dN", Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(
				StringUtil.getFileName("Column", "png")), chartCol, 500, 300);
		// === row ===
		Histogram[] rowList = { hDyWin, hDy };
		JFreeChart chartRow = Histogram.getChart(rowList, "row offsets",
				"delta row", "dN", Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(
				StringUtil.getFileName("Row", "png")), chartRow, 500, 300);
		// === sigma column ===
		Histogram[] sigmaColList = { hSigmaXWin, hSigmaX };
		JFreeChart chartSigmaX = Histogram.getChart(sigmaColList,
				"sigma column", "sigma column", "dN", Double.NaN, Double.NaN,
				false);
		ChartUtilities.saveChartAsPNG(new File(
				StringUtil.getFileName("SigmaColumn", "png")), chartSigmaX,
				500, 300);

		// === sigma row ===
		Histogram[] sigmaRowList = { hSigmaYWin, hSigmaY };
		JFreeChart chartSigmaY = Histogram.getChart(sigmaRowList, "sigma row",
				"sigma row", "dN", Double.NaN, Double.NaN, false);
		ChartUtilities.saveChartAsPNG(new File(
				StringUtil.getFileName("SigmaRow", "png")), chartSigmaY, 500,
				300);

		// Prints each histogram after its chart has been saved.
		System.out.println(hDx);
		System.out.println(hDxWin);
		System.out.println(hDy);
		System.out.println(hDyWin);
		System.out.println(hSigmaX);
		System.out.println(hSigmaXWin);
		System.out.println(hSigmaY);
		System.out.println(hSigmaYWin);
	}

}
