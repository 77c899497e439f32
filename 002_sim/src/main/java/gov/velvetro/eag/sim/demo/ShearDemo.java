/*
 * Builds a 200×200 circular Gaussian, decomposes it into Cartesian shapelet coefficients up to
 * order 15, then shears those coefficients with the same gamma1 and gamma2 in two ways: through
 * polar coefficients and back, and directly on the Cartesian table. For the original and each
 * sheared set it prints moment-based size and ellipticity, renders a 400-pixel image, writes it to
 * a FITS file and measures the largest source found in that image. The original and polar-sheared
 * images are then joined side by side in a PNG chart labelled with their measured shapes.
 */
package gov.velvetro.eag.sim.demo;

import com.imsl.math.Complex;

import gov.velvetro.eag.shapelets.functions.BasisFunction;
import gov.velvetro.eag.shapelets.functions.Decompose;
import gov.velvetro.eag.shapelets.functions.ImageMoments;
import gov.velvetro.eag.shapelets.functions.ShapeletsTransform;
import gov.velvetro.eag.sim.extractor.Extractor;
import gov.velvetro.eag.sim.extractor.SourceObject;
import gov.velvetro.eag.sim.pixel.ColorTable;
import gov.velvetro.eag.sim.pixel.DetectorObjectSurfaceBrightness;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.PixeledImagePlot;
import gov.velvetro.eag.sim.pixel.ScaleTable;
import gov.velvetro.eag.sim.repository.image.FitsWriter;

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
 * Demonstration of shapelets shear in polar and Cartesian coordinates
 *
 */
public class ShearDemo {

