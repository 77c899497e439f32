package snap.snoop.framework.visualize;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.ICloud2D;
import hep.aida.IDataPointSet;
import hep.aida.IDataPointSetFactory;
import hep.aida.IHistogram1D;
import hep.aida.IHistogram2D;
import hep.aida.IHistogramFactory;
import hep.aida.IPlotter;
import hep.aida.IPlotterFactory;
import hep.aida.IPlotterStyle;
import hep.aida.ITree;

/**
 * Wraps one AIDA plotter whose regions are laid out in a grid; every plot, hist and scatter call
 * draws into the region given by its plotRegion index, counted from 0.
 */
public class SubPlot {

    /**
     *         SubPlot allow the use of simple scatter and histogram plotter.
     *         Use the plot and/or plotOverlay method to generate scatter plot
     *         Use the hist method to generate histogram
     *         Use the scatter method to fill scatter plot histogram
     *         Use getPlotter, setTitle, setWindowTitle and getWindowTitle method to tweak the PlotFrame
     *         Use getStyle to modify style design for the plot
     *         <p>
     *         Interface: plot(plotRegion, data) => one dimension data plot
     *         plot(plotRegion, x, y) => two dimension data plot
     *         plotOverlay(plotRegion, data, style) => one dimension data overlay for subsequent plot
     *         plotOverlay(plotRegion, x, y) => two dimension data overlay for subsequent plot
     *         hist(plotRegion, data) => one dimension histogram plot
     *         hist(plotRegion, x, y) => two dimension histogram plot
     *         hist(plotRegion, data, bin) => one dimension histogram with pre-defined bin number
     *         scatter(plotRegion, data) => one dimension Cloud Scatter histogram;
     *         scatter(plotRegion, x, y) => two dimension Cloud Scatter histogram;
     *         getPlotter => get the plotter instance from PlotFrame
     *         setTitle => set title to subplot
     *         setWindowTitle => set window title to PlotFrame;
     *         getWindowTitle => get the PlotFrame title
     *         getStyle => retrieve PlotterStyle
     */

    private IAnalysisFactory analysisFactory;
    private ITree tree;
    private IPlotterFactory plotterFactory;
    private IPlotter plotter;
    int columns;
    int rows;
    /**
     * Window title, reported by getWindowTitle and read by VisualizeFrame when it is built; stays
     * "Visualize" until setWindowTitle is called.
     */
    String title = "Visualize";

    /**
     * Default Constructor with setup of row and column for plotter region
     *
     * @param rows number of region rows
     * @param columns number of region columns
     */
    public SubPlot(int rows, int columns) {
        // The first argument is stored as rows and the second as columns, and both are passed to
        // createRegions in init in that order.
        this.rows = rows;
        this.columns = columns;
        // Must run in the constructor, because every plot method uses the tree, factories and
        // plotter that init creates.
        init();
    }

    /**
     * plot the given dataset to the defined plot region at current region position.
     *
     * @param plotRegion plotregion - starting with region 0
     * @param data data point with array type of double
     * @return returns the current plotter region
     */
    public IPlotter plot(int plotRegion, double[] data) {
        // A new data point set is built on every call and then handed to the region, so earlier
        // data sets are not changed by later calls.
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps1D = dps.create("dps1D", "<<Title>>", 1);
        for (int i = 0; i < data.length; i++) {
            dps1D.addPoint();
            dps1D.point(i).coordinate(0).setValue(data[i]);
        }
        plotter.region(plotRegion).plot(dps1D, makePlotterStyle());
        return plotter;
    }

    /**
     * plot the given dataset to the defined plot region at current region position.
     *
     * @param plotRegion plotregion - starting with region 0
     * @param x x-axis data array with double type
     * @param y y-axis data array with double type
     * @return returns the current plotter region
     */
    public IPlotter plot(int plotRegion, double[] x, double[] y) {
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps2D = dps.create("dps2D", "<<Title>>", 2);
        // The loop runs over y.length, so x must hold at least as many entries as y, and extra x
        // entries are ignored.
        for (int i = 0; i < y.length; i++) {
            dps2D.addPoint();
            dps2D.point(i).coordinate(0).setValue(x[i]);
            dps2D.point(i).coordinate(1).setValue(y[i]);
        }
        plotter.region(plotRegion).plot(dps2D, makePlotterStyle());
        return plotter;
    }

