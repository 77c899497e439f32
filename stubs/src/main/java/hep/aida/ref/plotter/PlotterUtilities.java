/*
 * Replaces hep.aida.ref.plotter.PlotterUtilities of the AIDA reference plotter, which no
 * registry serves. A small replacement written for this project: only componentForPlotter,
 * which draws each region of a plotter with JFreeChart in a Swing component.
 */
package hep.aida.ref.plotter;

import hep.aida.IAxis;
import hep.aida.ICloud1D;
import hep.aida.ICloud2D;
import hep.aida.IDataPointSet;
import hep.aida.IHistogram1D;
import hep.aida.IHistogram2D;
import hep.aida.IMeasurement;
import hep.aida.IPlotter;
import hep.aida.IPlotterRegion;
import hep.aida.IPlotterStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.renderer.xy.XYErrorRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.YIntervalSeries;
import org.jfree.data.xy.YIntervalSeriesCollection;

public class PlotterUtilities {

    /** Bins used to draw a 1D cloud. */
    private static final int CLOUD_BINS = 50;

    /** A panel with one chart per region, laid out in the plotter's rows and columns. */
    public static Component componentForPlotter(IPlotter plotter) {
        JPanel panel = new JPanel(new GridLayout(plotter.rows(), plotter.columns()));
        for (int i = 0; i < plotter.rows() * plotter.columns(); i++) {
            ChartPanel chartPanel = new ChartPanel(chart(plotter.region(i)));
            chartPanel.setPreferredSize(new Dimension(480, 360));
            panel.add(chartPanel);
        }
        return panel;
    }

    /** The region's objects on one pair of axes, overlays in the order they were plotted. */
    private static JFreeChart chart(IPlotterRegion region) {
        NumberAxis xAxis = new NumberAxis();
        xAxis.setAutoRangeIncludesZero(false);
        NumberAxis yAxis = new NumberAxis();
        XYPlot plot = new XYPlot(null, xAxis, yAxis, null);
        List<Object> objects = region.plottedObjects();
        IPlotterStyle chartStyle = region.style();
        for (int i = 0; i < objects.size(); i++) {
            IPlotterStyle style = region.plottedStyle(i);
            if (i == 0) chartStyle = style;
            Object o = objects.get(i);
            XYDataset data;
            AbstractXYItemRenderer renderer;
            if (o instanceof IDataPointSet) {
                YIntervalSeries points = points((IDataPointSet) o);
                XYErrorRenderer r = new XYErrorRenderer();
                r.setDrawXError(false);
                r.setDrawYError(hasErrors(points));
                r.setBaseLinesVisible(style.dataStyle().outlineStyle().isVisible());
                marker(r, style.dataStyle().markerStyle());
                YIntervalSeriesCollection c = new YIntervalSeriesCollection();
                c.addSeries(points);
                data = c;
                renderer = r;
            } else if (o instanceof IHistogram1D || o instanceof ICloud1D) {
                data = o instanceof ICloud1D ? bins((ICloud1D) o) : bins((IHistogram1D) o);
                XYBarRenderer r = new XYBarRenderer();
                r.setBarPainter(new StandardXYBarPainter());
                r.setShadowVisible(false);
                r.setDrawBarOutline(style.dataStyle().outlineStyle().isVisible());
                renderer = r;
            } else if (o instanceof IHistogram2D) {
                IHistogram2D h = (IHistogram2D) o;
                data = cells(h);
                XYBlockRenderer r = new XYBlockRenderer();
                r.setBlockWidth(h.xAxis().binWidth(0));
                r.setBlockHeight(h.yAxis().binWidth(0));
                r.setPaintScale(blues(h));
                renderer = r;
            } else if (o instanceof ICloud2D) {
                ICloud2D cloud = (ICloud2D) o;
                XYSeries s = new XYSeries("cloud", false, true);
                for (int k = 0; k < cloud.entries(); k++) {
                    s.add(cloud.valueX(k), cloud.valueY(k));
                }
                XYLineAndShapeRenderer r = new XYLineAndShapeRenderer(false, true);
                marker(r, style.dataStyle().markerStyle());
                data = new XYSeriesCollection(s);
                renderer = r;
            } else {
                // Only data point sets, 1D and 2D histograms and 1D and 2D clouds are drawn, and
                // anything else throws, whereas the AIDA plotter can also draw an IFunction.
                throw new IllegalArgumentException("can't plot a " + o.getClass().getName());
            }
            Color color = color(style.dataStyle().markerStyle().parameter("color"));
            if (color != null) renderer.setSeriesPaint(0, color);
            plot.setDataset(i, data);
            plot.setRenderer(i, renderer);
        }
        JFreeChart chart = new JFreeChart(region.title(),
                font(chartStyle.titleStyle().textStyle(), JFreeChart.DEFAULT_TITLE_FONT), plot, false);
        axisFonts(xAxis, chartStyle.xAxisStyle());
        axisFonts(yAxis, chartStyle.yAxisStyle());
        return chart;
    }

