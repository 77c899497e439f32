/*
 * Tests Visualize's quick plots and the axis ranges of its histograms. Each test reads the objects
 * plotted in region 0 of the returned plotter. Visualize.show(false) is set once for the whole
 * class, before any test runs. The tests also cover tuple columns of int and float type, the
 * SubPlot route, unequal array lengths and all-equal values.
 */
package snap.snoop.framework.visualize;

import static org.junit.Assert.assertEquals;

import hep.aida.IDataPointSet;
import hep.aida.IHistogram1D;
import hep.aida.IHistogram2D;
import hep.aida.IPlotter;

import org.junit.Test;

import snap.snoop.framework.api.SNAPRuntimeException;

public class VisualizeTest {

    static {
        Visualize.show(false);
    }

    @Test
    public void histHoldsEveryValue() {
        // The mean is (1+2+2+3+7)/5 = 3.
        IPlotter plotter = Visualize.hist(new double[] {1, 2, 2, 3, 7});
        IHistogram1D h = (IHistogram1D) plotter.region(0).plottedObjects().get(0);
        assertEquals(5, h.entries());
        assertEquals(3.0, h.mean(), 1e-12);
        // With no bin count given, the histogram has 50 bins.
        assertEquals(50, h.xAxis().bins());
    }

    @Test
    public void histAxisHoldsPositiveValues() {
        IPlotter plotter = Visualize.hist(new double[] {10, 11, 15, 20, 30, 40, 50}, 8);
        IHistogram1D h = (IHistogram1D) plotter.region(0).plottedObjects().get(0);
        assertEquals(7, h.entries());
        // For values 10 to 50 in 8 bins, the axis is expected to run from 8 to 60, past both ends
        // of the data.
        assertEquals(8.0, h.xAxis().lowerEdge(), 1e-12);
        assertEquals(60.0, h.xAxis().upperEdge(), 1e-12);

        DataTuple tuple = new DataTuple("h", "/h", "h", new String[] {"x", "y"},
                new Class[] {double.class, int.class});
        tuple.fill("x", new double[] {-5, 1, 10});
        tuple.fill("y", new int[] {3, 4, 5});
        // An int column can be histogrammed, with one entry per row.
        h = (IHistogram1D) Visualize.hist(tuple, "y", 4).region(0).plottedObjects().get(0);
        assertEquals(3, h.entries());
        IHistogram2D h2 = (IHistogram2D) Visualize.hist(tuple, "x", "y").region(0)
                .plottedObjects().get(0);
        assertEquals(3, h2.entries());
        // The 2D axes start below the smallest values, at -6.0 for x (smallest -5) and 2.4 for y
        // (smallest 3).
        assertEquals(-6.0, h2.xAxis().lowerEdge(), 1e-12);
        assertEquals(2.4, h2.yAxis().lowerEdge(), 1e-12);
    }

    @Test
    public void tuplePlotGivesOnePointPerRow() {
        DataTuple tuple = new DataTuple("p", "/p", "p", new String[] {"x", "y"},
                new Class[] {double.class, int.class});
        tuple.fill("x", new double[] {1, 2, 3});
        tuple.fill("y", new int[] {7, 8, 9});
        // One point per row: point(2) is the last row, (3, 9), with the int column y read as a
        // double.
        IPlotter plotter = Visualize.plot(tuple, "x", "y");
        IDataPointSet points = (IDataPointSet) plotter.region(0).plottedObjects().get(0);
        assertEquals(3, points.size());
        assertEquals(3.0, points.point(2).coordinate(0).value(), 0);
        assertEquals(9.0, points.point(2).coordinate(1).value(), 0);

        // float columns on either axis, in the quick plot and in a SubPlot region
        DataTuple floats = new DataTuple("f", "/f", "f", new String[] {"x", "y"},
                new Class[] {float.class, float.class});
        // The float columns are filled through the underlying tuple, one value per column and then
        // addRow, for three rows.
        for (int i = 1; i <= 3; i++) {
            floats.getTuple().fill(0, (float) i);
            floats.getTuple().fill(1, (float) (i + 6));
            floats.getTuple().addRow();
        }
        points = (IDataPointSet) Visualize.plot(floats, "x", "y").region(0).plottedObjects().get(0);
        assertEquals(3, points.size());
        assertEquals(3.0, points.point(2).coordinate(0).value(), 0);
        assertEquals(9.0, points.point(2).coordinate(1).value(), 0);
        // The same float columns go through a SubPlot region and must give the same last point.
        points = (IDataPointSet) new SubPlot(1, 1).plot(0, floats, "x", "y").region(0)
                .plottedObjects().get(0);
        assertEquals(3.0, points.point(2).coordinate(0).value(), 0);
        assertEquals(9.0, points.point(2).coordinate(1).value(), 0);
    }

    @Test(expected = SNAPRuntimeException.class)
    public void plotRefusesArraysOfUnequalLength() {
        // Two x values against one y value are expected to throw.
        Visualize.plot(new double[] {1, 2}, new double[] {1});
    }

    @Test
    public void histOfEqualValues() {
        IHistogram1D h = (IHistogram1D) Visualize.hist(new double[] {0, 0, 0}, 4).region(0)
                .plottedObjects().get(0);
        assertEquals(3, h.entries());
        // All-zero values give an axis from -0.5 to 0.5.
        assertEquals(-0.5, h.xAxis().lowerEdge(), 1e-12);
        assertEquals(0.5, h.xAxis().upperEdge(), 1e-12);
        h = (IHistogram1D) Visualize.hist(new double[] {3, 3, 3}).region(0).plottedObjects().get(0);
        assertEquals(3, h.entries());
        // All values 3, with the default bins, give 2.5 to 3.5, half a unit on either side as with
        // zeros.
        assertEquals(2.5, h.xAxis().lowerEdge(), 1e-12);
        assertEquals(3.5, h.xAxis().upperEdge(), 1e-12);
    }
}