    /**
     * plot the given dataset to the defined plot region at current region position.
     * only double, int and float columns are plotted
     *
     * @param plotRegion plotregion - starting with region 0
     * @param tuple tuple array data type
     * @param columnNameY column name for y-axis
     * @return returns the current plotter region
     */
    public IPlotter plot(int plotRegion, DataTuple tuple, String columnNameY) {
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps1D = dps.create("dps1D", "<<Title>>", 1);
        // Only double, int and float columns add points; a column of any other type leaves the
        // data set empty, and an empty set is still plotted.
        Class type = tuple.getTuple().columnType(tuple.getTuple().findColumn(columnNameY));
        if (type.getName().compareTo("double") == 0) {
            double[] y = new double[tuple.getTupleSize()];
            y = tuple.getColumnAsDouble(columnNameY);
            for (int i = 0; i < y.length; i++) {
                dps1D.addPoint();
                dps1D.point(i).coordinate(0).setValue(y[i]);
            }
        }
        if (type.getName().compareTo("int") == 0) {
            int[] y = new int[tuple.getTupleSize()];
            y = tuple.getColumnAsInteger(columnNameY);
            for (int i = 0; i < y.length; i++) {
                dps1D.addPoint();
                dps1D.point(i).coordinate(0).setValue(y[i]);
            }
        }
        if (type.getName().compareTo("float") == 0) {
            float[] y = new float[tuple.getTupleSize()];
            y = tuple.getColumnAsFloat(columnNameY);
            for (int i = 0; i < y.length; i++) {
                dps1D.addPoint();
                dps1D.point(i).coordinate(0).setValue(y[i]);
            }
        }
        plotter.region(plotRegion).plot(dps1D, makePlotterStyle());
        return plotter;
    }

    /**
     * plot the given dataset to the defined plot region at current region position.
     * only double and int columns are plotted
     *
     * @param plotRegion plotregion - starting with region 0
     * @param tuple tuple array data type
     * @param columnNameX column name for x-axis
     * @param columnNameY column name for y-axis
     * @return returns the current plotter region
     */
    public IPlotter plot(int plotRegion, DataTuple tuple, String columnNameX, String columnNameY) {
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps2D = dps.create("dps2D", "<<Title>>", 2);
        Class typeX = tuple.getTuple().columnType(tuple.getTuple().findColumn(columnNameX));
        Class typeY = tuple.getTuple().columnType(tuple.getTuple().findColumn(columnNameY));
        // Each column is read in full from the tuple, so the arrays below hold one entry per tuple
        // row.
        int size = tuple.getTupleSize();
        // The x loops below create the points; an x column that is not double, int or float creates
        // none, and the y loops then add points whose x coordinate is never set.
        if (typeX.getName().compareTo("double") == 0) {
            double[] x = new double[size];
            x = tuple.getColumnAsDouble(columnNameX);
            for (int i = 0; i < x.length; i++) {
                dps2D.addPoint();
                dps2D.point(i).coordinate(0).setValue(x[i]);
            }
        }
        if (typeX.getName().compareTo("int") == 0) {
            int[] x = new int[size];
            x = tuple.getColumnAsInteger(columnNameX);
            for (int i = 0; i < x.length; i++) {
                dps2D.addPoint();
                dps2D.point(i).coordinate(0).setValue(x[i]);
            }
        }
        if (typeX.getName().compareTo("float") == 0) {
            float[] x = new float[size];
            x = tuple.getColumnAsFloat(columnNameX);
            for (int i = 0; i < x.length; i++) {
                dps2D.addPoint();
                dps2D.point(i).coordinate(0).setValue(x[i]);
            }
        }
        // y values go into the points created for x; add points only where none exist yet
        if (typeY.getName().compareTo("double") == 0) {
            double[] y = new double[size];
            y = tuple.getColumnAsDouble(columnNameY);
            for (int i = 0; i < y.length; i++) {
                if (i >= dps2D.size()) {
                    dps2D.addPoint();
                }
                dps2D.point(i).coordinate(1).setValue(y[i]);
            }
        }
        if (typeY.getName().compareTo("int") == 0) {
            int[] y = new int[size];
            y = tuple.getColumnAsInteger(columnNameY);
            for (int i = 0; i < y.length; i++) {
                if (i >= dps2D.size()) {
                    dps2D.addPoint();
                }
                dps2D.point(i).coordinate(1).setValue(y[i]);
            }
        }
        if (typeY.getName().compareTo("float") == 0) {
            float[] y = new float[size];
            y = tuple.getColumnAsFloat(columnNameY);
            for (int i = 0; i < y.length; i++) {
                if (i >= dps2D.size()) {
                    dps2D.addPoint();
                }
                dps2D.point(i).coordinate(1).setValue(y[i]);
            }
        }
        plotter.region(plotRegion).plot(dps2D, makePlotterStyle());
        return plotter;
    }

