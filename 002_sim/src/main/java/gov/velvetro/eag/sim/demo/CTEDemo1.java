package gov.velvetro.eag.sim.demo;

import gov.velvetro.eag.sim.pixel.Pixel;
import gov.velvetro.eag.sim.pixel.PixelCtiConstant;
import gov.velvetro.eag.sim.pixel.PixelRegister;
import gov.velvetro.eag.util.densityEstimate.Histogram;
import gov.velvetro.eag.util.misc.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public class CTEDemo1 {
	public static void main(String[] argv) throws IOException {
		// Pixel 1000 of 1020 is the charged one, so its charge crosses 1001 transfers before it is
		// read, and the histograms cover only the last 20 pixels.
		int nPixels = 1020;
		int iPixel = 1000;
		CTEDemo1.demoCtiConstant(nPixels, iPixel);
	}

	/**
	 * Builds a register of constant-CTI pixels with one charged pixel, clocks it out and recovers
	 * the CTE from the charge that is read back.
	 */
	private static void demoCtiConstant(int nPixels, int iPixel) throws IOException {
		ArrayList<Pixel> pixels = new ArrayList<Pixel>();
		double cti = 1e-4;
		double cte = 1 - cti;
		double background = 100;
		double charge = 1000;

		// With nPixels - iPixel bins over [iPixel, nPixels), each bin is one pixel wide: 20 bins
		// over 1000 to 1020.
		Histogram hgInput = new Histogram("input", "pixel number", "charge",
				nPixels - iPixel, iPixel, nPixels);
		Histogram hgReadout = new Histogram("readout", "pixel number", "charge",
				nPixels - iPixel, iPixel, nPixels);

		// Add enough pixels for the specified readout
		for (int i = 0; i < nPixels; ++i) {
			double total = background;

			// Put the charge in the place the user asked for
			if (i == iPixel) {
				total += charge;
			}
			pixels.add(new PixelCtiConstant(1.0 - cte, total));
			hgInput.fill(i, total);
		}

		// Read out the charge and measure the apparent total charge
		// and use it to calculate the resultant cte.
		PixelRegister pr = new PixelRegister(pixels);
		// Stays -1 if iPixel is not below nPixels, and the power computing cteCalculated then
		// gives NaN.
		double chargeOut = -1.0;
		double time = 0.0;
		for(int i = 0; i < nPixels; ++i) {
			double temp = pr.clock(nPixels, time, true);
			// Only the plotted value is floored; chargeOut keeps the unrounded readout.
			hgReadout.fill(i, Math.floor(temp));
			if (i == iPixel) {
				chargeOut = temp;
			}
		}

		// Assumes the kept fraction of the charge above the background is cte^(iPixel+1). With cte
		// 0.9999 that is 0.9999^1001, about 0.905, and the 1/1001 root gives back 0.9999.
		double cteCalculated = Math.pow((chargeOut - background) / charge, 1.0 / (iPixel + 1));

		Histogram[] list = { hgInput, hgReadout };
		boolean logarithmicRange = true;
		JFreeChart chart = Histogram.getChart(list, "constant CTI=" + cti, logarithmicRange);
		ChartUtilities.saveChartAsPNG(new File(StringUtil.getFileName("png")), chart, 500, 300);

		// Output
		String line = String.format("Constant CTE=" + cte + "  measured CTE=" + cteCalculated);
		System.out.println(line);
	}
}
