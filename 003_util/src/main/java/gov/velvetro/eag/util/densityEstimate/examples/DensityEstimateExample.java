package gov.velvetro.eag.util.densityEstimate.examples;

import gov.velvetro.eag.util.astronomy.SimpleFunction;
import gov.velvetro.eag.util.densityEstimate.KernelDensityEstimate;
import gov.velvetro.eag.util.densityEstimate.UniformKernel;
import gov.velvetro.eag.util.misc.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Generate a simple one-dimensional density estimate.
 */
public class DensityEstimateExample {

    /**
     * A convenient main method to use for a one-time or simple solution.
     * Using a main method obviates the need to create a whole new Java class,
     * and makes it easy to quickly generate a plot.
     */
    public static void main( String[] args ) {

        /* First, generate a bunch of simple data points so that we don't have
         * to figure out how to read data from a file.
         */
        double[] value = new double[100];
        // Unseeded, so every run draws different data and writes a different plot.
        Random generator = new Random();
        // nextDouble returns values in [0, 1), which is why min and max below are 0 and 1.
        for ( int i=0; i<100; i++ ) value[i] = generator.nextDouble();

        /* Set up an object that can compute density estimates. */
        double binWidth = 0.1;
        SimpleFunction kernel = new UniformKernel(binWidth);
        double min = 0;
        double max = 1;
        // Number of points at which the estimate is evaluated between min and max.
        int number = 1000;
        KernelDensityEstimate density = new KernelDensityEstimate(min,max,number,kernel);
        // Every sample must be added before getEstimates is read below.
        for ( int i=0; i<100; i++ ) density.add(value[i]);

        /* Put the estimates computed by the density object in a JFreeChart series. */
        XYSeries xySeries = new XYSeries("Sample Data Set Title");
        double[] y = density.getEstimates();
        double[] x = density.getX();
        // Relies on getX and getEstimates both holding at least number entries; a shorter array
        // throws ArrayIndexOutOfBoundsException.
        for ( int i=0; i<number; i++ ) xySeries.add(x[i],y[i]);
        XYSeriesCollection xySeriesCollection = new XYSeriesCollection();
        xySeriesCollection.addSeries(xySeries);

        /* Make a chart. */
        String plotTitle = "Sample plot";
        String xLabel = "value";
        String yLabel = "estimate";
        PlotOrientation orientation = PlotOrientation.VERTICAL;
        boolean showLegend = true;
        boolean toolTips = false;
        boolean urls = false;
        JFreeChart chart =
            ChartFactory.createXYLineChart(
                plotTitle,
                xLabel,
                yLabel,
                xySeriesCollection,
                orientation,
                showLegend,
                toolTips,
                urls
            );

        /* Save the chart in PNG format. */
        String imageFileName = StringUtil.getFileName("png");
        int imageWidth = 500;
        int imageHeight = 300;
        try {
            ChartUtilities.saveChartAsPNG(
                new File( imageFileName ),
                chart,
                imageWidth,
                imageHeight
            );
        } catch ( IOException e ) {
            // Wrapping in Error keeps main free of a throws clause; a write failure ends the
            // program with the IOException as cause.
            throw new Error(e);
        }
    }
}
