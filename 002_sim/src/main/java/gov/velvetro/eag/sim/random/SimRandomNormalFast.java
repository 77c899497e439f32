package gov.velvetro.eag.sim.random;

import gov.velvetro.eag.util.astronomy.NormalDistribution;
import gov.velvetro.eag.util.astronomy.SimpleFunction;
import gov.velvetro.eag.util.densityEstimate.Histogram;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;

/*

   This class assumes that there is a file called simRandomNormalFast.dat (the data file)
   that is expected to be a resource in the "data" subdirectory next to this class.
   
   The data file is made by one run of class SimRandomNormal()
   (each value is a float)
   
*/
public class SimRandomNormalFast extends SimRandom {

  private int n;
  private float mean;
  private float sigma;
  private float[] x;
  private boolean doneReading = false;
  private DataInputStream inputStream;
  
  
  
  /**
   * The file header is n, then mean, then sigma, then n floats. The offset and pre-read work as in
   * SimRandomExponentialFast.
   */
  public SimRandomNormalFast(int iSeedIndexIn) throws IOException {
    iSeedIndex = Math.abs(iSeedIndexIn);
    //  Resource names always use '/', whatever the platform's file separator is.
    String fileName = "data/simRandomNormalFast.dat";
    URL inputURL = getClass().getResource(fileName);
    InputStream tempInputStream = inputURL.openStream();
    inputStream = new DataInputStream(tempInputStream);
    try {
      n = inputStream.readInt();
      iSeedIndex %= n;
      mean = inputStream.readFloat();
      sigma = inputStream.readFloat();
      x = new float[n];
      for (int i=0; i<n; i++) {
        // Each value becomes v / sigma - mean. With the header values 0 and 1 written by main,
        // values pass through unchanged.
        x[i] = inputStream.readFloat() / sigma - mean;
      }
    } finally {
      inputStream.close();
    }
    doneReading = true;
  }


  public static void main(String[] args) throws IOException {
    if (args.length == 1 && args[0].equals("makeNewData")) {
      //  The data file can be made by reading a big bunch of numbers from the class
      //  SimRandomNormal.  The writing must be done to a directory in the src
      //  tree and then moved to the appropriate jar.  I.e., the data file will be
      //  a resource of the particular class that reads it.
      DataOutputStream dos = new DataOutputStream(new FileOutputStream("simRandomNormalFast.dat"));
      // With n = 100000, the progress print below fires only at i = 0.
      int n = 100000;
      dos.writeInt(n);
      float mean = 0.0F;
      dos.writeFloat(mean);
      float sigma = 1.0F;
      dos.writeFloat(sigma);
      SimRandomNormal srn = new SimRandomNormal(1, mean, sigma, "", false);
      for (int i=0; i<n; i++) {
        float x = (float)srn.next();
        if (i % 100000 == 0) {
          System.out.println("i=" + i + "/" + n + " x=" + x);
        }
        dos.writeFloat(x);
      }
      dos.close();
    } else {
      SimRandomNormalFast srnf = new SimRandomNormalFast (1);
      for (int i=0; i<10; i++) {
        System.out.println("i=" + i + " random=" + srnf.next());
      }
    }
  }
  
  
  /**
   * Returns null rather than throwing, unlike the exponential fast class.
   */
  @Override
  public JFreeChart getChart() throws Exception {
    return null;
  }

  
  /**
   * Replays the file once, then cycles through the cache with period n, as in
   * SimRandomExponentialFast.
   */
  @Override
  public double next() {
    if (iSeedIndex >= x.length) {
      iSeedIndex = 0;
      doneReading = true;
      try {
        inputStream.close();
      } catch (IOException e) {
        throw new Error(e);
      }
    }
    if (!doneReading) {
      try {
        x[iSeedIndex] = inputStream.readFloat() / sigma - mean;
      } catch (IOException e) {
        throw new Error(e);
      }
    }
    double retval = x[iSeedIndex];
    iSeedIndex++;
    return retval;
  }
  

  @Override
  public void toPNG(String fileName, int sizeX, int sizeY) throws Exception {
    throw new UnsupportedOperationException();
  }


  public int getN() {
    return n;
  }

  
  @Override
  protected void makeHistogram() {
    if (histogram == null) {
      // Range is taken from the mean and sigma in the file header.
      histogram = new Histogram ("SimRandomNormal", "value", "dN/dValue", 100, mean - 5 * sigma, mean + 5.0F * sigma);
    }
  }

  
  @Override
  public XYSeries getTrue() {
    // Same expected-count curve as SimRandomNormal, using the header mean and sigma.
    double minValue = mean - 5.0F * sigma;
    SimpleFunction normalTrue = new NormalDistribution(mean, sigma);
    XYSeries xyDistribution = new XYSeries("true");
    int nx = 200;
    if (histogram != null) {
      nx = histogram.getNBin();
    }
    double deltaValue = 10.0F * sigma / nx;
    for (int ix=0; ix<nx+1; ix++) {
      double tempX =  minValue + deltaValue * ix;
      double value = iGenerated * normalTrue.f(tempX) * deltaValue;
      xyDistribution.add(tempX, value);
    }
    return xyDistribution;
  }


  @Override
  public void setIseedIndex(int iSeedIndex) {
     this.iSeedIndex = Math.abs(iSeedIndex) % n;
  }
}
