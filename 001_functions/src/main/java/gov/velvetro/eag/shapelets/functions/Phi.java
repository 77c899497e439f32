package gov.velvetro.eag.shapelets.functions;

/**
 * Phi functions are a sequence of orthonormal functions (Mexican hats). The are defined
 * as: <br>
 * <br>
 * <img src="doc-files/Phi.gif">
 * 
 *
 */
public class Phi extends gov.velvetro.eag.shapelets.functions.Hermite {

   private static double[] coeff;

   // Limit the high power of the (PHI)             
   static int nMaxPhi = nMaxHermite-1;

   static {
      double sqrtPI = Math.sqrt(Math.PI);
      coeff = new double[nMaxPhi];

      // Normalization sqrt(2^n √π n!): n=0 gives about 1.331, and n=1 gives about 1.883.
      for (int n=0;n<nMaxPhi;n++) coeff[n] = Math.sqrt(Math.pow(2,n)*sqrtPI*Factorial.factorial[n]);
   }

   /**
    * Evaluate a Phi function of order n at a given x point.
    *
    * @param n order of the phi 
    * @param x value for the phi to be evaluated.
    * @return The phi function value.
    */
   public static double evaluatePhi(int n,double x) {

      double he   = H[n].evaluate(x);
      double exp  = Math.exp(-x*x/2.0);
      double retval = he*exp/coeff[n];

      return retval;
   }

   /**
    * Return the maximum degree of the  Phi functions.
    * @return The maximum degree of the Phi functions.
    */
   public static int getNMax() {
      return nMaxPhi;
   }

   /**
    * Return the array of Phi functions coefficients. This array contains the
    * normalization factors of the functions.
    *
    * @return The phi's coefficients
    */
   public static double[] getCoeff() {
      // This is the shared static array, so writing to it changes every later evaluatePhi call.
      return coeff;
   }
}
