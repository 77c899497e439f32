package gov.velvetro.eag.util.densityEstimate.examples;

import gov.velvetro.eag.util.misc.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;

/**
 * Generate a simple one-dimensional histogram.
 */
public class HistogramExample {

    /**
     * A convenient main method to use for a one-time or simple solution.
     * Using a main method obviates the need to create a whole new Java class,
     * and makes it easy to quickly generate a plot.
     */
    public static void main( String[] args ) {

        /* Generate a bunch of simple data points. */
        double[] value = new double[100];
        // Unseeded, so each run gives a different histogram.
        Random generator = new Random();
        for ( int i=0; i<100; i++ ) value[i] = generator.nextDouble();

        /* Make a histogram dataset. */
        double min = 0;
        double max = 1;
        // Ten bins over [0, 1], each 0.1 wide, matching the range of nextDouble.
        int number = 10;
        HistogramDataset dataset = new HistogramDataset();
        // Bar heights are each bin's count divided by the total, so with 100 uniform values a bin
        // holds about 0.1 and all bars sum to 1.
        dataset.setType(HistogramType.RELATIVE_FREQUENCY);
        dataset.addSeries("SampleUniform",value,number,min,max);
        String plotTitle = "Sample histogram";
        String xLabel = "value";
        String yLabel = "n";
        PlotOrientation orientation = PlotOrientation.VERTICAL;
        boolean showLegend = false;
        boolean toolTips = false;
        boolean urls = false;
        JFreeChart chart =
            ChartFactory.createHistogram(
                plotTitle,
                xLabel,
                yLabel,
                dataset,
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
            // program.
            throw new Error(e);
        }
    }
}