    /** A 1D set plots its values against the point index; a 2D set plots y against x. */
    private static YIntervalSeries points(IDataPointSet set) {
        YIntervalSeries s = new YIntervalSeries("points", false, true);
        for (int i = 0; i < set.size(); i++) {
            double x = set.dimension() == 1 ? i : set.point(i).coordinate(0).value();
            IMeasurement y = set.point(i).coordinate(set.dimension() == 1 ? 0 : 1);
            s.add(x, y.value(), y.value() - y.errorMinus(), y.value() + y.errorPlus());
        }
        return s;
    }

    private static boolean hasErrors(YIntervalSeries s) {
        for (int i = 0; i < s.getItemCount(); i++) {
            if (s.getYLowValue(i) != s.getYHighValue(i)) return true;
        }
        return false;
    }

    private static XYDataset bins(IHistogram1D h) {
        IAxis axis = h.xAxis();
        XYIntervalSeries s = new XYIntervalSeries("histogram");
        for (int i = 0; i < axis.bins(); i++) {
            double y = h.binHeight(i);
            s.add(axis.binCentre(i), axis.binLowerEdge(i), axis.binUpperEdge(i), y, y, y);
        }
        XYIntervalSeriesCollection c = new XYIntervalSeriesCollection();
        c.addSeries(s);
        return c;
    }

    private static XYDataset bins(ICloud1D cloud) {
        HistogramDataset d = new HistogramDataset();
        if (cloud.entries() > 0) {
            double[] values = new double[cloud.entries()];
            for (int i = 0; i < values.length; i++) {
                values[i] = cloud.value(i);
            }
            d.addSeries("cloud", values, CLOUD_BINS);
        }
        return d;
    }

    /** The centre and height of each bin that holds anything. */
    private static XYDataset cells(IHistogram2D h) {
        IAxis ax = h.xAxis();
        IAxis ay = h.yAxis();
        int n = 0;
        double[][] xyz = new double[3][ax.bins() * ay.bins()];
        for (int i = 0; i < ax.bins(); i++) {
            for (int j = 0; j < ay.bins(); j++) {
                if (h.binHeight(i, j) != 0) {
                    xyz[0][n] = ax.binCentre(i);
                    xyz[1][n] = ay.binCentre(j);
                    xyz[2][n++] = h.binHeight(i, j);
                }
            }
        }
        DefaultXYZDataset d = new DefaultXYZDataset();
        d.addSeries("histogram", new double[][] {Arrays.copyOf(xyz[0], n),
                Arrays.copyOf(xyz[1], n), Arrays.copyOf(xyz[2], n)});
        return d;
    }

    /** Light to dark blue in eight steps from 0 to the highest bin. */
    private static LookupPaintScale blues(IHistogram2D h) {
        double top = 0;
        for (int i = 0; i < h.xAxis().bins(); i++) {
            for (int j = 0; j < h.yAxis().bins(); j++) {
                top = Math.max(top, h.binHeight(i, j));
            }
        }
        top = top > 0 ? top : 1;
        LookupPaintScale scale = new LookupPaintScale(0, top, Color.white);
        for (int k = 0; k < 8; k++) {
            scale.add(top * k / 8, new Color(220 - 30 * k, 230 - 30 * k, 255 - 13 * k));
        }
        return scale;
    }

    /** Markers shown or not; a "shape" index into JFreeChart's shapes and a "size" in pixels. */
    private static void marker(XYLineAndShapeRenderer r, IPlotterStyle.IBaseStyle m) {
        r.setBaseShapesVisible(m.isVisible());
        String shape = m.parameter("shape");
        String size = m.parameter("size");
        if (shape != null || size != null) {
            Shape[] shapes = DefaultDrawingSupplier.createStandardSeriesShapes();
            Shape s = shapes[shape == null ? 0 : Integer.parseInt(shape) % shapes.length];
            double scale = size == null ? 1 : Double.parseDouble(size) / 6;
            r.setSeriesShape(0, AffineTransform.getScaleInstance(scale, scale).createTransformedShape(s));
        }
    }

    /** A colour by its java.awt.Color name, e.g. "blue"; null when unset or unknown. */
    private static Color color(String name) {
        try {
            return name == null ? null : (Color) Color.class.getField(name.toLowerCase()).get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static void axisFonts(NumberAxis axis, IPlotterStyle.IAxisStyle style) {
        axis.setLabelFont(font(style.labelStyle(), axis.getLabelFont()));
        axis.setTickLabelFont(font(style.tickLabelStyle(), axis.getTickLabelFont()));
    }

    private static Font font(IPlotterStyle.ITextStyle text, Font base) {
        String name = text.font() != null ? text.font() : base.getName();
        float size = text.fontSize() > 0 ? (float) text.fontSize() : base.getSize2D();
        return new Font(name, base.getStyle(), 1).deriveFont(size);
    }
}
