/*
 * Draws one shapelet morphology from a catalog file with rotation, variation and catalog range
 * pinned to zero, converts its coefficient vector to a table, and records its moments and a
 * 400-pixel rendering. It then applies ShapeletsTransform.dilate to that same original table
 * twice, with epsilon -0.1 and +0.1. Each result is measured, rendered and saved beside the
 * original as a PNG ("compressed.png", "dilated.png"). Unlike the shear demo, no FITS files are
 * written and the size label shows r2 from the moments.
 */
package gov.velvetro.eag.sim.demo;

import gov.velvetro.eag.shapelets.functions.BasisFunction;
import gov.velvetro.eag.shapelets.functions.ImageMoments;
import gov.velvetro.eag.shapelets.functions.ShapeletsTransform;
import gov.velvetro.eag.sim.catalog.MorphologyGeneratorShapeletCatalog;
import gov.velvetro.eag.sim.catalog.MorphologyShapelet;
import gov.velvetro.eag.sim.pixel.ColorTable;
import gov.velvetro.eag.sim.pixel.DetectorObjectSurfaceBrightness;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.PixeledImagePlot;
import gov.velvetro.eag.sim.pixel.ScaleTable;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.plot.XYPlot;

/**
 * Demonstration and testing for shapelets transformation
 * 
 */
public class TransformDemo {

	/**
	 * Main
	 * 
	 * @param args
	 *            The command line arguments
	 */
	public static void main(String[] args) throws Exception {

		MorphologyShapelet sh;
		// The catalog is opened by a relative file name.
		String shapeCat = "shapecatS.fits";

		MorphologyGeneratorShapeletCatalog ssg = new MorphologyGeneratorShapeletCatalog(
				shapeCat, false);
		double row = 200.5;
		double col = 200.5;
		double nPhoton = 1.e+07;
		double scale = 20.;

		// All three ranges are pinned to zero before next(), so the single drawn shape is produced
		// under these bounds and serves as the starting point for both transforms.
		ssg.setRotationRange(0., 0.);
		ssg.calcVariationLimits(0., 0.);
		ssg.setCatRange(0, 0);
		sh = ssg.next();
		double[] vals = sh.getEigenvalues();
		double[][] eVals = BasisFunction.vector2Tab(vals);
		ImageMoments im = new ImageMoments(scale, eVals);
		double r2 = im.getR2();
		double e1 = im.getEll()[0];
		double e2 = im.getEll()[1];
		// These values are passed on to makePlot, but its size labels use r2 and tr2, so x2 and y2
		// never reach the chart.
		double x2 = im.getXc();
		double y2 = im.getYc();
		/**
		 * Make image to check
		 */
		DetectorObjectSurfaceBrightness dosb1 = new DetectorObjectSurfaceBrightness(
				row, col, nPhoton, eVals, scale);
		PixeledImage pi = dosb1.makePixeledImage(400, false);
		/**
		 * Compress
		 */

		vals = sh.getEigenvalues();
		double epsilon = -0.1;

		// Both dilate calls pass the original eVals table, so each epsilon is applied to the same
		// starting shape rather than one being applied on top of the other.
		double[][] tVals = ShapeletsTransform.dilate(eVals, epsilon);
		/**
		 * Make image to check
		 */
		DetectorObjectSurfaceBrightness dosbT = new DetectorObjectSurfaceBrightness(
				row, col, nPhoton, tVals, scale);
		/**
		 * Analyze transformed image
		 */
		ImageMoments imT = new ImageMoments(scale, tVals);
		double r2T = imT.getR2();
		double transfE1 = imT.getEll()[0];
		double transfE2 = imT.getEll()[1];
		double transfX2 = imT.getXc();
		double transfY2 = imT.getYc();
		// The r2 pair is the numeric check of the transform: negative epsilon is the compression
		// case and positive epsilon the dilation case.
		System.out.println("Compression orig image r2=" + r2 + " new image r2="
				+ r2T);
		PixeledImage transfPi = dosbT.makePixeledImage(400, false);
		String title = "Convergence with k=-0.1";
		String outName = "compressed";
		makePlot(title, pi, transfPi, e1, e2, x2, y2, r2, transfE1, transfE2,
				transfX2, transfY2, r2T, outName);
		/**
		 * Dilation ==> positive epsilon
		 */
		epsilon = 0.1;
		vals = sh.getEigenvalues();
		// Re-rendering from dosb1 with unchanged inputs gives the original image again as the left
		// half of the second plot.
		pi = dosb1.makePixeledImage(400, false);
		// eVals, not the earlier tVals, is dilated here, so +0.1 acts on the untransformed shape.
		tVals = ShapeletsTransform.dilate(eVals, epsilon);
		/**
		 * Make image to check
		 */
		dosbT = new DetectorObjectSurfaceBrightness(row, col, nPhoton, tVals,
				scale);

		ImageMoments imT1 = new ImageMoments(scale, tVals);
		double r2T1 = imT1.getR2();
		transfE1 = imT1.getEll()[0];
		transfE2 = imT1.getEll()[1];
		transfX2 = imT1.getXc();
		transfY2 = imT1.getYc();
		System.out.println("dilation orig image r2=" + r2 + " new image r2="
				+ r2T1);

		transfPi = dosbT.makePixeledImage(400, false);
		title = "Convergence with k=0.1";
		outName = "dilated";
		makePlot(title, pi, transfPi, e1, e2, x2, y2, r2, transfE1, transfE2,
				transfX2, transfY2, r2T1, outName);
	}

