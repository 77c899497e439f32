package gov.velvetro.eag.shapelets.functions;

/**
 * A class to convolve the given shapelet coefficients with a gaussian kernel.
 * WARNING - please name the nMax parameters of shapelet coeif as nMax, and the
 * desired convolution nMax at convolveNMax
 */

public class GaussConvolve
     {

  // precalculated gnm matrix
  static double [][] gnm = null;
  // maximum allowed parameter extension
  static int nMax = BasisFunction.nMaxBasis; 
  
  double beta = 0.0;
  
  // static block for precalculating gnm
  static {
    // allocate the arrays
    gnm = new double[nMax + 1][nMax + 1];
    for (int n = 0; n <= nMax; n++) {
      // m - n stays even, so the halvings are exact and cells with an odd difference stay zero.
      // Example: n = 0, m = 2 gives 0.5 * sqrt(2) / 1 = 0.707.
      for (int m = n; m <= nMax; m += 2) {
        gnm[n][m] = Math.pow(2, (n - m) / 2) *
                    Math.sqrt(Factorial.factorial[m] / Factorial.factorial[n]) /
                    Factorial.factorial[ (m - n) / 2];
      }
    }
  } // close static block
  
  /**
   * Convolves the given shapelet coif. with the supplied gaussian and returns the result
   * @param alpha the given coefficients width
   * @param f set of shapelet coefficients (2D, up to Nmax)
   * @param beta the desired convolution width
   * @return a new set of double shapelet coefficients
   */
  public static double[][] convolve(double alpha, double[][] f, double beta){
    
    // f must be square with at most nMaxBasis + 1 rows, the size of gnm.
    int convolveNMax = f.length - 1;
    
    // convolution width
    double omega = alpha*beta/java.lang.Math.sqrt(alpha*alpha + beta*beta);
    // get some precalculations
    double[] alphaToThe = new double[f.length];
    // Only even powers are read, since m - n steps by 2; odd cells stay zero.
    for (int i = 0; i <= convolveNMax; i+=2) // skip odd entries
      alphaToThe[i] = Math.pow(alpha, (double)i);
    double[] betaToThe  = new double[f.length];
    for (int i = 0; i <= convolveNMax; i++) 
      betaToThe[i] = Math.pow(beta, (double)i + 0.5);
    // omega is the product over the quadrature sum: alpha = 3 and beta = 4 give 12/5 = 2.4.
    double[] omegaToThe = new double[f.length];
    for (int i = 0; i <= convolveNMax; i++) 
      omegaToThe[i] = Math.pow(omega, (double)i + 0.5);
   
    double[][] retval = new double[f.length][f.length];
    double increment = 0.0;
    for (int n1 = 0; n1 <= convolveNMax; n1++){
      // Keeps n1 + n2 within the order cutoff, while m1 and m2 each run to the top order.
      for (int n2 = 0; n2 <= convolveNMax - n1; n2++){
        for (int m1 = n1; m1 <= convolveNMax; m1=m1+2){
          for (int m2 = n2; m2 <= convolveNMax; m2=m2+2){
            
            increment = 
              f[m1][m2] * // now the coefficients to be convolved
              ((gnm[n1][m1] * omegaToThe[m1])/ 
              (alphaToThe[m1 - n1]*betaToThe[n1]))* // this is (i)
              ((gnm[n2][m2] * omegaToThe[m2])/
              (alphaToThe[m2 - n2]*betaToThe[n2])); // this also (ii)
              retval[n1][n2] += increment;
          }
        }
      }
    }
    return retval;

  }
  /** 
   * get the overall width of the convolution gaussian
   * @return gamma gaussian width
   */
  public static double getGamma(double alpha, double beta){
    // alpha = 3 and beta = 4 give 5.
    return Math.sqrt(alpha*alpha + beta*beta);
  }

  /**
   * Convolves the given shapelet coif. with the supplied gaussian and returns the result
   * @param alpha the given coefficients width
   * @param shapelets set of shapelet coefficients as a vector
   * @param beta the desired convolution width
   * @return a new set of double shapelet coefficients
   */
  public static double[] convolve(double alpha, double[] shapelets, double beta){
    // Returns the caller's array itself, not a copy.
    if(beta == 0){ //if psf width is 0 then don't convolve
      return shapelets;
    }
    // turn into a given convenient 2-D shapelet table
    double[][] shapeletsMatrix = BasisFunction.vector2Tab(shapelets);
    // convolve into new table
    double[][] convolvedMatrix = convolve(alpha, shapeletsMatrix, beta);
    // turn new tabel into new basic vector
    return BasisFunction.tab2Vector(convolvedMatrix);
  }

 } // end of main class