    /**
     * plot the given dataset to the defined plot region at current region position.
     *
     * @param plotRegion plotregion - starting with region 0
     * @param x x-axis data array with double type
     * @param y y-axis data array with double type
     * @param err error data array with double type
     * @return returns the current plotter region
     */
    public IPlotter plot(int plotRegion, double[] x, double[] y, double[] err) {
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps2D = dps.create("dps2D", "<<Title>>", 2);
        // The one err value is used as both the minus and plus error on y, giving symmetric error
        // bars; err needs at least y.length entries.
        for (int i = 0; i < y.length; i++) {
            dps2D.addPoint();
            dps2D.point(i).coordinate(0).setValue(x[i]);
            dps2D.point(i).coordinate(1).setValue(y[i]);
            dps2D.point(i).coordinate(1).setErrorMinus(err[i]);
            dps2D.point(i).coordinate(1).setErrorPlus(err[i]);
        }
        plotter.region(plotRegion).plot(dps2D, makePlotterStyle());
        return plotter;
    }


    /**
     * overlay the given dataset to the defined plot region at current region position.
     * the plot is configured as mode=overlay
     *
     * @param plotRegion plotregion - starting with region 0
     * @param data data array with double type to overlay on top of a subplot region
     * @param style plotter style for the overlay
     */
    public void plotOverlay(int plotRegion, double[] data, IPlotterStyle style) {
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps1D = dps.create("dps1D", "<<Title>>", 1);
        for (int i = 0; i < data.length; i++) {
            dps1D.addPoint();
            dps1D.point(i).coordinate(0).setValue(data[i]);
        }
        // The style is supplied by the caller, for example from getStyle, and is not the default
        // style that makePlotterStyle builds.
        plotter.region(plotRegion).plot((dps1D), style, "mode=overlay");
    }

    /**
     * overlay the given dataset to the defined plot region at current region position.
     * the plot is configured as mode=overlay
     *
     * @param plotRegion plotregion - starting with region 0
     * @param x x-axis data array with double type to overlay on top a subplot region
     * @param y y-axis data array with double type to overlay on top a subplot region
     */
    public void plotOverlay(int plotRegion, double[] x, double[] y) {
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps2D = dps.create("dps2D", "<<Title>>", 2);
        for (int i = 0; i < y.length; i++) {
            dps2D.addPoint();
            dps2D.point(i).coordinate(0).setValue(x[i]);
            dps2D.point(i).coordinate(1).setValue(y[i]);
        }
        // No style is passed, so this overlay uses the plotter's own default style and not the
        // marker and font settings from makePlotterStyle.
        plotter.region(plotRegion).plot((dps2D), "mode=overlay");
    }

    /**
     * overlay the given dataset to the defined plot region at current region position.
     * the plot is configured as mode=overlay
     *
     * @param plotRegion plotregion - starting with region 0
     * @param x x-axis data array with double type to overlay on top a subplot region
     * @param y y-axis data array with double type to overlay on top a subplot region
     * @param err error data array with double type
     */
    public void plotOverlay(int plotRegion, double[] x, double[] y, double[] err) {
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps2D = dps.create("dps2D", "<<Title>>", 2);
        for (int i = 0; i < y.length; i++) {
            dps2D.addPoint();
            dps2D.point(i).coordinate(0).setValue(x[i]);
            dps2D.point(i).coordinate(1).setValue(y[i]);
            dps2D.point(i).coordinate(1).setErrorMinus(err[i]);
            dps2D.point(i).coordinate(1).setErrorPlus(err[i]);
        }
        plotter.region(plotRegion).plot((dps2D), "mode=overlay");
    }

    /**
     * overlay the given dataset to the defined plot region at current region position.
     * User can define the style for plotter
     * the plot is configured as mode=overlay
     *
     * @param plotRegion plotregion - starting with region 0
     * @param x x-axis data array with double type to overlay on top a subplot region
     * @param y y-axis data array with double type to overlay on top a subplot region
     * @param err error data array with double type
     * @param style plotter style for the overlay
     */
    public void plotOverlay(int plotRegion, double[] x, double[] y, double[] err, IPlotterStyle style) {
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps2D = dps.create("dps2D", "<<Title>>", 2);
        for (int i = 0; i < y.length; i++) {
            dps2D.addPoint();
            dps2D.point(i).coordinate(0).setValue(x[i]);
            dps2D.point(i).coordinate(1).setValue(y[i]);
            dps2D.point(i).coordinate(1).setErrorMinus(err[i]);
            dps2D.point(i).coordinate(1).setErrorPlus(err[i]);
        }
        plotter.region(plotRegion).plot((dps2D), style, "mode=overlay");
    }


