/*
 * Checks that a one-row, two-region SubPlot turns into one Swing container. The container holds a
 * JFreeChart ChartPanel per region, and the overlay in region 0 shows up as a second dataset.
 */
package snap.snoop.framework.visualize;

import static org.junit.Assert.assertEquals;

import hep.aida.ref.plotter.PlotterUtilities;

import java.awt.Container;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.junit.Test;

public class SubPlotTest {

    @Test
    public void twoRegionsDrawInOneComponent() {
        double[] x = {1, 2, 3, 4};
        double[] y = {2, 4, 1, 3};
        SubPlot subPlot = new SubPlot(1, 2);
        subPlot.plot(0, x, y);
        subPlot.plotOverlay(0, y, x);
        subPlot.hist(1, y, 5);
        // plotOverlay keeps the earlier plot, so region 0 holds two objects.
        assertEquals(2, subPlot.getPlotter().region(0).plottedObjects().size());

        Container panel = (Container) PlotterUtilities.componentForPlotter(subPlot.getPlotter());
        assertEquals(2, panel.getComponentCount());
        XYPlot points = ((ChartPanel) panel.getComponent(0)).getChart().getXYPlot();
        XYPlot bars = ((ChartPanel) panel.getComponent(1)).getChart().getXYPlot();
        assertEquals(2, points.getDatasetCount());
        // One item per element of the four-element arrays.
        assertEquals(4, points.getDataset(0).getItemCount(0));
        // The overlay swaps x and y, so its second point has x = y[1] = 4.
        assertEquals(4.0, points.getDataset(1).getXValue(0, 1), 0);
        // Asking for 5 bins gives 5 bars.
        assertEquals(5, bars.getDataset().getItemCount(0));
        ((ChartPanel) panel.getComponent(1)).getChart().createBufferedImage(300, 200);
    }
}
