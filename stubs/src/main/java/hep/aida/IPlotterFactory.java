/*
 * Replaces hep.aida.IPlotterFactory of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

public class IPlotterFactory {

    IPlotterFactory() {
    }

    public IPlotter create() {
        return new IPlotter();
    }

    public IPlotterStyle createPlotterStyle() {
        return new IPlotterStyle();
    }
}
