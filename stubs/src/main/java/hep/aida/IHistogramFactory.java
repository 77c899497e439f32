/*
 * Replaces hep.aida.IHistogramFactory of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface; the histograms are colt's.
 */
package hep.aida;

import hep.aida.ref.Histogram1D;
import hep.aida.ref.Histogram2D;

public class IHistogramFactory {

    IHistogramFactory() {
    }

    public IHistogram1D createHistogram1D(String path, String title, int bins, double lowerEdge,
            double upperEdge) {
        return new Histogram1D(title, bins, lowerEdge, upperEdge);
    }

    public IHistogram2D createHistogram2D(String path, String title, int binsX, double lowerEdgeX,
            double upperEdgeX, int binsY, double lowerEdgeY, double upperEdgeY) {
        return new Histogram2D(title, binsX, lowerEdgeX, upperEdgeX, binsY, lowerEdgeY, upperEdgeY);
    }

    public ICloud1D createCloud1D(String path) {
        return new ICloud1D();
    }

    public ICloud2D createCloud2D(String path) {
        return new ICloud2D();
    }
}
