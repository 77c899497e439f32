package gov.velvetro.eag.sim.random;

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

   This class assumes that there is a file called simRandomExponentialFast.dat (the data file)
   that is expected to be a resource in the "data" subdirectory next to this class.
   
   The data file is made by one run of class SimRandomExponential()
   (each value is a float)
   
*/

public class SimRandomExponentialFast extends SimRandom {

  /**
   * The cache is filled in the constructor. x holds all n file values scaled by lifetime.
   */
  private int n;
  private float[] x;
  private boolean doneReading = false;
  private float lifetime;
  private DataInputStream inputStream;
  
  
  
  public SimRandomExponentialFast(int iSeedIndexIn, double lifetime) throws IOException {
    // Start offset into the file. All values are read now and the stream is closed, so next
    // starts at iSeedIndex in the cache.
    iSeedIndex = Math.abs(iSeedIndexIn);
    this.lifetime = (float)lifetime;
    //  Resource names always use '/', whatever the platform's file separator is.
    String fileName = "data/simRandomExponentialFast.dat";
    // If the resource is absent, getResource returns null and openStream throws
    // NullPointerException.
    URL inputURL = getClass().getResource(fileName);
    InputStream tempInputStream = inputURL.openStream();
    inputStream = new DataInputStream(tempInputStream);
    try {
      n = inputStream.readInt();
      iSeedIndex %= n;
      x = new float[n];
      for (int i=0; i<n; i++) {
        x[i] = inputStream.readFloat() * this.lifetime;
      }
    } finally {
      inputStream.close();
    }
    doneReading = true;
  }


  public static void main(String[] args) throws IOException {
    if (args.length == 1 && args[0].equals("makeNewData")) {
      //  The data file can be made by reading a big bunch of numbers from the class
      //  SimRandomExponential.  The writing must be done to a directory in the src
      //  tree and then moved to the appropriate jar.  I.e., the data file will be
      //  a resource of the particular class that reads it.
      DataOutputStream dos = new DataOutputStream(new FileOutputStream("simRandomExponentialFast.dat"));
      // The file holds this count followed by that many floats drawn with lambda 1, scaled later
      // by lifetime.
      int n = 514229;
      dos.writeInt(n);
      double lambda = 1.0;
      SimRandomExponential sre = new SimRandomExponential(1, lambda, "", false);
      for (int i=0; i<n; i++) {
        float x = (float)sre.next();
        if (i % 10000 == 0) {
          System.out.println("i=" + i + "/" + n + " x=" + x);
        }
        dos.writeFloat(x);
      }
      dos.close();
    } else {
      SimRandomExponentialFast srnf = new SimRandomExponentialFast (1, 1.0);
      for (int i=0; i<10; i++) {
        System.out.println("i=" + i + " random=" + srnf.next());
      }
    }
  }
  
  
  @Override
  public JFreeChart getChart() throws Exception {
    throw new UnsupportedOperationException();
  }

  
  /**
   * Values come from the cache, which was filled in the constructor, and repeat with period n.
   * Example: offset 3 yields file values 3..n-1, then 0, 1, 2, and
   * so on.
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
        x[iSeedIndex] = inputStream.readFloat() * lifetime;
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
      histogram = new Histogram ("SimRandomNormal", "value", "dN/dValue", 100, 0, 1.0);
    }
  }


  @Override
  public XYSeries getTrue() {
    throw new UnsupportedOperationException();
  }


  @Override
  public void setIseedIndex(int iSeedIndex) {
    this.iSeedIndex = Math.abs(iSeedIndex) % n;
  }
}
