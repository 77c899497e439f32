package gov.velvetro.eag.shapelets.functions;

import cern.colt.matrix.DoubleFactory3D;
import cern.colt.matrix.DoubleMatrix3D;

/**
 * This is a holder class for basic convolution infrastructure 
 */

    
public class Convolution{

  private double 
    gamma = 0.0, // Gaussian width of the convolution
    a1, a2, a3, // intermediate primes
    nu = 0.0, // scales the final result
    a = 0.0, b = 0.0, c = 0.0; // function arguments
  
  private double[][][] 
    ct = null; // output convolution tensor
  
  /**
   * Builds the scaled tensor for widths alpha and beta up to order nMax. alpha and beta must be
   * nonzero. nMax can be at most 34, because the factorial table holds 35 entries.
   */
  public Convolution(double alpha, double beta, int nMax){
    // Widths add in quadrature: alpha = 3 and beta = 4 give gamma = 5.
    gamma = Math.sqrt(alpha*alpha + beta*beta);
    a1 = 1.0/gamma;
    a2 = 1.0/alpha;
    a3 = 1.0/beta;
    nu = 1.0/Math.sqrt(2.0*gamma*gamma);
    // Since nu = 1/(gamma*sqrt 2), a works out to 1, b to alpha/gamma and c to beta/gamma. With 3
    // and 4 that is 1, 0.6 and 0.8.
    a = (Math.sqrt(2)*nu)/(a1);
    b = (Math.sqrt(2)*nu)/(a2);
    c = (Math.sqrt(2)*nu)/(a3);
    ct = getLTensor(a, b, c, nMax);
 
    DoubleFactory3D f = DoubleFactory3D.dense;
    DoubleMatrix3D A = f.make(nMax + 1, nMax + 1, nMax + 1);

    double allFactor, lFactor, mFactor, nFactor;
    allFactor = Math.sqrt(2.0)*Math.pow(Math.PI, 0.25)*nu;
    allFactor = allFactor/Math.sqrt(a1*a2*a3);
    // scale the L tensor into the convolution tensor
    for (int l = 0; l <= nMax; l++){
      lFactor = 1.0/Math.sqrt(Factorial.factorial[l]);
      for (int m = 0; m <= nMax; m++){
        mFactor = 1.0/Math.sqrt(Factorial.factorial[m]);
        for (int n = 0; n <= nMax; n++){
          // getLTensor never sets entries with odd l + m + n, so they stay zero. Skipping them
          // also keeps the halving of 3n + m + l below exact.
          if ((l+m+n)%2 != 0) continue; // impose constraint
          nFactor = 1.0/Math.sqrt(Factorial.factorial[n]);
          
          // For l = m = n = 0 the divisor is sqrt(2^-1), so the zeroth entry becomes allFactor
          // times sqrt 2.
          ct[n][m][l] *= allFactor*
            Math.pow(-1, (3*n + m + l)/2)*
            lFactor*mFactor*nFactor/
              Math.sqrt(Math.pow(2.0, l + m + n - 1));
              A.setQuick(n, m, l, ct[n][m][l]);
         }
      }
    }
  }
  
  /**
   * Convolves a table of shapelet coefficients with a kernel
   * @param f shapelet coefficients to be convolved
   * @param g convolution kernel
   * @return output convolution coefficients
   */
  public double[][] convolve(double[][] f, double g[][]) {
    // Entries of both tables index ct, so neither table may have more than nMax + 1 rows.
    int length = Math.max(f.length, g.length); // important, need uniform notation
    double[][] retval = new double[length][length]; // convolution coef
    
    for (int n1 = 0; n1 < f.length; n1++) {
      for (int m1 = 0; m1 < f.length; m1++) {
        for (int l1 = 0; l1 < g.length; l1++) {
          if ((n1 + m1 + l1)%2 != 0) continue; // impose constraint
          // Keeps n1 + n2 and m1 + m2 below f.length, the triangular order cutoff.
          for (int n2 = 0; n2 < f.length - n1; n2++) {
            for (int m2 = 0; m2 < f.length - m1; m2++) {
              for (int l2 = 0; l2 < g.length - l1; l2++) {
                if ((n2 + m2 + l2)%2 != 0) continue; // impose constraint
                retval[n1][n2] += ct[n1][m1][l1]*
                  ct[n2][m2][l2]*f[m1][m2]*g[l1][l2];
              }
            }
          }
        }
      }
    }
    return retval;
  }
  
