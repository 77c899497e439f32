package snap.snoop.framework.visualize;

import static org.junit.Assert.assertEquals;

import hep.aida.IHistogram1D;
import hep.aida.IPlotter;

import org.junit.Test;

import snap.snoop.framework.api.SNAPRuntimeException;

public class VisualizeTest {

    static {
        Visualize.show(false);
    }

    @Test
    public void histHoldsEveryValue() {
        IPlotter plotter = Visualize.hist(new double[] {1, 2, 2, 3, 7});
        IHistogram1D h = (IHistogram1D) plotter.region(0).plottedObjects().get(0);
        assertEquals(5, h.entries());
        assertEquals(3.0, h.mean(), 1e-12);
        assertEquals(50, h.xAxis().bins());
    }

    @Test(expected = SNAPRuntimeException.class)
    public void plotRefusesArraysOfUnequalLength() {
        Visualize.plot(new double[] {1, 2}, new double[] {1});
    }
}
