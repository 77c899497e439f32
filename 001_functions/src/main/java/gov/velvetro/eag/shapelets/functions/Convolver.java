package gov.velvetro.eag.shapelets.functions;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.LUDecompositionQuick;

// Predefined PSF
//========================================================================
/**
 * This class provides the framework for convolving a known PSF
 * (Point Spread Function) or kernel with a shapelet image for applications such 
 * as deconvolving PSF, etc.
 *
 *======================================================================== 
 */
public class Convolver extends CCTensor{
  
  // variables
  private int[][]
    ind = BasisFunction.ind;
  /**
   * aSize and bSize count the coefficients up to nMax: nMax = 2 gives 6.
   */
  private int
    aSize   = 0, // length of shapelet image coeif vector
    bSize   = 0, // length of shapelet kernel coeif vector
    gSize   = 0; // length of image array coeif vector
  private double[][]
    Pconv   = null, // P matrix for convolution
    Pinv   = null; // P matrix for self-inverted deconvolution
    
 // ======= c'tors =======
 
  /**
   * @param gamma coef. for the convolution object
   * @param alpha coef. for the convolution object
   * @param beta coef. for the convolution object 
   * @param psf a predefined PSF for convolving and deconvolving
   * @param nMax maximum order desired
   */
  public Convolver(double gamma,
      double alpha,
      double beta,
      double[][] psf,
      int nMax){
    // get the convolution object
    super(gamma, alpha, beta, nMax);
    // format the kernel
    double[] gCoef = BasisFunction.tab2Vector(psf);
    // get som sizes and calculate some P-matricies for future use
    aSize = (nMax + 1)*(nMax + 2)/2;
    // Equal sizes keep Pconv square, which the LU inversion needs.
    bSize = aSize;
    // PConv reads CC[i][j][l] for every l below gSize, so the kernel vector may be no longer than
    // CC's third dimension.
    gSize = gCoef.length;
    // PConv reads aSize, bSize and gSize, so they must be set first. Pinv in turn needs Pconv.
    Pconv = PConv(gCoef);
    Pinv = invert(Pconv);
  }
  
  /**
   * @param gamma coef. for the convolution object
   * @param alpha coef. for the convolution object
   * @param beta coef. for the convolution object 
   * @param psf a predefined PSF for convolving and deconvolving
   * @param nMax maximum order desired
   */
  public Convolver(double gamma, 
                          double alpha, 
                          double beta, 
                          double[] psf, 
                          int nMax) {
    // get the convolution object
    super(gamma, alpha, beta, nMax);
    aSize = (nMax + 1)*(nMax + 2)/2; // number of coefficients up to order nMax
    bSize = aSize;
    gSize = psf.length;
    Pconv = PConv(psf);
    Pinv = invert(Pconv);
  }
  
  // ======= guts =======
  
  /**
   * core convolution method
   * @param image a shapelet coef. vector to convolve
   * @return a convolved image
   */
  public double[] convolve(double[] image){
    // image needs at least bSize entries. The result always has aSize entries, whatever the input
    // length.
    double[] convolved = new double[aSize];
    for (int n1 = 0; n1 < aSize; n1++){
      convolved[n1] = 0.0;
      for (int m1 = 0; m1 < bSize; m1++){
        convolved[n1] += Pconv[n1][m1]*image[m1];
      }
    }
    return convolved;
  }
  
  /**
   * core convolution method
   * @param image a shapelet coef. table (2D) to convolve
   * @return a convolved image
   */
  public double[][] convolve(double[][] image){
    double[] imVect = BasisFunction.tab2Vector(image);
    double convTMP[] = new double[aSize];

    for (int n1 = 0; n1 < aSize; n1++) {
      convTMP[n1] = 0.0;
      // Runs over the table's own coefficient count, which must not exceed bSize, the width of
      // Pconv.
      for (int m1 = 0; m1 < imVect.length; m1++) {
        convTMP[n1] += Pconv[n1][m1] * imVect[m1];
      }
    }
    double[][] convolved = BasisFunction.vector2Tab(convTMP);

    return convolved;
  }
  
  /**
   * core deconvolution method
   * @param image a shapelet coef. vector to deconvolve
   * @return a deconvolved image
   */
  public double[] deconvolve(double[] image){
    double[] deconvolved = new double[aSize];
    for (int n1 = 0; n1 < aSize; n1++){
      deconvolved[n1] = 0.0;
      for (int m1 = 0; m1 < bSize; m1++){
        deconvolved[n1] += Pinv[n1][m1]*image[m1];
      }
    }
    return deconvolved;
  }

  /**
   * core deconvolution method
   * @param image a shapelet coef. table (2D) to deconvolve
   * @return a deconvolved image
   */
  public double[][] deconvolve(double[][] image){
    double[] imVect = BasisFunction.tab2Vector(image);
    double deconvTMP[] = new double[aSize];
    for (int n1 = 0; n1 < aSize; n1++){
      deconvTMP[n1] = 0.0;
      for (int m1 = 0; m1 < imVect.length; m1++){
        deconvTMP[n1] += Pinv[n1][m1]*imVect[m1];
      }
    }
    double[][] deconvolved = BasisFunction.vector2Tab(deconvTMP);
    return deconvolved;
  }

  /** 
   * matrix generator for the convolution - main work!
   * @param gCoef g shapelet coeif 
   * @return a double 2-D array for the P matrix
   */
  private double[][] PConv(double[] gCoef){
    double[][] P = new double[aSize][bSize];
    for (int i = 0; i < aSize; i++){
      for (int j = 0; j < bSize; j++){
        P[i][j] = 0.0d;
        for (int l = 0; l < gSize; l++){
          // Pairs whose first indices give an odd sum are skipped, and those entries of P stay 0.
          if ((ind[0][i] + ind[0][j] + ind[0][l])%2 != 0) continue; // enforce m + n + l should be even
          P[i][j] += CC[i][j][l]*gCoef[l];
        }
      }
    }
    return P;
  }
  
  /**
   * retrieve the convolution matrix
   * @return P matrix
   */
  public double[][] getPconv(){
    return Pconv;
  }
 
  /**
   * matrix inverter, using the Colt LU decomposition
   * @param pconvIn a P-convolution matrix to invert 
   * @return an P-deconvolution matrix 
   */
  private double[][] invert(double[][] pconvIn){
    
    // make the identity matrix
    double[][] identity = new double[aSize][bSize];
    for (int i = 0; i < aSize; i++) {
      for (int j = 0; j < bSize; j++) {
        identity[i][j] = 0;
        if (i == j) identity[i][j] = 1.0;
      }
    }
    // make it an object
    DoubleMatrix2D E = DoubleFactory2D.dense.make(aSize, bSize);
    E.assign(identity);
    
    // make P an object, too
    DoubleMatrix2D P = DoubleFactory2D.dense.make(aSize, bSize);
    // Copies the values, so the in-place decomposition leaves Pconv itself unchanged.
    P.assign(pconvIn);
    // make the decomposition using Colt
    LUDecompositionQuick ld = new LUDecompositionQuick();
    ld.decompose(P);
    // Overwrites E with the solution. Colt throws an IllegalArgumentException if P is singular.
    ld.solve(E);
    // get and return the result
    double[][] Pdeconv = E.toArray();

    return Pdeconv;
  }
  
  
} // end
