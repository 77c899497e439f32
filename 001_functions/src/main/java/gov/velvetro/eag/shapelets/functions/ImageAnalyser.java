package gov.velvetro.eag.shapelets.functions;

/**
 * This class provides measurements of an image, given its shapelet coefficents:
 * flux and centroid.
 */
public class ImageAnalyser {
  
  private static double  sqrtPI = Math.sqrt(Math.PI);
  
  private double
    Flux,
    Yc,
    Xc;
  /**
      * Image analysis class - creation does the work.
      */
  public ImageAnalyser(double beta,
                                  double[][] fnm) {
    Flux = 0;
    Yc   = 0;
    Xc   = 0;
    // Never reads past the table or past the orders BasisFunction supports.
    final int nMax = Math.min(fnm.length - 1, BasisFunction.nMaxBasis); 
    // Only even orders in both axes contribute, since odd Hermite functions integrate to zero. The
    // power of two is 2 for n1 = n2 = 0 and 1 for n1 = 2, n2 = 0.
    for (int n1 = 0; n1 <= nMax; n1 += 2) {
      for (int n2 = 0; n2 <= nMax; n2 += 2) {
        // flux
        Flux += Math.pow(2, (2 - n1 - n2) / 2.0) *
          Math.sqrt(BasisFunction.binom[n1][n1 / 2]) *
          Math.sqrt(BasisFunction.binom[n2][n2 / 2]) *
          fnm[n1][n2];
      }
    }
    Flux *= sqrtPI*beta;
    /*
     * Yc comps - centroid fields
     */
    for (int n1 = 1; n1 < nMax; n1 += 2) {
      for (int n2 = 0; n2 < nMax; n2 += 2) {
        // Yc
        Yc += Math.sqrt(n1 + 1.0) * Math.pow(2, (2.0 - n1 - n2) / 2.0) *
          Math.sqrt(BasisFunction.binom[n1 + 1][ (n1 + 1) / 2]) *
          Math.sqrt(BasisFunction.binom[n2][n2 / 2]) *
          fnm[n1][n2];
      }
    }
    // Divides by the flux, so a zero flux yields infinite or NaN centroids.
    Yc = Yc *sqrtPI * beta*beta/ Flux;
    // Xc
    for (int n2 = 1; n2 < nMax; n2 += 2) {
      for (int n1 = 0; n1 <= nMax; n1 += 2) {
        Xc += Math.sqrt(n2 + 1.0) *
          Math.pow(2, (2 - n1 - n2) / 2.0) *
          Math.sqrt(BasisFunction.binom[n2 + 1][ (n2 + 1) / 2]) *
          Math.sqrt(BasisFunction.binom[n1][n1 / 2]) *
          fnm[n1][n2];
      }
    }
    Xc = Xc *sqrtPI*beta*beta/ Flux;
    return;
  }
  
  /** 
   * Flux
   * @return Flux
   */
  public double getFlux(){
    return Flux;
  }
  
  /** 
   * Yc field
   * @return Yc field
   */
  public double getYc(){
    return Yc;
  }
  
  /** 
   * Xc field
   * @return Xc field
   */
  public double getXc(){
    return Xc;
  }

  
 }
