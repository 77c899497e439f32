package gov.velvetro.eag.shapelets.functions;

// lookup table for Hermite stored in an array
//========================================================================
/**
 * Generator class for creating and storing a table of Hermite 
 * polnominals. This is part of package Functions
 *
 *======================================================================== 
 */

public class Hermite{
  
  // variables
  protected static Polynomial[] H = null;
  protected static int 
    nMaxHermite = 25;

  public Hermite(){}
  
  // make the known orders
  static {
    // allocate arrays
    H = new Polynomial[nMaxHermite];
    // base values
    H[0] = new Polynomial(1.0, 0);
    // H[1] also serves as the 2x factor in the recurrence, so it must exist before the loop. For
    // example, H_2 = 4x^2 - 2.
    H[1] = new Polynomial(2.0, 1);
    Polynomial temp1, temp2, temp3;
    // The table holds orders 0 to 24.
    for (int n = 2; n < nMaxHermite; n++){
     // recurrence H_n = 2x H_(n-1) - 2(n-1) H_(n-2)
     temp1 = H[1].times(H[n - 1]);
     temp2 = new Polynomial(2*(n - 1), 0);
     temp3 = temp2.times(H[n - 2]);
     H[n] = temp1.minus(temp3);
    }
  }
  // public methods
  
  /**
   * Evaluates the Nth order Hermite polynomial at x
   */
  public static double evaluate(int n, double x) throws Exception {
    // first, get the polynominal we want from the big table
    try{
      // n outside 0 to 24 throws ArrayIndexOutOfBoundsException, which is rethrown unchanged.
      double value = H[n].evaluate(x);
      return value;
    } catch (Exception e){ 
      throw e;
    }
  }
  
  /**
   * return the Nmax internal value
   */
  public static int getNMax(){
    return nMaxHermite;
  }
  
  /**
   * return the array of Hermite, careful
   */
  public static Polynomial[] getH(){
    // Returns the shared array; replacing an element changes every later evaluate.
    return H;
  }

} // end class
