/*
 * Builds a line chart of a kernel density estimate. The points of the estimate's x grid that fall
 * inside a chosen interval form one series. Optional annotations mark the mean with a vertical
 * line and the spread with a horizontal line at half the peak height. The shorter overloads take
 * the interval from the estimate's own min and max. setTitle takes effect only on charts built
 * after it is called.
 */
package gov.velvetro.eag.util.plot;

import gov.velvetro.eag.util.densityEstimate.KernelDensityEstimate;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class KernelDensityEstimatePlot {
    private KernelDensityEstimate kde;
    private String title="";

    public KernelDensityEstimatePlot(KernelDensityEstimate kde)
    {
        this.kde = kde;
    }

    public JFreeChart getPlot(final double xMin, final double xMax, boolean showMean, boolean showSigma){
        XYSeries xySeries=new XYSeries(title);
        double[] y=kde.getEstimates();
        double[] x=kde.getX();
        double max=0.0;
        for(int i=0;i<x.length;i++){
            if ((x[i] >= xMin) && (x[i] <= xMax)) {
                xySeries.add(x[i], y[i]);
            }
            // The peak is taken over every point, including those outside [xMin, xMax], so the
            // annotations are scaled to the whole estimate. It starts at 0, so the peak is never
            // below 0.
            if(max<y[i]){
                max=y[i];
            }
        }
        XYSeriesCollection xyCollection=new XYSeriesCollection();
        xyCollection.addSeries(xySeries);

        JFreeChart chart= ChartFactory.createXYLineChart(title,
                                                              "value of object",
                                                              "number of objects",
                                                              xyCollection,
                                                              PlotOrientation.VERTICAL,
                                                              true,
                                                              false,
                                                              false);
        if(showMean){
            XYPlot plot = chart.getXYPlot();
            plot.addAnnotation(new XYLineAnnotation(kde.getMean(), 0.0,
                                                    kde.getMean(), max,
                                                    new BasicStroke(),Color.BLUE));
        }
        if(showSigma){
            XYPlot plot = chart.getXYPlot();
            // A Gaussian's full width at half maximum is about 2.35 sigma, so the line spans mean
            // ± 1.175 sigma at height max/2. For example, mean 10 and sigma 2 give a line from
            // 7.65 to 12.35.
            plot.addAnnotation(new XYLineAnnotation(kde.getMean() - kde.getSigma()*2.35/2.0, max/2.0,
                                                    kde.getMean() + kde.getSigma()*2.35/2.0, max/2.0,
                                                    new BasicStroke(),Color.ORANGE));
        }

        return chart;
    }

    public JFreeChart getPlot(boolean showMean, boolean showSigma)
    {
        return getPlot(kde.getMin(), kde.getMax(), showMean, showSigma);
    }

    public JFreeChart getPlot()
    {
        return getPlot(kde.getMin(), kde.getMax(), true, true);
    }


    public void setTitle(String title){
        this.title=title;
    }
}