    /**
     * plot the given dataset to the defined plot region at current region position.
     * the plot style is configured as histogram
     *
     * @param plotRegion plotregion - starting with region 0
     * @param y y-axis data array with double type to be plot with histogram
     * @return returns the current plotter region
     */
    public IPlotter hist(int plotRegion, double[] y) {
        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        // Fixed 50 bins. Each bound is pushed out by 20% of its own magnitude, so min 10 and max
        // 50 give the range 8 to 60, and min -5 and max 5 give -6 to 6. An empty y makes min(y)
        // throw ArrayIndexOutOfBoundsException.
        double pad = (min(y) == 0 && max(y) == 0) ? 0.5 : 0.0;
        IHistogram1D h = hf.createHistogram1D(" ", "", 50, min(y) - Math.abs(min(y)) * 0.2 - pad, max(y) + Math.abs(max(y)) * 0.2 + pad);
        for (int i = 0; i < y.length; i++) {
            h.fill(y[i]);
        }
        //set style define prior to plot.
        plotter.region(plotRegion).plot(h, makePlotterStyle());
        return plotter;
    }

    /**
     * plot the given dataset to the defined plot region at current region position.
     * the plot style is configured as histogram
     *
     * @param plotRegion plotregion - starting with region 0
     * @param x x-axis data array with double type to be plot with histogram
     * @param y y-axis data array with double type to be plot with histogram
     * @return returns the current plotter region
     */
    public IPlotter hist(int plotRegion, double[] x, double[] y) {
        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        // 50 by 50 bins, with each axis range widened by 20% as in the one-dimensional hist. The
        // fill loop runs over y.length, so x needs at least as many entries as y.
        double padX = (min(x) == 0 && max(x) == 0) ? 0.5 : 0.0;
        double padY = (min(y) == 0 && max(y) == 0) ? 0.5 : 0.0;
        IHistogram2D h = hf.createHistogram2D(" ", "", 50, min(x) - Math.abs(min(x)) * 0.2 - padX, max(x) + Math.abs(max(x)) * 0.2 + padX, 50, min(y) - Math.abs(min(y)) * 0.2 - padY, max(y) + Math.abs(max(y)) * 0.2 + padY);
        for (int i = 0; i < y.length; i++) {
            h.fill(x[i], y[i]);
        }
        plotter.region(plotRegion).plot(h, makePlotterStyle());
        return plotter;
    }


    /**
     * plot the given dataset to the defined plot region at current region position.
     * the plot style is configured as histogram
     *
     * @param plotRegion plotregion - starting with region 0
     * @param y y-axis data array with double type to be plot with histogram
     * @param bin user specify number of histogram bin
     * @return returns the current plotter region
     */
    public IPlotter hist(int plotRegion, double[] y, int bin) {
        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        // Same widened range as hist(plotRegion, y), but the caller sets the bin count, which is
        // passed straight to the histogram factory.
        double pad = (min(y) == 0 && max(y) == 0) ? 0.5 : 0.0;
        IHistogram1D h = hf.createHistogram1D(" ", "", bin, min(y) - Math.abs(min(y)) * 0.2 - pad, max(y) + Math.abs(max(y)) * 0.2 + pad);
        for (int i = 0; i < y.length; i++) {
            h.fill(y[i]);
        }
        //set style define prior to plot.
        plotter.region(plotRegion).plot(h, makePlotterStyle());
        return plotter;
    }


    /**
     * return IPlotter
     *
     * @param plotRegion plotregion - starting with region 0
     * @param y y-axis data array with double type to be plot with histogram
     * @return returns the current plotter region
     */
    public IPlotter scatter(int plotRegion, double[] y) {
        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        // A cloud needs no range or bin count up front, so no min or max is computed, and an empty
        // y only leaves the cloud empty.
        ICloud1D c = hf.createCloud1D(" ");
        for (int i = 0; i < y.length; i++) {
            c.fill(y[i]);
        }
        //set style define prior to plot.
        plotter.region(plotRegion).plot(c, makePlotterStyle());
        return plotter;
    }

    /**
     * return IPlotter
     *
     * @param plotRegion plotregion - starting with region 0
     * @param x x-axis data array with double type to be plot with histogram
     * @param y y-axis data array with double type to be plot with histogram
     * @return returns the current plotter region
     */
    public IPlotter scatter(int plotRegion, double[] x, double[] y) {
        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        ICloud2D c = hf.createCloud2D(" ");
        // x must have at least y.length entries; each pair becomes one cloud entry.
        for (int i = 0; i < y.length; i++) {
            c.fill(x[i], y[i]);
        }
        //set style define prior to plot.
        plotter.region(plotRegion).plot(c, makePlotterStyle());
        return plotter;
    }

