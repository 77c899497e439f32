/*
 * Draws normal values with a given mean and sigma from Colt's Normal on a seeded Mersenne Twister.
 * It can fill a histogram spanning mean plus or minus 5 sigma, and it gives the expected count
 * curve and a peak density estimate.
 */
package gov.velvetro.eag.sim.random;

import cern.jet.random.Normal;
import cern.jet.random.engine.MersenneTwister;
import cern.jet.random.engine.RandomEngine;
import cern.jet.random.engine.RandomSeedGenerator;

import gov.velvetro.eag.util.astronomy.NormalDistribution;
import gov.velvetro.eag.util.astronomy.SimpleFunction;
import gov.velvetro.eag.util.densityEstimate.Histogram;

import java.io.File;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;

public class SimRandomNormal extends  SimRandom {

 
  private transient Normal normal;
  protected transient double mean;
  protected transient double sigma;
  
 
 
  
  public SimRandomNormal(int iseedIndex, double meanIn, double sigmaIn, String name, boolean doHistogram) {
    this.mean = meanIn;
    // A negative sigma is made positive and zero becomes 1. Both mean and sigma must be set before
    // setIseedIndex builds the generator.
    this.sigma = Math.abs(sigmaIn);
    if (sigma == 0) {
      sigma = 1;
    }
    setIseedIndex(iseedIndex);
    setDoHistogram(doHistogram);
  }
  
  
  public SimRandomNormal() {
    this(0, 0.0, 1.0, "1d normal", true);
  }
  
  
  public SimRandomNormal(int iseedIndex) {
    this(iseedIndex, 0.0, 1.0, "1d normal", true);
  }

  
  
  @Override
  public double next() {
    iGenerated++;
    double next = normal.nextDouble();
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
    double minValue = mean - 5.0 * sigma;
    SimpleFunction normalTrue = new NormalDistribution(mean, sigma);
    XYSeries xyDistribution = new XYSeries("true");
    int nx = 200;
    if (histogram != null) {
      nx = histogram.getNBin();
    }
    // Covers mean plus or minus 5 sigma in nx steps, matching the default histogram's bins. For
    // example, sigma 1 and 100 bins give a width of 0.1 and 101 points, each the fill count times
    // the density times the width.
    double deltaValue = 10.0 * sigma / nx;
    for (int ix=0; ix<nx+1; ix++) {
      double x =  minValue + deltaValue * ix;
      double value = iGenerated * normalTrue.f(x) * deltaValue;
      xyDistribution.add(x, value);
    }
    return xyDistribution;
  }
  
  public double getMax() {
    double max = 0;
    double minValue = mean - 5.0 * sigma;
    double maxValue = mean + 5.0 * sigma;
    // The step is fixed at 0.1 and not scaled by sigma, so about 100 sigma bin centres are sampled
    // and the largest density found is returned.
    double deltaValue = 0.1;
    SimpleFunction normalMax = new NormalDistribution(mean, sigma);
    int nx = (int)((maxValue - minValue)/deltaValue);
    for (int ix=0; ix<nx; ix++) {
      double x =  minValue + deltaValue * (ix + 0.5);
      double y = normalMax.f(x);
      if (y > max) {
        max = y;
      }
    }
    return max;
  }
  
  
  @Override
  protected void makeHistogram() {
    if (histogram == null) {
      histogram = new Histogram ("SimRandomNormal", "value", "dN/dValue", 100, mean - 5 * sigma, mean + 5.0 * sigma);
    }
  }


  public double getMean() {
    return mean;
  }


  public double getSigma() {
    return sigma;
  }


  @Override
  public void setIseedIndex(int iseedIndexIn) {
    this.iSeedIndex = iseedIndexIn;
    // Reseeding rebuilds the generator with the current mean and sigma and resets iGenerated.
    rsg = new RandomSeedGenerator(iSeedIndex,  0);
    RandomEngine randomGenerator = new MersenneTwister(rsg.nextSeed());
    normal = new Normal(mean, sigma, randomGenerator);
    iGenerated = 0;
  }
}