  /**
   * Get the process-required output Ct (convolution) tensor 
   * @return a double 3-D array
   */
  public double[][][] getCt(){
    return ct;
  }

  // --------------------------------------------------------------------------
  // code for generating the L tensor
  // --------------------------------------------------------------------------
  /**
   * Make the L tensor to the Nth order
   * @param a var a
   * @param b var b
   * @param c var c
   * @param nMax order
   * @return a 3-d array for the L tensor
   */
  public static double[][][] getLTensor(double a, double b, double c, int nMax){
    
    double[][][] lt = new double[nMax + 1][nMax + 1][nMax + 1];
    boolean[][][] done = new boolean[nMax + 1][nMax + 1][nMax + 1];

    // Every other entry comes from entries whose index sum is two lower, so this seed fixes the
    // whole tensor. The loops reach those lower cells first.
    lt[0][0][0] = 1.0;
    done[0][0][0] = true;
    for (int i = 0; i < nMax + 1; i++){
      for (int l = 0; l <= i; l++){
        for (int m = 0; m <= i; m++){
          for (int n = 0; n <= i; n++){
            // Odd index sums stay zero.
            if ((l + m + n)%2 != 0) continue;
            if (done[l][m][n]) continue; // already done at a lower level
            double sum = 0.0;
            // Recursing in the largest index keeps the stepped-down indices non-negative for every
            // filled cell.
            if (l >= m && l >= n){
              // recurse in l
              if (l - 2 >= 0){
                // When called from the constructor a is 1, so this term is close to zero there.
                sum += 2*(l - 1)*(a*a - 1.0)*lt[l - 2][m][n];
              }
              if (l - 1 >= 0 && m - 1>= 0){
                sum += 2.0*m*a*b*lt[l - 1][m - 1][n];
              }
              if (l - 1 >= 0 && n - 1>= 0){
                sum += 2.0*n*a*c*lt[l - 1][m ][n - 1];
              }
              lt[l][m][n] = sum;
            } else if (m >= l && m >=n){
              // recurse in m
              if (m - 1 >= 0 && m - 2 >= 0){
                sum += 2.0*(m - 1)*(b*b - 1.0)*lt[l][m - 2][n];
              }
              if (m - 1 >= 0 && l - 1 >= 0){
                sum += 2.0*l*a*b*lt[l - 1][m - 1][n];
              }
              if (m - 1 >= 0 && n - 1 >= 0){
                sum += 2.0*n*b*c*lt[l][m - 1][n - 1];
              }
              lt[l][m][n] = sum;
            } else {
              if (n - 1 >= 0 && n - 2 >= 0){
                sum += 2.0*(n - 1)*(c*c - 1.0)*lt[l][m][n - 2];
              }
              if (n - 1>= 0 && l - 1 >= 0){
                sum += 2.0*l*a*c*lt[l - 1][m][n - 1];
              }
              if (n - 1 >= 0 && m - 1>= 0){
                sum += 2.0*m*b*c*lt[l][m - 1][n - 1];
              }
              lt[l][m][n] = sum;
              done[l][m][n] = true;
            }
          }
        }
      }
    }
    return lt;
  }
 
  /** 
   * get the overall width of the convolution gaussian
   * @return gamma gaussian width
   */
  public double getGamma(){
    return gamma;
  }

 }
