/*
 * Supplies an element's complex gain at frequency nu.
 */
package gov.velvetro.eag.sim.crt;

import flanagan.complex.Complex;

public interface Gain {
  public Complex gain(double nu);
}
