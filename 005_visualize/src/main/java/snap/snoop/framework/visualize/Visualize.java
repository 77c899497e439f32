/*
 * Builds AIDA plots from Java arrays or from named DataTuple columns and returns the IPlotter that
 * holds each one. Each public builder fills one object in a single shared tree: a data point set,
 * a fixed-bin histogram or an unbinned cloud. It then hands that object to a private helper, which
 * creates a plotter, applies setPlotStyle to a region and plots the object. The helper calls show
 * only while the static display flag, set through show(boolean), is true. Most histogram axis
 * ranges come from the data's min and max plus a relative or spread-based margin. Finished
 * plotters can also be placed in a Swing JFrame or JDialog through the plot overloads that take an
 * IPlotter or a SubPlot.
 */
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
import hep.aida.ref.plotter.PlotterUtilities;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFrame;

import snap.snoop.framework.api.SNAPRuntimeException;

/**
 * Interface for plotting the graphs. Interface calls hep.aida plot package.
 * 
 * @see hep.aida
 * 
 */
public class Visualize
{
    /**
     * Single AIDA factory created once in the static block; every plotter, histogram and data
     * point set factory used in this class is obtained from it.
     */
    private static IAnalysisFactory analysisFactory;
    /**
     * Tree that every histogram and data point set factory here is bound to, so objects built by
     * all calls are created in this one shared tree.
     */
    private static ITree tree;
    /**
     * Read by each private plot helper: when false the plotter is still built and returned but
     * show() is not called, leaving the caller to place it, for example with plot(IPlotter,
     * String). Changed only through show(boolean).
     */
    private static boolean display = true;
    private static boolean batchMode = false;
    static
    {
        // Runs once when the class is loaded, before any static method can run, so analysisFactory
        // and tree are set for every method below.
        analysisFactory = IAnalysisFactory.create();
        tree = analysisFactory.createTreeFactory().create();
    }

    /**
     * Builds a VisualizeFrame from the subplot and button labels and calls its display method. The
     * button name is read from the frame only after display() returns, so it reflects the frame's
     * state at that point.
     */
    public static String plotDialog(SubPlot s, String[] buttonNames)
    {
        VisualizeFrame frame = new VisualizeFrame(s, buttonNames);
        frame.display();
        return frame.getButtonName();
    }

    /**
     * Wraps the subplot's plotter in a Swing component and shows it in a new dialog titled from
     * the subplot. The display flag is not consulted here, and closing the dialog disposes it
     * rather than hiding it.
     */
    public static void plot(SubPlot s)
    {
        JDialog jd = new JDialog();
        Container c = jd.getContentPane();
        c.add(PlotterUtilities.componentForPlotter(s.getPlotter()));
        jd.setTitle(s.getWindowTitle());
        jd.pack();
        jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        jd.show();
    }

    /**
     * Places the plotter's Swing component in a new top-level frame with the given title. Each
     * call opens a separate frame, and closing one disposes only that frame.
     */
    public static void plot(IPlotter plotter, String title)
    {
        Component component = PlotterUtilities.componentForPlotter(plotter);
        JFrame frame = new JFrame(title);
        Container c = frame.getContentPane();
        c.add(component);
        frame.setTitle(title);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.show();
    }

    /**
     * Same as plot(IPlotter, String) with an empty window title.
     */
    public static void plot(IPlotter plotter)
    {
        plot(plotter, "");
    }

    /**
     * Plots the values as a one-dimensional data point set in which point i holds y[i] as its only
     * coordinate. For {2.0, 5.0}, two points are added with values 2.0 and 5.0; an empty array
     * gives a set with no points.
     */
    public static IPlotter plot(double[] y)
    {
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps1D = dps.create("dps1D", "<<Title>>", 1);
        for (int i = 0; i < y.length; i++)
        {
            // addPoint appends to the set, which starts empty, so point(i) refers to the point
            // just added.
            dps1D.addPoint();
            dps1D.point(i).coordinate(0).setValue(y[i]);
        }
        return plotY(dps1D);

    }

