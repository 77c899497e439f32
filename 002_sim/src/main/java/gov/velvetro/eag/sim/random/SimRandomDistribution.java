/*
 * Draws random values from an arbitrary function sampled on nBin equal bins between minValue and
 * maxValue. setDistribution turns the function into a running sum of its bin values. next picks a
 * bin by searching that sum with a uniform number scaled to the total, then places the value
 * uniformly inside the bin. One SimRandomUniform supplies both uniforms, so setIseedIndex reseeds
 * the whole draw.
 */
package gov.velvetro.eag.sim.random;

import cern.colt.list.DoubleArrayList;

import gov.velvetro.eag.util.astronomy.Integrate;
import gov.velvetro.eag.util.astronomy.SimpleFunction;
import gov.velvetro.eag.util.densityEstimate.Histogram;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.data.xy.XYSeries;

public class SimRandomDistribution extends SimRandom {

  
  
  protected SimpleFunction distribution;
  protected double minValue;
  protected double maxValue;
  protected double deltaValue;
  protected int nBin;
  protected SimRandomUniform simRandomUniform;
  private double sum;
  private DoubleArrayList dal;
  private double minValueThrown;
  private double maxValueThrown;
  private double uniform = -1;
  
  
  
  /**
   * Creates the uniform source first, because setIseedIndex forwards to it.
   */
  protected SimRandomDistribution() {
    simRandomUniform = new SimRandomUniform();
  }
  
  
  public SimRandomDistribution(SimpleFunction distribution,  double minValue, double maxValue, int nBin, int iSeedIndex) {
    this();
    this.minValue = minValue;
    this.maxValue = maxValue;
    // deltaValue and nBin must be set before setDistribution, which reads both. nBin must be at
    // least 1, since next reads the last running sum.
    this.deltaValue = (maxValue - minValue) / nBin;
    this.nBin = nBin;
    setDistribution(distribution);
    setIseedIndex(iSeedIndex);
  }
  
  
  @Override
  public void setIseedIndex(int iSeedIndex) {
    this.iSeedIndex = iSeedIndex;
    simRandomUniform.setIseedIndex(iSeedIndex);
  }

 
  protected void setDistribution(SimpleFunction distribution) {
    this.distribution = distribution;
    // dal[i] is the sum of f at the left edges of bins 0..i. For example, f values 1, 2, 3 give 1,
    // 3, 6, and a draw in [3, 6) lands in bin 2.
    dal = new DoubleArrayList();
    sum = 0;
    for (int iBin=0; iBin<nBin; iBin++) {
      double value = minValue + iBin * deltaValue;
      sum += distribution.f(value);
      dal.add(sum);
    }
    // These start inverted so the first value drawn sets both extremes.
    minValueThrown = maxValue;
    maxValueThrown = minValue;
  }
  
  
  @Override
  public int getIseedIndex() {
     return iSeedIndex;
  }
  
 
  @Override
  public double next() {
     return next(true);
  }
  
  
  public double next(boolean returnValue) {
     double retval;
     if (returnValue) {
        double val0 = 0;
        double val1 = dal.get(dal.size()-1);
        // uniform is scaled to the total weight and picks a bin, and uniformBin places the value
        // inside that bin.
        uniform = simRandomUniform.next(val0,  val1);
        double uniformBin = simRandomUniform.next(0.0,  1.0);
        int i = getI(uniform);
        retval = getRetval(uniformBin, i);
    } else {  //  force the two uniform's to be selected
       // Makes the same number of uniform draws as the returning branch, and leaves uniform
       // unchanged.
       simRandomUniform.next();
       simRandomUniform.next();
       retval = Double.NaN;
    }
    return retval;
  }


