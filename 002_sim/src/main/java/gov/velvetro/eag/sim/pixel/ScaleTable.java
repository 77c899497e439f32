/*
 * Maps data values to integer color indices through an ascending list of nLookup breakpoints.
 * Constructors fill the list evenly spaced (linear), bent by a power or exponential curve (SQRT or
 * LOG types), or at evenly spaced ranks of an image's sorted pixel values so each index covers
 * about the same number of pixels (histeq). lookup returns the position of the largest breakpoint
 * not above a value, clamped to the table and shifted by minLookup. makeChart plots breakpoints
 * against indices for several tables.
 */
package gov.velvetro.eag.sim.pixel;

import cern.colt.list.DoubleArrayList;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * a table to scale pixel intensity.
 */
public class ScaleTable {
    /**
     * Ascending breakpoints; entry k corresponds to color index k + minLookup.
     */
    private LinkedList<Double> xList = new LinkedList<Double>();
    private String type;
    private int nLookup, minLookup;
    private double factor;
    public static int N_LOOKUP_DEFAULT = 256;
    public static int MIN_LOOKUP_DEFAULT = 0;

    public ScaleTable(double xMin, double xMax, int nLookup, int minLookup) {
        set("linear", nLookup, minLookup);

        for (int i = minLookup; i < minLookup + nLookup; i++) {
            // Spacing uses nLookup - 1 so the last breakpoint equals xMax: 0 to 255 with 256
            // entries gives 0, 1, …, 255.
            double x = xMin + (i - minLookup) / (double) (nLookup - 1) * (xMax - xMin);
            xList.add(x);
        }
    }

    public ScaleTable(double xMin, double xMax) {
        this(xMin, xMax, N_LOOKUP_DEFAULT, MIN_LOOKUP_DEFAULT);
    }

    public ScaleTable(String type, double xMin, double xMax, double factor, int nLookup, int minLookup) {
        if (type.toUpperCase().startsWith("LOG")) {
            // For LOG, factor 1 would make the formula below 0/0.
            if (factor == 1.) {
                throw new Error("can not use factor=1 for log scale");
            }
        }

        set(type, nLookup, minLookup);
        this.factor = factor;

        for (int i = minLookup; i < minLookup + nLookup; i++) {
            // Dividing by nLookup puts the last breakpoint at (nLookup - 1)/nLookup of the range,
            // short of xMax.
            double temp = (i - minLookup) / (double) nLookup;
            double scale;

            // Matching ignores case and checks only the prefix, so any name starting with sqrt or
            // log is accepted.
            if (type.toUpperCase().startsWith("SQRT")) {
                // Factor 0.5 makes this a square root, giving low values more indices.
                scale = Math.pow(temp, factor);
            } else if (type.toUpperCase().startsWith("LOG")) {
                // Maps 0 to 0 and approaches 1 as temp nears 1; factor 10 and temp 0.5 give (3.162
                // - 1)/9 ≈ 0.240.
                scale = (Math.pow(factor, temp) - 1) / (factor - 1);
            } else {
                throw new Error("unknown type=" + type);
            }

            double x = xMin + (xMax - xMin) * scale;
            xList.add(x);
        }
    }

    public ScaleTable(String type, double xMin, double xMax, double factor) {
        this(type, xMin, xMax, factor, N_LOOKUP_DEFAULT, MIN_LOOKUP_DEFAULT);
    }

    public ScaleTable(double xMin, double xMax, PixeledImage pi, int nLookup, int minLookup) {
        histInit(xMin, xMax, pi, nLookup, minLookup);
    }

    private void set(String type, int nLookup, int minLookup) {
        this.type = type;
        this.nLookup = nLookup;
        this.minLookup = minLookup;
    }

    public ScaleTable(PixeledImage pi) {
        Hashtable<String, Double> extrema = pi.extrema();
        double xMin = extrema.get("min").doubleValue();
        double xMax = extrema.get("max").doubleValue();

        histInit(xMin, xMax, pi, N_LOOKUP_DEFAULT, MIN_LOOKUP_DEFAULT);
    }

