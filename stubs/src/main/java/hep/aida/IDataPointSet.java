/*
 * Replaces hep.aida.IDataPointSet of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

import java.util.ArrayList;
import java.util.List;

/** Points that each hold one measurement per dimension. */
public class IDataPointSet {

    private final int dimension;
    private final List<IDataPoint> points = new ArrayList<>();

    IDataPointSet(int dimension) {
        this.dimension = dimension;
    }

    public int dimension() {
        return dimension;
    }

    public void addPoint() {
        points.add(new IDataPoint(dimension));
    }

    public IDataPoint point(int i) {
        return points.get(i);
    }

    public int size() {
        return points.size();
    }
}
