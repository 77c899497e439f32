/*
 * Replaces hep.aida.IDataPointSetFactory of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

public class IDataPointSetFactory {

    IDataPointSetFactory() {
    }

    public IDataPointSet create(String path, String title, int dimension) {
        return new IDataPointSet(dimension);
    }
}
