package gov.velvetro.eag.shapelets.functions;

import java.util.Hashtable;

/** 
 * This class handles all conversions from pixel space to shapelet coeficients 
 * and back again.
 */
public class Decompose {
  
  private int
    nMaxBasis = BasisFunction.nMaxBasis;
  private double
    x0 = 0.0, // image center
    y0 = 0.0,
    scale = 0.0; // size and width scale
  private double[][]
    f = null; // pixel image or psf
  
  /**
   * c'tor
   * Note that all subsequent calls are based on the parameters you set 
   * here, so set them first.
   */
  public Decompose(double[][] f, 
                              double y0, 
                              double x0, 
                              double scale){
    // Keeps the caller's array, not a copy, so later changes to it show up in every projection.
    this.f = f;
    this.x0 = x0;
    this.y0 = y0;
    this.scale = scale;
  }
  
  /**
   * Evaluate object for all fnn
   */
  public double[][] getFnn2(int nMax){
    // Orders above nMaxBasis are cut silently, and the result is sized by the cut value.
    if (nMax > nMaxBasis) nMax = nMaxBasis;
    double[][] sum = new double[nMax + 1][nMax + 1];
    double x = 0.0, y = 0.0, dx = 1.0, dy = 1.0, dxby2 = 0.5, dyby2 = 0.5;
    // integrate
    for (int i = 0; i < f.length; i++){
      for (int j = 0; j < f[0].length; j++){
        // Rows map to y and columns to x, measured from the pixel center: row 0 with y0 = 0 gives
        // y = 0.5. dx and dy are one pixel.
        y = (double)i + dyby2 - y0;
        x = (double)j + dxby2 - x0;
        double[][] V = BasisFunction.integrateAll(nMax,
                                                            y,
                                                            x,
                                                            scale,
                                                            dy,
                                                            dx);
        for (int ny = 0; ny <= nMax; ny++){
          for (int nx = 0; nx <= nMax; nx++){
            sum[ny][nx] += f[i][j]*V[ny][nx];
          }
        }
      }
    }
    return sum;
  }
  
  /**
   * Projector for all shapelet basis functions - the most basic part of what we do
   * @param nMax the maximum order coefficient to use
   * @return a double array of projection sums over the input image
   */
  public double[][] project(int nMax){
    if (nMax > nMaxBasis) 
      nMax = nMaxBasis;
    double[][] retval = new double[nMax + 1][nMax + 1];
    
    // create empty pre-calculation holder variables
    double[][]
      rowPrecalc = new double[nMax + 1][f.length], 
      colPrecalc = new double[nMax + 1][f[0].length];
    
    // precalculate per row and column
    double[] xTemp, yTemp;
    // Basis integrals are computed once per row and once per column. The main loop then needs only
    // products: rows + columns evaluations instead of rows times columns.
    for (int row = 0; row < f.length; row++){
      xTemp = BasisFunction.preIntegrate(nMax, (double)row- y0, scale);
      for (int n1 = 0; n1 <= nMax; n1++){
        rowPrecalc[n1][row] = xTemp[n1];
      }
    }
    for (int col = 0; col < f[0].length; col++){
      yTemp = BasisFunction.preIntegrate(nMax, (double)col- x0, scale);
      for (int n2 = 0; n2 <= nMax; n2++){
        colPrecalc[n2][col] = yTemp[n2];
      }
    }
    
    // project
    for (int row = 0; row < f.length; row++){
      for (int col = 0; col < f[0].length; col++){
        for (int n1 = 0; n1 <= nMax; n1++){ // enforce maximum order
          // Keeps n1 + n2 at most nMax; cells past that stay zero.
          for (int n2 = 0; n2 <= (nMax - n1); n2++){ // enforce maximum order
            retval[n1][n2] += rowPrecalc[n1][row]*colPrecalc[n2][col]*f[row][col];
          }
        }
      }
    }
    return retval;
  }

  /**
   * Evaluate object for all fnn, as a coefficient vector
   */
  public double[] getFnnV(int nMax) {
    if (nMax > nMaxBasis) nMax = nMaxBasis;
    // Number of coefficients with order sum up to nMax: nMax = 2 gives 6.
    int vectL = (nMax + 1) * (nMax + 2) / 2;
    double[] sum = new double[vectL];
    double x = 0.0, y = 0.0, dx = 1.0, dy = 1.0, dxby2 = 0.5, dyby2 = 0.5;

    // convenience
    int[][] ind = BasisFunction.ind;

    // integrate
    for (int i = 0; i < f.length; i++) {
      for (int j = 0; j < f[0].length; j++) {
        y = (double) i + dyby2 + -y0;
        x = (double) j + dxby2 - x0;
        double[][] V = BasisFunction.integrateAll(nMax, y, x, scale, dy, dx);
        // ind maps vector position k to its table row and column.
        for (int k = 0; k < vectL; k++)
          sum[k] += f[i][j] * V[ind[0][k]][ind[1][k]];
      }
    }
    return sum;
  }
  
  /**
   * get the centroid of the shape
   * @param pix a pixel array
   * @return a hashtable containing the pixel count, the mean in i,j and the widths
   */
  public static Hashtable<String, Number> centroid(double[][] pix){
    // Weights each pixel center by its value. An empty array or a zero total gives NaN or infinite
    // results.
    double 
      sum = 0.0, iCent, jCent,
      iSum = 0.0, jSum = 0.0, i2Sum = 0.0, j2Sum = 0.0;
    int nPixels = 0;
    for (int i = 0; i < pix.length; i++){
      iCent = (double)i + 0.5;
      for (int j = 0; j < pix[0].length; j++){
        jCent = (double)j + 0.5;
        double weight = pix[i][j];
        sum   += weight;
        iSum  += iCent*weight;
        jSum  += jCent*weight;
        i2Sum += iCent*iCent*weight;
        j2Sum += jCent*jCent*weight;
        // Counts every pixel, zero-valued ones included.
        nPixels++;
      }
    }
    Hashtable<String, Number> hashtable = new Hashtable<String, Number>();
    hashtable.put("nPixels", new Integer(nPixels));
    hashtable.put("iCentroid", new Double(iSum/sum));
    hashtable.put("jCentroid", new Double(jSum/sum));
    double s2 = sum*sum;
    // Variance is the mean of squares minus the squared mean. Rounding can push it slightly
    // negative, giving NaN. One pixel of value 2 at (0,0) gives centroid 0.5 and sigma 0.
    hashtable.put("iSigma", new Double(Math.sqrt(i2Sum/sum - iSum*iSum/s2)));
    hashtable.put("jSigma", new Double(Math.sqrt(j2Sum/sum - jSum*jSum/s2)));
    return hashtable;
  }
  

}