    /**
     * Returns the plotter region so user can tweak title or style to the chart.
     *
     * @return plotter region
     */
    public IPlotter getPlotter() {
        // The same plotter that VisualizeFrame embeds, so title or style changes made through it
        // show up in the frame.
        return plotter;
    }

    public void setTitle(IPlotter p, int r, String title) {
        p.region(r).setTitle(title);
    }

    public void setWindowTitle(String newTitle) {
        title = newTitle;
        // The title is stored in the field as well as set on the plotter, because getWindowTitle
        // returns the field.
        plotter.setTitle(title);
    }

    public String getWindowTitle() {

        return title;
    }

    public IPlotterStyle getStyle() {
        // Each call returns a new style with none of the settings from makePlotterStyle; it only
        // has effect when passed to a plotOverlay overload that takes a style.
        IPlotterFactory newPlotterFactory = analysisFactory.createPlotterFactory();
        IPlotterStyle style = newPlotterFactory.createPlotterStyle();
        return style;
    }

    /**
     * Order matters: the tree must exist before plot calls build data point sets and histograms in
     * it, and the plotter must exist before its regions are created.
     */
    private void init() throws IllegalArgumentException {

        analysisFactory = IAnalysisFactory.create();
        tree = analysisFactory.createTreeFactory().create();
        plotterFactory = analysisFactory.createPlotterFactory();
        plotter = plotterFactory.create();
        plotter.createRegions(rows, columns);
    }

    private void clear(int plotRegion) {
    }

    private IPlotterStyle makePlotterStyle() {
        // A new style is built on every call, so a change made to the style of one plot never
        // reaches another.
        IPlotterStyle style = plotterFactory.createPlotterStyle();
        //set plot node
        style.dataStyle().markerStyle().setParameter("size", "3");
        style.dataStyle().markerStyle().setParameter("shape", "8");
        //marker color
        style.dataStyle().markerStyle().setParameter("color", "blue");

        //font style and size for title and label
        String font = "Gill Sans";
        style.titleStyle().textStyle().setFont(font);
        style.titleStyle().textStyle().setFontSize(14.0);
        style.xAxisStyle().labelStyle().setFont(font);
        style.xAxisStyle().labelStyle().setFontSize(12.0);
        style.xAxisStyle().tickLabelStyle().setFont(font);
        style.xAxisStyle().tickLabelStyle().setFontSize(12.0);
        style.yAxisStyle().labelStyle().setFont(font);
        style.yAxisStyle().labelStyle().setFontSize(12.0);
        style.yAxisStyle().tickLabelStyle().setFont(font);
        style.yAxisStyle().tickLabelStyle().setFontSize(12.0);
        return style;
    }


    /*
     * Operation Utility Zone
     *
     */
    private static double min(double[] x) {
        // Needs a non-empty array, because x[0] throws ArrayIndexOutOfBoundsException otherwise.
        // Any comparison with NaN is false, so NaN entries after index 0 are skipped, while a NaN
        // at index 0 is returned as it is.
        double minX = x[0];
        for (int i = 1; i < x.length; i++) {
            if (minX > x[i])
                minX = x[i];
        }
        return minX;
    }

    /**
     * Same rules as min: the array must not be empty, and only a NaN at index 0 comes back as the
     * result.
     */
    private static double max(double[] x) {
        double maxX = x[0];
        for (int i = 1; i < x.length; i++) {
            if (maxX < x[i])
                maxX = x[i];
        }
        return maxX;
    }

    /**
     * Same empty-array precondition as the double overload.
     */
    private static int min(int[] x) {
        int minX = x[0];
        for (int i = 1; i < x.length; i++) {
            if (minX > x[i])
                minX = x[i];
        }
        return minX;
    }

    private static int max(int[] x) {
        int maxX = x[0];
        for (int i = 1; i < x.length; i++) {
            if (maxX < x[i])
                maxX = x[i];
        }
        return maxX;
    }

    /**
     * Same empty-array and NaN behaviour as the double overload.
     */
    private static float min(float[] x) {
        float minX = x[0];
        for (int i = 1; i < x.length; i++) {
            if (minX > x[i])
                minX = x[i];
        }
        return minX;
    }

    private static float max(float[] x) {
        float maxX = x[0];
        for (int i = 1; i < x.length; i++) {
            if (maxX < x[i])
                maxX = x[i];
        }
        return maxX;
    }

}