    /**
     * Reads one tuple column and plots it the same way as plot(double[]). The column's class name
     * selects the getter, so the primitive names double, int and float each pick the matching
     * array getter. Int and float values are widened to double when stored. A column of any other
     * type adds no points, so an empty set is plotted.
     */
    public static IPlotter plot(DataTuple tuple, String columnNameY)
    {
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps1D = dps.create("dps1D", "<<Title>>", 1);
        // findColumn turns the column name into the index that columnType needs. The returned
        // Class is compared by its name, so only primitive column types match the branches below.
        Class type = tuple.getTuple().columnType(tuple.getTuple().findColumn(columnNameY));
        if (type.getName().compareTo("double") == 0)
        {
            double[] y = new double[tuple.getTupleSize()];
            y = tuple.getColumnAsDouble(columnNameY);
            for (int i = 0; i < y.length; i++)
            {
                dps1D.addPoint();
                dps1D.point(i).coordinate(0).setValue(y[i]);
            }

        }
        if (type.getName().compareTo("int") == 0)
        {
            int[] y = new int[tuple.getTupleSize()];
            y = tuple.getColumnAsInteger(columnNameY);
            for (int i = 0; i < y.length; i++)
            {
                dps1D.addPoint();
                dps1D.point(i).coordinate(0).setValue(y[i]);
            }

        }
        if (type.getName().compareTo("float") == 0)
        {
            float[] y = new float[tuple.getTupleSize()];
            y = tuple.getColumnAsFloat(columnNameY);
            for (int i = 0; i < y.length; i++)
            {
                dps1D.addPoint();
                dps1D.point(i).coordinate(0).setValue(y[i]);
            }

        }
        return plotY(dps1D);
    }

    /**
     * Plots y against x with a symmetric error bar of err[i] on each y value. Only x and y are
     * compared for length, before any point is added. err must hold at least y.length entries, or
     * indexing it throws ArrayIndexOutOfBoundsException.
     */
    public static IPlotter plot(double[] x, double[] y, double[] err)
    {
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps2D = dps.create("dps2D", "<<Title>>", 2);
        if (x.length != y.length) throw new SNAPRuntimeException("Dimensions not equal");
        for (int i = 0; i < y.length; i++)
        {
            dps2D.addPoint();
            dps2D.point(i).coordinate(0).setValue(x[i]);
            dps2D.point(i).coordinate(1).setValue(y[i]);
            // The same err[i] is set as both the minus and the plus error, so a point with y = 4
            // and err = 0.5 spans 3.5 to 4.5.
            dps2D.point(i).coordinate(1).setErrorMinus(err[i]);
            dps2D.point(i).coordinate(1).setErrorPlus(err[i]);
            

        }

        return plotXY(dps2D);

    }

    /**
     * X and Y columns are read when they are double, int or float.
     */
    public static IPlotter plot(DataTuple tuple, String columnNameX, String columnNameY)
    {
        // Points are created only by the X pass, one per X value. The Y pass after it fills
        // coordinate 1 of points that already exist, so the X pass must run first and the Y column
        // must not be longer than the X column.
        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps2D = dps.create("dps2D", "<<Title>>", 2);
        Class typeX = tuple.getTuple().columnType(tuple.getTuple().findColumn(columnNameX));
        Class typeY = tuple.getTuple().columnType(tuple.getTuple().findColumn(columnNameY));
        int size = tuple.getTupleSize();
        if (typeX.getName().compareTo("double") == 0)
        {
            double[] x = new double[size];
            x = tuple.getColumnAsDouble(columnNameX);
            for (int i = 0; i < x.length; i++)
            {
                dps2D.addPoint();
                dps2D.point(i).coordinate(0).setValue(x[i]);
            }
        }
        if (typeX.getName().compareTo("int") == 0)
        {
            int[] x = new int[size];
            x = tuple.getColumnAsInteger(columnNameX);
            for (int i = 0; i < x.length; i++)
            {
                dps2D.addPoint();
                dps2D.point(i).coordinate(0).setValue(x[i]);
            }
        }
        if (typeX.getName().compareTo("float") == 0)
        {
            float[] x = new float[size];
            x = tuple.getColumnAsFloat(columnNameX);
            for (int i = 0; i < x.length; i++)
            {
                dps2D.addPoint();
                dps2D.point(i).coordinate(0).setValue(x[i]);
            }
        }

        // From here on no addPoint is called; point(i) reuses the points added above, in the same
        // row order.
        if (typeY.getName().compareTo("double") == 0)
        {
            double[] y = new double[size];
            y = tuple.getColumnAsDouble(columnNameY);
            for (int i = 0; i < y.length; i++)
            {
                dps2D.point(i).coordinate(1).setValue(y[i]);
            }
        }
        if (typeY.getName().compareTo("int") == 0)
        {
            int[] y = new int[size];
            y = tuple.getColumnAsInteger(columnNameY);
            for (int i = 0; i < y.length; i++)
            {
                dps2D.point(i).coordinate(1).setValue(y[i]);
            }
        }
        if (typeY.getName().compareTo("float") == 0)
        {
            float[] y = new float[size];
            y = tuple.getColumnAsFloat(columnNameY);
            for (int i = 0; i < y.length; i++)
            {
                dps2D.point(i).coordinate(1).setValue(y[i]);
            }
        }
        return plotXY(dps2D);

    }

