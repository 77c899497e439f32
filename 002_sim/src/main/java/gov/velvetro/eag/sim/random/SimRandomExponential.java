/*
 * Draws exponentially distributed values with rate lambda from Colt's Exponential on a Mersenne
 * Twister seeded from the seed index. It can fill a histogram with them and supplies the matching
 * expected curve for charts.
 */
package gov.velvetro.eag.sim.random;

import cern.jet.random.Exponential;
import cern.jet.random.engine.MersenneTwister;
import cern.jet.random.engine.RandomEngine;
import cern.jet.random.engine.RandomSeedGenerator;

import gov.velvetro.eag.util.densityEstimate.Histogram;

import java.io.File;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;

public class SimRandomExponential extends SimRandom {

  private transient Exponential exponential;
  protected transient double lambda;
 
  
  public SimRandomExponential(int iseedIndex, double lambdaIn, String name, boolean doHistogram) {
    // lambda must be set before setIseedIndex, which builds the generator from it.
    this.lambda = lambdaIn;
    setIseedIndex(iseedIndex);
    setDoHistogram(doHistogram);
  }
  
  
  public SimRandomExponential() {
    this(0, 1.0, "1d exponential", true);
  }
  
  
  public SimRandomExponential(int iseedIndex) {
    this(iseedIndex, 1.0, "1d normal", true);
  }

  
  @Override
  public void setIseedIndex(int iseedIndexIn) {
    this.iSeedIndex = iseedIndexIn;
    // Reseeding rebuilds the generator and resets iGenerated, so the same index gives the same
    // sequence again.
    rsg = new RandomSeedGenerator(iSeedIndex,  0);
    RandomEngine randomGenerator = new MersenneTwister(rsg.nextSeed());
    exponential = new Exponential(lambda, randomGenerator);
    iGenerated = 0;
  }
  
  
  @Override
  public double next() {
    iGenerated++;
    double next = exponential.nextDouble();
    if (doHistogram) {
      histogram.fill(next);
    }
    return next;
  }

  
  @Override
  public void toPNG(String fileName, int sizeX, int sizeY) throws Exception {
    JFreeChart chart = getChart();
    ChartUtilities.saveChartAsPNG(new File(fileName + ".png"), chart, sizeX, sizeY);
  }

  
  @Override
  public XYSeries getTrue() {
    XYSeries xyDistribution = new XYSeries("true");
    if (histogram != null) {
      double contents = histogram.getNFill();
      // An empty histogram is treated as one entry so that the curve is not all zero.
      if (Math.abs(contents) < 5e-323) {
        contents = 1.0;
      }
      double vAtMax = Math.exp(-lambda * histogram.getMax());
      double vAtMin = Math.exp(-lambda * histogram.getMin());
      double vDelta = vAtMin - vAtMax;
      double binSize = histogram.getBinSize();
      // a0 scales the curve so its sum over the bins in the histogram range equals the fill count.
      // For example, lambda 1, range 0 to 5, width 0.05 and 1000 fills give a0 of about 50.3.
      double a0 = binSize * contents * lambda / vDelta;  
      for (double x=histogram.getMin(); x < histogram.getMax(); x += histogram.getBinSize()/10) {
        double y =  a0 * Math.exp(-lambda *x);
        xyDistribution.add(x, y);
      }
    }
    return xyDistribution;
  }
  

  
  @Override
  protected void makeHistogram() {
    if (histogram == null) {
      // The range is 0 to 5/lambda, for example 0 to 2.5 for lambda 2.
      histogram = new Histogram ("SimRandomNormal", "value", "dN/dValue", 100, 0, 5.0 / lambda);
    }
  }


  public double getLambda() {
    return lambda;
  }
}
