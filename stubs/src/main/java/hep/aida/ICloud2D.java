/*
 * Replaces hep.aida.ICloud2D of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

import cern.colt.list.DoubleArrayList;

/** Keeps every (x, y) pair filled in; the plotter draws them as a scatter plot. */
public class ICloud2D {

    private final DoubleArrayList x = new DoubleArrayList();
    private final DoubleArrayList y = new DoubleArrayList();

    ICloud2D() {
    }

    public void fill(double valueX, double valueY) {
        x.add(valueX);
        y.add(valueY);
    }

    public int entries() {
        return x.size();
    }

    public double valueX(int i) {
        return x.get(i);
    }

    public double valueY(int i) {
        return y.get(i);
    }
}
