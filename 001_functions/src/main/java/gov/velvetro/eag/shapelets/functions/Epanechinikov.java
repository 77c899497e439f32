package gov.velvetro.eag.shapelets.functions;

import java.util.Random;

//========================================================================
/**
 * This class creates an Epanechinikov distributed random number generator
 *
 *======================================================================== 
 */

public class Epanechinikov {
  
  // ======= variables
  public Random
    r = new Random(); 
  
  // ======= c'tors ======= 
  public Epanechinikov(long seed){
    setSeed(seed);
  }
  
  public Epanechinikov(){
    // Default seed 0 makes every instance built this way produce the same sequence.
    this(0);
  }
  
  // ======= guts ======= 
  /**
   * get the next number, built from three uniform samples in [-lambda, lambda]
   */
  public double next(double lambda){
    double
      x1 = lambda*(2.0*r.nextDouble() - 1.0),
      x2 = lambda*(2.0*r.nextDouble() - 1.0),
      x3 = lambda*(2.0*r.nextDouble() - 1.0);
      
    // Returns x1 unless its magnitude is at least that of both others, in which case it returns
    // x2. The result always lies within lambda of zero.
    if (Math.abs(x1) < Math.abs(x2) || Math.abs(x1) < Math.abs(x3)) return x1;
    return x2;
  }
  
  /**
   * get the next vector of numbers
   */
  public double[] nextVector(double[] lambda){
    double[] delta = new double[lambda.length];
    for (int i = 0; i < lambda.length; i++){
      delta[i] = next(lambda[i]);
    }
    return delta;
  }
  
  /**
   * Set the PRNG seed
   */
  public void setSeed(long seed){
    r.setSeed(seed);
  }

 }
