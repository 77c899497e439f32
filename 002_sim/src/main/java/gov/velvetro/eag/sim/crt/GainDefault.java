/*
 * Unity gain at every frequency, returning a new Complex on each call.
 */
package gov.velvetro.eag.sim.crt;

import flanagan.complex.Complex;

public class GainDefault implements Gain {
  public Complex gain(double nu) {
    Complex retval = new Complex(1.0,0.0);
    return retval;
  }
}
