package gov.velvetro.eag.shapelets.functions;

// lookup table for factorial stored in an array
//========================================================================
/**
 * Class for containing factorial info
 *
 *======================================================================== 
 */

public class Factorial{
  // variables
  protected static double
    factorial[] = null; 
  /**
   * Reading Hermite.nMaxHermite initializes Hermite first. The table then covers 0! to 34!, and
   * larger indices throw.
   */
  private static int  
    nMaxFactorial = Hermite.nMaxHermite + 10;

  public Factorial(){}
  
  // make the known orders
  static {
    // allocate arrays
    factorial = new double[nMaxFactorial];
    // base values
    factorial[0] = 1.0;
    for (int i = 1; i < nMaxFactorial; i++){
      factorial[i] = (double)i*factorial[i - 1];
    }
  }
  /**
   * return the Nmax internal value
   */
  public static int getNMax(){
    return nMaxFactorial;
  }
  
  /**
   * return the array of factorial, careful
   */
  public static double[] getFactorial(){
    // Returns the shared array itself, so writes to it change every later lookup.
    return factorial;
  }

} // end class