    public ScaleTable(PixeledImage pi, double xMin, double xMax) {
        histInit(xMin, xMax, pi, N_LOOKUP_DEFAULT, MIN_LOOKUP_DEFAULT);
    }

    private void histInit(double xMin, double xMax, PixeledImage pi, int nLookupIn, int minLookupIn) {
        set("histeq", nLookupIn, minLookupIn);

        DoubleArrayList dal = pi.getDoubleArrayList();
        dal.sort();

        // Positions of the range limits in the sorted values; breakpoints are read at evenly
        // spaced ranks between them.
        int iMin = binarySearch(dal, xMin);
        int iMax = binarySearch(dal, xMax);

        set("histeq", this.nLookup, this.minLookup);

        for (int i = minLookup; i < minLookup + nLookup; i++) {
            // Example: iMin 0, iMax 1000 and nLookup 256 make entry k read rank floor(k × 1000 /
            // 256).
            int j = (int) (iMin + ((i - minLookup) / (double) nLookup) * (iMax - iMin));
            double x = dal.get(j);
            xList.add(x);
        }
    }

    public static int binarySearch(DoubleArrayList dal, double x) {
        // A miss returns -(insertion point) - 1, which becomes the index of the last value below
        // x; the result is then clamped to the list. Example: {1, 3, 5} with x 4 gives -3, then 1;
        // x 0 gives 0 and x 9 gives 2.
        int i = dal.binarySearch(x);

        if (i <= 0)
            i = -i - 2;

        if (i < 0)
            i = 0;

        if (i >= dal.size()) {
            i = dal.size() - 1;
        }

        return i;
    }

    public int lookup(double x) {
        // Same conversion as binarySearch: the largest breakpoint not above x, clamped to 0 …
        // nLookup - 1, then shifted. With breakpoints 0…255, x 3.7 gives 3 and x 300 gives 255.
        // When breakpoints repeat, as histeq can produce, the search may return any of the equal
        // ones.
        int lookup = Collections.binarySearch(xList, x);

        if (lookup <= 0)
            lookup = -lookup - 2;

        if (lookup < 0)
            lookup = 0;

        if (lookup >= nLookup) {
            lookup = nLookup - 1;
        }

        return lookup + minLookup;
    }

    public String getType() {
        return type;
    }

    public double[] getXValues() {
        double[] xValues = new double[xList.size()];
        int i = 0;

        for (double x : xList) {
            xValues[i++] = x;
        }

        return xValues;
    }

    public int getMinLookup() {
        return minLookup;
    }

    public static JFreeChart makeChart(LinkedList<ScaleTable> scaleTables) {
        XYSeriesCollection xySeriesCollection = new XYSeriesCollection();

        for (ScaleTable scaleTable : scaleTables) {
            XYSeries xySeries = new XYSeries(scaleTable.getDescription());
            double[] xValues = scaleTable.getXValues();

            for (int i = 0; i < xValues.length; i++) {
                // The y value is the color index, so each series traces the table's value-to-index
                // curve.
                xySeries.add(xValues[i], i + scaleTable.getMinLookup());
            }

            xySeriesCollection.addSeries(xySeries);
        }

        JFreeChart chart = ChartFactory.createScatterPlot("ScaleTable", "value", "iColor", xySeriesCollection,
                PlotOrientation.VERTICAL, true, true, true);

        return chart;
    }

    public String getDescription() {
        // SQRT and LOG tables also report their factor.
        if (type.equalsIgnoreCase("linear")) {
            return "linear";
        } else if (type.equalsIgnoreCase("histeq")) {
            return "histeq";
        } else
            return type + " " + factor;
    }

    public double getXMin() {
        return xList.get(0);
    }

    public double getXMax() {
        // For SQRT and LOG tables this is below the xMax given to the constructor.
        return xList.get(xList.size() - 1);
    }

    public int getNLookup() {
        return nLookup;
    }
}