	/**
	 * Main
	 *
	 * @param args
	 *            The command line arguments
	 */
	public static void main(String[] args) throws IOException {
		// Every DetectorObjectSurfaceBrightness below gets the same row, column, photon count and
		// scale, so the three rendered images differ only in their coefficients.
		double row = 100.5;
		double col = 100.5;
		double nPhoton = 1.e+08;
		double[][] eVals;

		double sqrt2PI = Math.sqrt(2 * Math.PI);

		/**
		 * Empty image
		 */
		double[][] resPic = new double[200][200];
		for (int i = 0; i < 200; i++) {
			for (int j = 0; j < 200; j++) {
				resPic[i][j] = 0;

			}
		}
		/**
		 * Crate Gaussian seed image
		 */
		int size = 200;
		double[][] pix = new double[size][size];

		// size / 2 is integer division, giving 100. Together with the + 0.5 offsets below,
		// distances are measured from pixel centres: pixel 99 has di = -0.5 and pixel 100 has di =
		// +0.5, so the profile is symmetric about the boundary between them.
		double i0 = size / 2;
		double j0 = size / 2;
		double height = 1.e+06;
		double scale = 10.0;
		// Normalisation 1/(scale·√(2π)) is about 0.0399, so the brightest pixels (r ≈ 0.707) get
		// about 1e6 · 0.0399 · exp(-0.0025) ≈ 3.98e4.
		double factor = 1. / (scale * sqrt2PI);
		for (int i = 0; i < size; i++) {
			double di = i + 0.5 - i0;
			for (int j = 0; j < size; j++) {
				double dj = j + 0.5 - j0;
				double r = Math.sqrt(di * di + dj * dj);

				double flux = height * factor * Math.exp(-r * r
						/ (2 * scale * scale));
				// exp is positive unless it underflows to zero. Even the corner (r ≈ 141, exponent
				// ≈ -99) stays positive, so this only skips pixels that would remain at the
				// array's default 0.
				if (flux > 0) {
					pix[i][j] = flux;
				}
			}
		}
		System.out.println(" scale=" + scale);

		/**
		 * Decompose kernel using Cartesian decomposition
		 */

		Decompose d = new Decompose(pix, i0, j0, scale);
		int nMax = 15;

		eVals = d.getFnn2(nMax);

		// The flattened vector is the input form that c2p needs for the polar route; the Cartesian
		// route further down works on the eVals table itself.
		double[] vals = BasisFunction.tab2Vector(eVals);
		/**
		 * Analyze original image
		 */

		ImageMoments ia = new ImageMoments(scale, eVals);
		double r2 = ia.getR2();
		double[] ell = ia.getEll();
		System.out.println("orig image r2=" + r2 + " e1=" + ell[0] + " e2="
				+ ell[1]);
		/**
		 * Make image to check
		 */
		DetectorObjectSurfaceBrightness dosb = new DetectorObjectSurfaceBrightness(
				row, col, nPhoton, eVals, scale);

		// makePlot reads rows and columns 0–399 of these images via getByRowCol, so the 400 here
		// has to match the size used there.
		PixeledImage pi = dosb.makePixeledImage(400, false);
		String outf = "origImage.fit";
		FitsWriter fwr = new FitsWriter(outf);
		fwr.put(pi);
		fwr.close();
		/**
		 * Now measure the shape and the size of this image
		 */
		Extractor ex = new Extractor(pi);
		// x2 and y2 are later summed and square-rooted in makePlot to give the displayed size,
		// e.g. x2 = y2 = 50 gives 10.
		SourceObject so = ex.getLargestSource();
		double e1 = so.getE1();
		double x2 = so.getX2();
		double y2 = so.getY2();
		double e2 = so.getE2();
		System.out.println(" x2=" + x2 + " y2=" + y2 + " e1=" + e1 + " e2="
				+ e2);

		/**
		 * Start shearing procedure
		 */
		double gamma1 = 0.1;
		double gamma2 = 0.1;

		// The timed span covers only the coefficient conversions and the shear, not the moment
		// analysis or rendering.
		long start = System.currentTimeMillis();

		// Polar route: vector → polar complex coefficients → shear → back to a Cartesian vector →
		// table, so that ImageMoments and the renderer receive the same table form as the
		// original.
		Complex[] pol = ShapeletsTransform.c2p(vals);
		pol = ShapeletsTransform.shear(pol, gamma1, gamma2);
		double[] tVals = ShapeletsTransform.p2c(pol);
		double[][] valsT = BasisFunction.vector2Tab(tVals);
		long stop = System.currentTimeMillis();
		double elapsed = (double) (stop - start);
		System.out.println("Transformation time msec =" + elapsed);

		/**
		 * Analyze transformed image
		 */
		ImageMoments iaT = new ImageMoments(scale, valsT);
		double r2T = iaT.getR2();
		double[] ellT = iaT.getEll();
		System.out.println("sheared image r2T=" + r2T + " e1T=" + ellT[0]
				+ " e2T=" + ellT[1]);
		/**
		 * Make image to check
		 */
		DetectorObjectSurfaceBrightness dosb1 = new DetectorObjectSurfaceBrightness(
				row, col, nPhoton, valsT, scale);

		PixeledImage piT = dosb1.makePixeledImage(400, false);
		String outfT = "Image-gamma1-1-polar.fit";
		FitsWriter fwrT = new FitsWriter(outfT);
		fwrT.put(piT);
		fwrT.close();

		/**
		 * Now measure the shape and the size of this image
		 */
		Extractor exT = new Extractor(piT);
		SourceObject soT = exT.getLargestSource();
		double e1T = soT.getE1();
		double x2T = soT.getX2();
		double y2T = soT.getY2();
		double e2T = soT.getE2();
		System.out.println(" x2T=" + x2T + " y2T=" + y2T + " e1T=" + e1T
				+ " e2T=" + e2T);
		/**
		 * Now Shear in Cartesian coordinates
		 */
		long startC = System.currentTimeMillis();

		// Cartesian route: eVals is sheared as a table with no conversions, and the timing makes
		// it comparable with the polar time printed above.
		double[][] valsTC = ShapeletsTransform.shear(eVals, gamma1, gamma2);

		long stopC = System.currentTimeMillis();
		double elapsedC = (double) (stopC - startC);
		System.out.println("Cartesian Transformation time msec =" + elapsedC);
		/**
		 * Analyze transformed image
		 */
		ImageMoments iaTC = new ImageMoments(scale, valsTC);
		double r2TC = iaTC.getR2();
		double[] ellTC = iaTC.getEll();
		System.out.println("Cartesian sheared image r2T=" + r2TC + " e1T="
				+ ellTC[0] + " e2T=" + ellTC[1]);
		/**
		 * Make image to check
		 */
		DetectorObjectSurfaceBrightness dosb1C = new DetectorObjectSurfaceBrightness(
				row, col, nPhoton, valsTC, scale);

		PixeledImage piTC = dosb1C.makePixeledImage(400, false);
		String outfTC = "Image-gamma1-1-cart.fit";
		FitsWriter fwrTC = new FitsWriter(outfTC);
		fwrTC.put(piTC);
		fwrTC.close();

		/**
		 * Now measure the shape and the size of this image
		 */
		Extractor exTC = new Extractor(piTC);
		SourceObject soTC = exTC.getLargestSource();
		double e1TC = soTC.getE1();
		double x2TC = soTC.getX2();
		double y2TC = soTC.getY2();
		double e2TC = soTC.getE2();
		// The labels match those of the polar-sheared output, so the two result lines are told
		// apart only by their order.
		System.out.println(" x2T=" + x2TC + " y2T=" + y2TC + " e1T=" + e1TC
				+ " e2T=" + e2TC);

		// Only the original and polar-sheared images are plotted. The Cartesian result appears
		// only in console output and its own FITS file.
		String title = "Shear with gamma1=" + gamma1;
		String outName = "shear1";
		// An IOException from makePlot is printed and main ends normally. IOExceptions from the
		// FITS writes above are not caught and propagate out of main.
		try {
			makePlot(title, pi, piT, e1, e2, x2, y2, e1T, e2T, x2T, y2T,
					outName);
		} catch (IOException e) {

			e.printStackTrace();
		}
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
	 * @param te1
	 * @param te2
	 * @param tx2
	 * @param ty2
	 * @param outName
	 * @throws IOException
	 */
	private static void makePlot(String title, PixeledImage orig,
			PixeledImage trans, double e1, double e2, double x2, double y2,
			double te1, double te2, double tx2, double ty2, String outName)
			throws IOException {

		// The displayed size is √(x2 + y2) taken from the extractor's measurements, e.g. x2 = 30
		// and y2 = 70 gives 10.
		double ObSize = Math.sqrt(x2 + y2);
		double TObSize = Math.sqrt(tx2 + ty2);
		String text = "";

		int size = 400;

		NumberFormat defForm = NumberFormat.getInstance();

		ArrayList<XYTextAnnotation> annotations = new ArrayList<XYTextAnnotation>();

		Font boldFont = new Font("Helvetica", Font.BOLD, 16);
		Font aFont = new Font("Helvetica", Font.PLAIN, 14);

		// Create empty image
		double[][] resPic = new double[400][800];
		// The canvas is 400 rows by 800 columns: columns 0–399 receive the original image and
		// columns 400–799 the transformed one.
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
		// Offsetting by size places the transformed image immediately right of the original with
		// no gap.
		int xshift = size;
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				resPic[i][j + xshift] = trans.getByRowCol(i, j);
			}
		}

		PixeledImage resIm = new PixeledImage(resPic);
		// The extrema are taken over both halves, so a single gray scale covers both images and
		// their brightness can be compared.
		Hashtable<String, Double> extrema = resIm.extrema();
		double xMin = extrema.get("min");
		double xMax = extrema.get("max");
		/**
		 * Make annotations
		 */
		int annWidth = 20;
		// Padding only lengthens short strings; "Shear with gamma1=0.1" is 21 characters and
		// passes through unchanged.
		text = formatText(title, annWidth);
		// The title is centred on x = 400, the seam between the halves. The per-image labels sit
		// at x = 150 and x = 650, at heights 360, 340 and 320.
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

		// 1200×600 pixels keeps the 2:1 aspect of the 800×400 canvas.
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
		// Strings at or above annWidth are returned as they are, never truncated; "Original Image"
		// (14 characters) gains 6 blanks. A null string throws at length().
		if (output.length() < annWidth) {
			int extention = annWidth - output.length();
			for (int i = 0; i < extention; i++) {
				output += " ";
			}
		}

		return output;
	}
}