    /**
     * Builds a histogram over the fixed range from minXAxis to maxXAxis. The bin count is the
     * range divided by binWidth, cast to int, which truncates: a range of 0 to 10 with width 3
     * gives 10 / 3 = 3.33, so 3 bins, each 3.33 wide rather than 3. A binWidth larger than the
     * range gives 0 bins.
     */
    public static IPlotter hist(double[] y, double binWidth, double minXAxis, double maxXAxis)
    {
        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        int bin = (int) ((maxXAxis - minXAxis) / binWidth);
        IHistogram1D h = hf.createHistogram1D(" ", "", bin, minXAxis, maxXAxis);
        for (int i = 0; i < y.length; i++)
            h.fill(y[i]);
        return plotHist(h);

    }

    /**
     * Histogram with a caller-chosen bin count over an axis derived from the data. y needs at
     * least one value, because min and max read y[0].
     */
    public static IPlotter hist(double[] y, int bin)
    {

        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        // Each axis edge moves outward by 20% of its own size rather than by the spread. For
        // values from -5 to 10 the axis runs from -6 to 12; for 10 to 50, from 8 to 60.
        double pad = isClear(y) ? autoScaleHistAxis(y) : 0.0;
        // pad is 0.5 only when every value is exactly 0.0, the case where the relative margin is
        // zero on both edges; the axis then runs from -0.5 to 0.5.
        IHistogram1D h = hf.createHistogram1D(" ", "", bin, min(y) - Math.abs(min(y)) * 0.2 - pad,
                max(y) + Math.abs(max(y)) * 0.2 + pad);
        for (int i = 0; i < y.length; i++)
            h.fill(y[i]);
        return plotHist(h);

    }

    /**
     * Histogram of one tuple column with the given bin count, using the same axis rule as
     * hist(double[], int) for each of the three supported column types.
     */
    public static IPlotter hist(DataTuple tuple, String columnNameY, int bin)
    {
        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        Class type = tuple.getTuple().columnType(tuple.getTuple().findColumn(columnNameY));
        IHistogram1D h = null;
        // Each axis edge moves outward by 20% of its own size, as in hist(double[], int). For a
        // column type other than double, int or float, h stays null when it reaches plotHist.
        if (type.getName().compareTo("double") == 0)
        {
            // The fill loop runs over the length of the array returned by the column getter.
            double[] y = new double[tuple.getTupleSize()];
            y = tuple.getColumnAsDouble(columnNameY);
            // min and max both being 0 means every value is zero, since min is never above max.
            // The 0.5 pad then widens an otherwise zero-width axis to -0.5 to 0.5. A column of one
            // repeated nonzero value such as 4 still gets 3.2 to 4.8 from the relative margin
            // alone.
            double pad = (min(y) == 0 && max(y) == 0) ? 0.5 : 0.0;
            h = hf.createHistogram1D(" ", "", bin, min(y) - Math.abs(min(y)) * 0.2 - pad, max(y) + Math.abs(max(y)) * 0.2 + pad);
            for (int i = 0; i < y.length; i++)
                h.fill(y[i]);
        }
        if (type.getName().compareTo("int") == 0)
        {
            int[] y = new int[tuple.getTupleSize()];
            y = tuple.getColumnAsInteger(columnNameY);
            // Same rule for int columns: min and max return int, and the bounds are computed in
            // double because of the 0.2 factor.
            double pad = (min(y) == 0 && max(y) == 0) ? 0.5 : 0.0;
            h = hf.createHistogram1D(" ", "", bin, min(y) - Math.abs(min(y)) * 0.2 - pad, max(y) + Math.abs(max(y)) * 0.2 + pad);
            for (int i = 0; i < y.length; i++)
                h.fill(y[i]);
        }
        if (type.getName().compareTo("float") == 0)
        {
            float[] y = new float[tuple.getTupleSize()];
            y = tuple.getColumnAsFloat(columnNameY);
            double pad = (min(y) == 0 && max(y) == 0) ? 0.5 : 0.0;
            h = hf.createHistogram1D(" ", "", bin, min(y) - Math.abs(min(y)) * 0.2 - pad, max(y) + Math.abs(max(y)) * 0.2 + pad);
            for (int i = 0; i < y.length; i++)
                h.fill(y[i]);
        }
        return plotHist(h);
    }

