/*
 * Replaces hep.aida.ICloud1D of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

import cern.colt.list.DoubleArrayList;

/** Keeps every value filled in; the plotter bins them when it draws. */
public class ICloud1D {

    private final DoubleArrayList values = new DoubleArrayList();

    ICloud1D() {
    }

    public void fill(double x) {
        values.add(x);
    }

    public int entries() {
        return values.size();
    }

    public double value(int i) {
        return values.get(i);
    }
}