  public int getI(double uniformIn) {
     //  Want the first one in the list dal that is bigger than uniform.
     //  I.e. dal(i-1) <= uniform < dal(i)
     int iBinary = dal.binarySearch(uniformIn);
     // binarySearch returns -(insertion point) - 1 when the key is absent, where the insertion
     // point is the first larger entry. For example, sums 1, 3, 6 with key 4.2 give -3, so bin 2.
     int i = iBinary;
     if (i < 0) {  //  Cludge to recover from failed binarySearch.
        i = -i - 1;
     }
     return i;
  }
  
  public double getRetval(double uniformBin, int i) throws IllegalArgumentException {
   // For example, minValue 0, deltaValue 0.5, i 2 and uniformBin 0.3 give 1.15. The extremes are
   // updated before the range checks, so an out-of-range value is still recorded.
   double retval = minValue + (i + uniformBin) * deltaValue;
   minValueThrown = Math.min(minValueThrown, retval);
   maxValueThrown = Math.max(maxValueThrown, retval);
   if (retval > maxValue) {
     throw new IllegalArgumentException("  too big: "
         + " retval=" + retval
         + " maxValue=" + maxValue
         + " uniformBin=" + uniformBin
         + " i=" + i
         + " dal.size()=" + dal.size());
   }
   if (retval < minValue) {
     throw new IllegalArgumentException("  too small: "
         + " retval=" + retval
         + " maxValue=" + maxValue
         + " uniformBin=" + uniformBin
         + " i=" + i
         + " dal.size()=" + dal.size());
   }
   if (doHistogram) {
     histogram.fill(retval);
   }
   // Only values that pass both checks are counted.
   iGenerated++;
   return retval;
  }


  public double integral() {
    // Total area of the function over the full range, to tolerance 1e-9.
    return Integrate.qRomb(distribution,  minValue, maxValue, 1.0e-9);
  }
 

  public double getMinValueThrown() {
    return minValueThrown;
  }


  public double getMaxValueThrown() {
    return maxValueThrown;
  }


  public SimpleFunction getDistribution() {
    return distribution;
  }


  @Override
  public void toPNG(String fileName, int sizeX, int sizeY) throws Exception {
     JFreeChart chart = getChart();
     ChartUtilities.saveChartAsPNG(new File(fileName + ".png"), chart, sizeX, sizeY);
  }


  @Override
  public XYSeries getTrue() {
    XYSeries xyDistribution = new XYSeries("true");
    // Uses the histogram's bin width when a histogram exists, so the curve is in counts per bin,
    // with f normalized by its integral. For example, a range of 10 and a width of 0.5 give 21
    // points, ends included.
    double binSize = deltaValue;
    if (histogram != null) {
      binSize = histogram.getBinSize();
    }
    int nx = (int)((maxValue - minValue)/binSize);
    double density = Integrate.qRomb(distribution,  minValue,  maxValue,  0.001);
    for (int ix=0; ix<nx+1; ix++) {
      double x =  minValue + ix * binSize;
      double value = iGenerated * distribution.f(x) * binSize / density;
      xyDistribution.add(x, value);
    }
    return xyDistribution;
  }
  
  
  public List<XYAnnotation> getTrueAnnotations() {
    ArrayList<XYAnnotation> retval = new ArrayList<XYAnnotation>();
    // Each point pairs running sum i with the centre of bin i, charting the mapping from uniform
    // draw to bin. nBin sums give nBin - 1 segments.
    for (int i=0; i<dal.size() - 1; i++) {
       double val0 = dal.get(i);
       double val1 = dal.get(i + 1);
       double retval0 = minValue + (i + 0.5) * deltaValue;
       double retval1 = minValue + (i + 1.5) * deltaValue;
       retval.add(new XYLineAnnotation(val0, retval0, val1, retval1));
    }
    return retval;
  }
  
  
  
  @Override
  protected void makeHistogram() {
    if (histogram == null) {
      histogram = new Histogram ("SimRandomDistribution", "value", "dN/dValue", 100, minValue, maxValue);
    }
  }

  /**
   * Last uniform drawn by next(true), or -1 before any draw.
   */
  public double getUniform() {
     return uniform;
  }
}