    /**
     * Plots y against x as two-dimensional points without error bars. Arrays of different lengths
     * are rejected with SNAPRuntimeException before any point is added.
     */
    public static IPlotter plot(double[] x, double[] y)
    {

        IDataPointSetFactory dps = analysisFactory.createDataPointSetFactory(tree);
        IDataPointSet dps2D = dps.create("dps2D", "<<Title>>", 2);
        if (x.length != y.length) throw new SNAPRuntimeException("Dimensions not equal");
        for (int i = 0; i < y.length; i++)
        {
            dps2D.addPoint();
            dps2D.point(i).coordinate(0).setValue(x[i]);
            dps2D.point(i).coordinate(1).setValue(y[i]);
        }
        return plotXY(dps2D);
    }

    /**
     * Histogram with 50 bins whose axis extends beyond the data by 15% of its spread on each side.
     * For values 10 to 50 the spread is 40 and the offset 6, so the axis runs from 4 to 56. For
     * values all equal to 3 the offset is 0.5, giving 2.5 to 3.5.
     */
    public static IPlotter hist(double[] y)
    {

        double offset = autoScaleHistAxis(y);
        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        IHistogram1D h = hf.createHistogram1D(" ", "", 50, min(y) - offset, max(y) + offset);

        for (int i = 0; i < y.length; i++)
            h.fill(y[i]);
        return plotHist(h);

    }

    /**
     * Returns the margin added beyond the min and max of y: 15% of the spread max - min, or 0.5
     * when that spread is zero. y must be non-empty for the min and max calls.
     */
    private static double autoScaleHistAxis(double[] y) {
        double value=0.0;
        // An array whose values are all equal has zero spread, which would give an axis of zero
        // width. A fixed pad of 0.5 is used instead, so an all-zero array gives -0.5 to 0.5.
        if(isClear(y) || max(y) == min(y))
        {
            return .5;
            
        }
        // The spread is max - min, which is never negative here. For example, -2 to 8 gives 10, so
        // the margin is 1.5 and hist(double[]) draws -3.5 to 9.5.
        double len = Math.abs(max(y) - min(y));
        value = len *0.15;   
        return Math.abs(value);
        
    }

    /**
     * True when every element is exactly 0.0, tested by comparing with a newly allocated array of
     * the same length, whose elements all default to 0.0. Arrays.equals on double arrays compares
     * bit patterns, so -0.0 does not count as zero. An empty array returns true.
     */
    private static boolean isClear(double[] array) {
        boolean equal = false;
        double[] test = new double[array.length];
        if (Arrays.equals(test, array)){
            equal = true;
        }
    
        return equal;
    }

    /**
     * Two-dimensional histogram with 50 bins per axis, each axis padded independently by
     * autoScaleHistAxis. Pairs (x[i], y[i]) are filled by index, and the loop runs over y.length,
     * so x must have at least as many values.
     */
    public static IPlotter hist(double[] x, double[] y)
    {
        double xOffset = autoScaleHistAxis(x);
        double yOffset = autoScaleHistAxis(y);
        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        IHistogram2D h = hf.createHistogram2D(" ", "", 50, min(x) - xOffset, max(x) + xOffset, 50,
                min(y) - yOffset, max(y) + yOffset);
        for (int i = 0; i < y.length; i++)
            h.fill(x[i], y[i]);
        return plotHist(h);
    }

    /**
     * Delegates with a default of 50 bins.
     */
    public static IPlotter hist(DataTuple tuple, String columnNameY)
    {
        return hist(tuple, columnNameY, 50);
    }

    /**
     * Delegates with 50 bins on each axis.
     */
    public static IPlotter hist(DataTuple tuple, String columnNameX, String columnNameY)
    {
        return hist(tuple, columnNameX, columnNameY, 50, 50);
    }

