/*
 * Replaces hep.aida.IAnalysisFactory of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

/** Makes the other factories; histograms, clouds and data point sets are not kept in the tree. */
public class IAnalysisFactory {

    public static IAnalysisFactory create() {
        return new IAnalysisFactory();
    }

    public ITreeFactory createTreeFactory() {
        return new ITreeFactory();
    }

    public ITupleFactory createTupleFactory(ITree tree) {
        return new ITupleFactory(tree);
    }

    public IHistogramFactory createHistogramFactory(ITree tree) {
        return new IHistogramFactory();
    }

    public IDataPointSetFactory createDataPointSetFactory(ITree tree) {
        return new IDataPointSetFactory();
    }

    public IPlotterFactory createPlotterFactory() {
        return new IPlotterFactory();
    }
}
