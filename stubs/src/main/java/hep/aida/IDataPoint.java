/*
 * Replaces hep.aida.IDataPoint of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

public class IDataPoint {

    private final IMeasurement[] coordinates;

    IDataPoint(int dimension) {
        coordinates = new IMeasurement[dimension];
        for (int i = 0; i < dimension; i++) {
            coordinates[i] = new IMeasurement();
        }
    }

    public IMeasurement coordinate(int i) {
        return coordinates[i];
    }
}