    /**
     * Two-dimensional histogram of two tuple columns, each of type double, int or float. Each axis
     * runs from its min less 20% of the min's magnitude to its max plus 20% of the max's
     * magnitude, with no zero-value pad: x from -5 to 10 gives -6 to 12. If either column has
     * another type, no branch matches and plotHist receives null.
     */
    public static IPlotter hist(DataTuple tuple, String columnNameX, String columnNameY, int binX,
            int binY)
    {
        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        IHistogram2D h = null;
        Class typeX = tuple.getTuple().columnType(tuple.getTuple().findColumn(columnNameX));
        Class typeY = tuple.getTuple().columnType(tuple.getTuple().findColumn(columnNameY));
        int size = tuple.getTupleSize();
        // The first group branches on the X type, then on the Y type, and covers all nine pairs.
        // Each branch builds h and fills it with (x[i], y[i]) for i below the Y column length.
        if (typeX.getName().compareTo("double") == 0)
        {
            double[] x = new double[size];
            x = tuple.getColumnAsDouble(columnNameX);
            if (typeY.getName().compareTo("double") == 0)
            {
                double[] y = new double[size];
                y = tuple.getColumnAsDouble(columnNameY);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }

            if (typeY.getName().compareTo("int") == 0)
            {
                int[] y = new int[size];
                y = tuple.getColumnAsInteger(columnNameY);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
            if (typeY.getName().compareTo("float") == 0)
            {
                float[] y = new float[size];
                y = tuple.getColumnAsFloat(columnNameY);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
        }

        if (typeX.getName().compareTo("int") == 0)
        {
            int[] x = new int[size];
            x = tuple.getColumnAsInteger(columnNameX);
            if (typeY.getName().compareTo("double") == 0)
            {
                double[] y = new double[size];
                y = tuple.getColumnAsDouble(columnNameY);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
            if (typeY.getName().compareTo("int") == 0)
            {
                int[] y = new int[size];
                y = tuple.getColumnAsInteger(columnNameY);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
            if (typeY.getName().compareTo("float") == 0)
            {
                float[] y = new float[size];
                y = tuple.getColumnAsFloat(columnNameY);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
        }
        if (typeX.getName().compareTo("float") == 0)
        {
            float[] x = new float[size];
            x = tuple.getColumnAsFloat(columnNameX);
            if (typeY.getName().compareTo("double") == 0)
            {
                double[] y = new double[size];
                y = tuple.getColumnAsDouble(columnNameY);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
            if (typeY.getName().compareTo("int") == 0)
            {
                int[] y = new int[size];
                y = tuple.getColumnAsInteger(columnNameY);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
            if (typeY.getName().compareTo("float") == 0)
            {
                float[] y = new float[size];
                y = tuple.getColumnAsFloat(columnNameY);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
        }
        // The second group covers the same nine pairs with Y as the outer test. For every
        // supported pair, h is reassigned here to a histogram built from the same columns and
        // ranges, and that one is what plotHist receives.
        if (typeY.getName().compareTo("double") == 0)
        {
            double[] y = new double[size];
            y = tuple.getColumnAsDouble(columnNameY);
            if (typeX.getName().compareTo("double") == 0)
            {
                double[] x = new double[size];
                x = tuple.getColumnAsDouble(columnNameX);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
            if (typeX.getName().compareTo("int") == 0)
            {
                int[] x = new int[size];
                x = tuple.getColumnAsInteger(columnNameX);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
            if (typeX.getName().compareTo("float") == 0)
            {
                float[] x = new float[size];
                x = tuple.getColumnAsFloat(columnNameX);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
        }
        if (typeY.getName().compareTo("int") == 0)
        {
            int[] y = new int[size];
            y = tuple.getColumnAsInteger(columnNameY);
            if (typeX.getName().compareTo("double") == 0)
            {
                double[] x = new double[size];
                x = tuple.getColumnAsDouble(columnNameX);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
            if (typeX.getName().compareTo("int") == 0)
            {
                int[] x = new int[size];
                x = tuple.getColumnAsInteger(columnNameX);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
            if (typeX.getName().compareTo("float") == 0)
            {
                float[] x = new float[size];
                x = tuple.getColumnAsFloat(columnNameX);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
        }
        if (typeY.getName().compareTo("float") == 0)
        {
            float[] y = new float[size];
            y = tuple.getColumnAsFloat(columnNameY);
            if (typeX.getName().compareTo("double") == 0)
            {
                double[] x = new double[size];
                x = tuple.getColumnAsDouble(columnNameX);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
            if (typeX.getName().compareTo("int") == 0)
            {
                int[] x = new int[size];
                x = tuple.getColumnAsInteger(columnNameX);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
            if (typeX.getName().compareTo("float") == 0)
            {
                float[] x = new float[size];
                x = tuple.getColumnAsFloat(columnNameX);
                h = hf.createHistogram2D(" ", "", binX, min(x) - Math.abs(min(x)) * 0.2, max(x) + Math.abs(max(x)) * 0.2, binY, min(y) - Math.abs(min(y)) * 0.2, max(y) + Math.abs(max(y)) * 0.2);
                for (int i = 0; i < y.length; i++)
                {
                    h.fill(x[i], y[i]);
                }
            }
        }
        return plotHist(h);
    }

    /**
     * Unbinned one-dimensional cloud of the values, so no bin count or axis range is chosen here;
     * an empty array produces an empty cloud.
     */
    public static IPlotter scatter(double[] y)
    {
        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        ICloud1D c = hf.createCloud1D(" ");
        for (int i = 0; i < y.length; i++)
            c.fill(y[i]);
        return plotScatter(c);
    }

    /**
     * Unbinned two-dimensional cloud of (x[i], y[i]) pairs. The loop is bounded by y.length, so x
     * must be at least as long.
     */
    public static IPlotter scatter(double[] x, double[] y)
    {
        IHistogramFactory hf = analysisFactory.createHistogramFactory(tree);
        ICloud2D c = hf.createCloud2D(" ");

        for (int i = 0; i < y.length; i++)
            c.fill(x[i], y[i]);
        return plotScatter(c);
    }

    /**
     * Shared final step for one-dimensional point sets: a new single-region plotter, styled by
     * setPlotStyle, holds dps1D in region 0 and is shown only when display is true. The plotter is
     * returned in both cases.
     */
    private static IPlotter plotY(IDataPointSet dps1D)
    {
        IPlotterFactory plotterFactory = analysisFactory.createPlotterFactory();
        IPlotter plotter = plotterFactory.create();
        IPlotterStyle regionStyle = plotter.region(0).style();
        setPlotStyle(regionStyle);
        plotter.region(0).plot(dps1D);
        if (display) plotter.show();
        return plotter;
    }


    /**
     * Splits a new plotter into a 2 by 2 grid and places dps1D in region plotRegion, so plotRegion
     * must index one of those four regions. The other three regions are left empty and unstyled.
     */
    private static IPlotter plotY(int plotRegion,IDataPointSet dps1D)
    {
        IPlotterFactory plotterFactory = analysisFactory.createPlotterFactory();
        IPlotter plotter = plotterFactory.create();
        plotter.createRegions(2, 2);
        IPlotterStyle regionStyle = plotter.region(plotRegion).style();
        setPlotStyle(regionStyle);
        plotter.region(plotRegion).plot(dps1D);
        if (display) plotter.show();
        return plotter;
    }
    
    /**
     * Same sequence as plotY, for two-dimensional point sets.
     */
    private static IPlotter plotXY(IDataPointSet dps2D)
    {
        IPlotterFactory plotterFactory = analysisFactory.createPlotterFactory();
        IPlotter plotter = plotterFactory.create();
        IPlotterStyle regionStyle = plotter.region(0).style();
        setPlotStyle(regionStyle);
        plotter.region(0).plot(dps2D);
        if (display) plotter.show();
        return plotter;

    }

    /**
     * Applied to a region before its data is plotted: markers shown, outlines hidden, Gill Sans at
     * 14 points for the title and 12 points for axis labels and tick labels.
     */
    private static void setPlotStyle(IPlotterStyle regionStyle)
    {
        regionStyle.dataStyle().markerStyle().setVisible(true);
        regionStyle.dataStyle().outlineStyle().setVisible(false);
        String font = "Gill Sans";
        regionStyle.titleStyle().textStyle().setFont(font);
        regionStyle.titleStyle().textStyle().setFontSize(14);
        regionStyle.xAxisStyle().labelStyle().setFont(font);
        regionStyle.xAxisStyle().labelStyle().setFontSize(12);
        regionStyle.xAxisStyle().tickLabelStyle().setFont(font);
        regionStyle.xAxisStyle().tickLabelStyle().setFontSize(12);
        regionStyle.yAxisStyle().labelStyle().setFont(font);
        regionStyle.yAxisStyle().labelStyle().setFontSize(12);
        regionStyle.yAxisStyle().tickLabelStyle().setFont(font);
        regionStyle.yAxisStyle().tickLabelStyle().setFontSize(12);

    }

    /**
     * Plots a one-dimensional cloud in region 0 of a new plotter, honouring the display flag like
     * the other helpers.
     */
    private static IPlotter plotScatter(ICloud1D cl1D)
    {
        IPlotterFactory plotterFactory = analysisFactory.createPlotterFactory();
        IPlotter cloudPlotter = plotterFactory.create();
        setPlotStyle(cloudPlotter.region(0).style());
        cloudPlotter.region(0).plot(cl1D);
        if (display) cloudPlotter.show();
        return cloudPlotter;

    }

    /**
     * Two-dimensional counterpart of the cloud helper above.
     */
    private static IPlotter plotScatter(ICloud2D cl2D)
    {
        IPlotterFactory plotterFactory = analysisFactory.createPlotterFactory();
        IPlotter cloudPlotter = plotterFactory.create();
        setPlotStyle(cloudPlotter.region(0).style());
        cloudPlotter.region(0).plot(cl2D);
        if (display) cloudPlotter.show();
        return cloudPlotter;

    }

    /**
     * Plots a one-dimensional histogram in region 0 of a new plotter. hist(DataTuple, String, int)
     * passes null here when the column type matched no branch.
     */
    private static IPlotter plotHist(IHistogram1D h)
    {
        IPlotterFactory plotterFactory = analysisFactory.createPlotterFactory();
        IPlotter histPlotter = plotterFactory.create();
        setPlotStyle(histPlotter.region(0).style());

        histPlotter.region(0).plot(h);
        if (display) histPlotter.show();
        return histPlotter;
    }

    /**
     * Same steps for two-dimensional histograms, including the null case from the tuple overload.
     */
    private static IPlotter plotHist(IHistogram2D h)
    {

        IPlotterFactory plotterFactory = analysisFactory.createPlotterFactory();
        IPlotter histPlotter = plotterFactory.create();
        setPlotStyle(histPlotter.region(0).style());

        histPlotter.region(0).plot(h);
        if (display) histPlotter.show();
        return histPlotter;
    }

    /**
     * Linear scan seeded with x[0], so an empty array throws ArrayIndexOutOfBoundsException.
     * Comparisons with NaN are false, so NaN elements after the first are skipped, while a NaN in
     * x[0] is returned unchanged.
     */
    private static double min(double[] x)
    {
        double minX = x[0];
        for (int i = 1; i < x.length; i++)
            if (minX > x[i]) minX = x[i];
        return minX;
    }

    /**
     * Sets the global display flag, which applies to every plotter built after the call by any
     * caller. Plotters built while it is false are still returned.
     */
    public static void show(boolean on)
    {
        Visualize.display = on;

    }

    /**
     * Mirror of min(double[]), with the same empty-array and NaN behaviour.
     */
    private static double max(double[] x)
    {
        double maxX = x[0];

        for (int i = 1; i < x.length; i++)
            if (maxX < x[i]) maxX = x[i];

        return maxX;
    }

    /**
     * int version; ints have no NaN, so the result is always an element of x.
     */
    private static int min(int[] x)
    {
        int minX = x[0];

        for (int i = 1; i < x.length; i++)
            if (minX > x[i]) minX = x[i];

        return minX;
    }

    private static int max(int[] x)
    {
        int maxX = x[0];

        for (int i = 1; i < x.length; i++)
            if (maxX < x[i]) maxX = x[i];

        return maxX;
    }

    /**
     * float version, with the same rules as the double one.
     */
    private static float min(float[] x)
    {
        float minX = x[0];

        for (int i = 1; i < x.length; i++)
            if (minX > x[i]) minX = x[i];

        return minX;
    }

    private static float max(float[] x)
    {
        float maxX = x[0];

        for (int i = 1; i < x.length; i++)
            if (maxX < x[i]) maxX = x[i];

        return maxX;
    }

}