	/**
	 * Plot original and transformed images side by side with shape
	 * annotations and save the chart as PNG
	 * 
	 * @param title
	 * @param orig
	 * @param trans
	 * @param e1
	 * @param e2
	 * @param x2
	 * @param y2
	 * @param r2
	 * @param te1
	 * @param te2
	 * @param tx2
	 * @param ty2
	 * @param tr2
	 * @param outName
	 * @throws IOException
	 */
	private static void makePlot(String title, PixeledImage orig,
			PixeledImage trans, double e1, double e2, double x2, double y2,
			double r2, double te1, double te2, double tx2, double ty2,
			double tr2, String outName) throws IOException {

		// The size shown is r2 from ImageMoments as given, with no square root, unlike √(x2 + y2)
		// in the shear demo.
		double ObSize = r2;
		double TObSize = tr2;
		String text = "";

		int size = 400;

		NumberFormat defForm = NumberFormat.getInstance();

		ArrayList<XYTextAnnotation> annotations = new ArrayList<XYTextAnnotation>();

		Font boldFont = new Font("Helvetica", Font.BOLD, 16);
		Font aFont = new Font("Helvetica", Font.PLAIN, 14);

		// Create empty image
		double[][] resPic = new double[400][800];
		// The 400×800 canvas holds the original in columns 0–399 and the transformed image in
		// columns 400–799. Both inputs must be at least 400×400 for getByRowCol.
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < 2 * size; j++) {
				resPic[i][j] = 0;
			}

		}

		// fill left part from original image and right from transformed
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				resPic[i][j] = orig.getByRowCol(i, j);
			}
		}
		int xshift = size;
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				resPic[i][j + xshift] = trans.getByRowCol(i, j);
			}
		}

		PixeledImage resIm = new PixeledImage(resPic);
		// Min and max across both halves feed one ScaleTable, so the shared gray scale makes the
		// two images directly comparable.
		Hashtable<String, Double> extrema = resIm.extrema();
		double xMin = extrema.get("min");
		double xMax = extrema.get("max");
		/**
		 * Make annotations
		 */
		int annWidth = 20;
		// "Convergence with k=-0.1" has 23 characters, more than annWidth, so it passes through
		// formatText unpadded.
		text = formatText(title, annWidth);
		// x = size centres the title over the seam. Labels at x = 150 and x = 650 step down from
		// 360 to 320 over each half.
		XYTextAnnotation ann = new XYTextAnnotation(text, size, 380.);
		ann.setPaint(Color.YELLOW);
		ann.setFont(boldFont);
		annotations.add(ann);
		text = formatText("Original Image", annWidth);
		ann = new XYTextAnnotation(text, 150., 360.);
		ann.setPaint(Color.YELLOW);
		ann.setFont(boldFont);
		annotations.add(ann);
		text = formatText(" e1=" + defForm.format(e1) + " e2="
				+ defForm.format(e2), annWidth);
		ann = new XYTextAnnotation(text, 150., 340.);
		ann.setFont(aFont);
		ann.setPaint(Color.YELLOW);
		annotations.add(ann);
		text = formatText(" size=" + defForm.format(ObSize), annWidth);
		ann = new XYTextAnnotation(text, 150., 320.);
		ann.setFont(aFont);
		ann.setPaint(Color.YELLOW);
		annotations.add(ann);
		text = formatText(" Transformed image", annWidth);
		ann = new XYTextAnnotation(text, 650., 360.);
		ann.setPaint(Color.YELLOW);
		ann.setFont(boldFont);
		annotations.add(ann);
		text = formatText(" e1=" + defForm.format(te1) + " e2="
				+ defForm.format(te2), annWidth);
		ann = new XYTextAnnotation(text, 650., 340.);
		ann.setFont(aFont);
		ann.setPaint(Color.YELLOW);
		annotations.add(ann);
		text = formatText(" size=" + defForm.format(TObSize), annWidth);
		ann = new XYTextAnnotation(text, 650., 320.);
		ann.setFont(aFont);
		ann.setPaint(Color.YELLOW);
		annotations.add(ann);

		ScaleTable st = new ScaleTable(xMin, xMax);
		ColorTable ct = new ColorTable("gray");

		PixeledImagePlot pip = new PixeledImagePlot(resIm, st, ct);

		JFreeChart chart = pip.getChart();
		XYPlot xyPlot = chart.getXYPlot();
		for (XYTextAnnotation ann1 : annotations) {
			xyPlot.addAnnotation(ann1);
		}

		// The PNG is named from outName, e.g. "compressed.png", and 1200×600 matches the 2:1
		// canvas.
		ChartUtilities.saveChartAsPNG(new File(outName + ".png"), chart, 1200,
				600);

	}

	/**
	 * Pad string with blanks up to annWidth length
	 * 
	 * @param string
	 * @return String fixed length string
	 */
	private static String formatText(String string, int annWidth) {
		String output = string;
		// Padding only; longer strings are kept whole, e.g. " size=..." of 9 characters gains 11
		// blanks to reach 20.
		if (output.length() < annWidth) {
			int extention = annWidth - output.length();
			for (int i = 0; i < extention; i++) {
				output += " ";
			}
		}

		return output;
	}

}
