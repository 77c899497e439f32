package gov.velvetro.eag.sim.pixel;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.UnflaggedOption;

import gov.velvetro.eag.util.misc.ResourceList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYShapeAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/** A look up table of 256 colors, indexed by pixel value. */
public class ColorTable {

	/**
	 * Size of every table. The array below is sized from it when each instance is created, and the
	 * Color[] constructor spreads the given colors over this many entries.
	 */
	public static int ncolor = 256;

	/** color for each table index */
	private Color[] color = new Color[ncolor];

	public static Collection<String> getNames() {
		Collection<String> retval = new ArrayList<String>();
		// Each name is the file name of a .lut resource under the package's data directory, with
		// path and extension stripped; for example .../pixel/data/gray.lut gives gray. The String
		// constructor resolves these names.
		Collection<String> resourceList = ResourceList.getResources(Pattern.compile(".*gov/velvetro/eag/sim/pixel/data/.*.lut"));
		for (String resource : resourceList) {
			String[] tokens = resource.split("/");
			retval.add(tokens[tokens.length - 1].replace(".lut", ""));
		}
		return retval;
	}

	public ColorTable() {
		this("gray");
	}

	/** Reads a colormap from the resource data/name.lut, or else from the file called name.  The first line must be "256,", followed by 256 lines with three floating point numbers each: r=red, g=green, b=blue.  The values are separated by spaces; commas are ignored.  The legal range for values is [0.0,1.0].
	 * 
	 * @param name table name or file name
	 */
	public ColorTable(String name) {

		String fileName = "data/" + name + ".lut";
		// The resource is resolved relative to this class's package, so a bare name finds a
		// bundled table. Only when no such resource exists is name opened as a file path.
		URL inputURL = getClass().getResource(fileName);
		InputStream inputStream = null;
		try {
			if (inputURL != null) {
				inputStream = inputURL.openStream();
			} else {
				inputStream = new FileInputStream(name);
			}
			if (inputStream != null) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String line = bufferedReader.readLine();
				// The header must match exactly, with no spaces. Any other size throws Error.
				if (!line.equals("256,")) {
					throw new Error(" can only deal with look up tables of dimension 256");
				}
				for (int i = 0; i < 256; i++) {
					line = bufferedReader.readLine();
					// Commas are dropped, then values are split on single spaces. Color rejects
					// values outside [0.0,1.0] with IllegalArgumentException.
					String[] rgb = line.replaceAll(",", "").split(" ");
					color[i] = new Color(Float.parseFloat(rgb[0]), Float.parseFloat(rgb[1]), Float.parseFloat(rgb[2]));
				}
			}
		} catch (IOException e) {
			// A missing file or a read failure reaches the caller as an unchecked Error.
			throw new Error(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// nothing more can be done here
				}
			}
		}
	}

	/** if less than 256 colors were specified, produce a palette with 256 colors by interpolating between the ones specified, linearly in r,g,b space */
	public ColorTable(Color[] colors) {
		// Needs at least two colors. With 3 colors, nSection=2: indices 0..127 blend colors[0] to
		// colors[1] in 128 steps, and 128..255 blend colors[1] to colors[2]. Integer division
		// moves each channel in whole 0..255 steps, and the last entry stops 127/128 of the way to
		// the final color.
		int nSection = colors.length - 1;
		for (int i = 0; i < ncolor; i++) {
			// iSection stays below nSection because i < ncolor, so colors[iSection + 1] is in
			// bounds.
			int iSection = (i * nSection) / ncolor;
			Color c0 = colors[iSection];
			Color c1 = colors[iSection + 1];
			int delta = i - iSection * ncolor / nSection;
			int red0 = c0.getRed();
			int red1 = c1.getRed();
			float red = (float) ((red0 + delta * (red1 - red0) / (ncolor / nSection)) / 255.0);
			int green0 = c0.getGreen();
			int green1 = c1.getGreen();
			float green = (float) ((green0 + delta * (green1 - green0) / (ncolor / nSection)) / 255.0);
			int blue0 = c0.getBlue();
			int blue1 = c1.getBlue();
			float blue = (float) ((blue0 + delta * (blue1 - blue0) / (ncolor / nSection)) / 255.0);
			color[i] = new Color(red, green, blue);
		}
	}

	public Color get(int i) {
		return color[i];
	}

	/** Reverses the order of the table, e.g. to highlight negative pixels instead of positive ones. */
	public void invert() {
		// A new array is built, so index 0 takes the old last color and vice versa.
		Color[] inverted = new Color[color.length];
		for (int i = 0; i < color.length; i++) {
			inverted[i] = color[color.length - i - 1];
		}
		color = inverted;
	}

	/**
	 * Main for testing.
	 */
	public static void main(String[] args) throws Exception {

		// Instantiate parser.
		JSAP jsap = new JSAP();

		// Register output file parameter.
		UnflaggedOption outputFileNameOpt = new UnflaggedOption("outputFileName").setStringParser(JSAP.STRING_PARSER).setDefault("colorTable.png").setRequired(true).setGreedy(false);
		jsap.registerParameter(outputFileNameOpt);

		// Parse arguments.
		JSAPResult config = jsap.parse(args);
		if (!config.success()) {
			System.err.println();
			System.err.print("Usage: java " + ColorTable.class.getName());
			System.err.println(" " + jsap.getUsage());
			System.err.println();
			throw new IllegalArgumentException();
		}
		String outputFileName = config.getString("outputFileName");

		// Instantiate image.
		JFreeChart chart = getSampleChart();

		// Write image.
		ChartUtilities.saveChartAsPNG(new File(outputFileName), chart, 500, 500);
	}

	public static JFreeChart getSampleChart() throws Exception {
		Collection<String> names = ColorTable.getNames();
		int n = names.size();
		XYSeries xySeries = new XYSeries("");
		XYDataset data = new XYSeriesCollection(xySeries);
		final JFreeChart chart = ChartFactory.createScatterPlot("ColorTable demo", "index", "table", data, PlotOrientation.VERTICAL, true, true, false);
		NumberAxis domainAxis = (NumberAxis) chart.getXYPlot().getDomainAxis();
		// The axis starts at -50 to leave room for the table names drawn at x = -25.
		domainAxis.setRange(-50.0, 256.0);
		NumberAxis rangeAxis = (NumberAxis) chart.getXYPlot().getRangeAxis();
		// Each table gets a band 100 units tall, with its swatches between 5 and 95 inside the
		// band.
		rangeAxis.setRange(0.0, 100 * n);
		rangeAxis.setVisible(false);
		XYPlot xyPlot = chart.getXYPlot();
		Stroke stroke = new BasicStroke();
		int j = 0;
		for (Iterator<String> i = names.iterator(); i.hasNext();) {
			String name = i.next();
			ColorTable colorTable = new ColorTable(name);
			// One swatch every 8 indices, so 32 per table.
			for (int i2 = 0; i2 < 256; i2 = i2 + 8) {
				int yMin = j * 100 + 5;
				int yMax = j * 100 + 95;
				Shape shape = new Rectangle(i2, yMin, 1, yMax - yMin);
				Color color = colorTable.get(i2);
				XYShapeAnnotation annotation = new XYShapeAnnotation(shape, stroke, color, color);
				xyPlot.addAnnotation(annotation);
			}
			XYTextAnnotation textAnnotation = new XYTextAnnotation(name, -25.0, j * 100 + 50);
			xyPlot.addAnnotation(textAnnotation);
			++j;
		}

		return chart;
	}

}
