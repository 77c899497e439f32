/*
 * Models an element whose field pattern is sinc(kx*dx) times sinc(ky*dy); response rescales that
 * pattern by the wavelength over its sphere-averaged RMS.
 */
package gov.velvetro.eag.sim.crt;

import flanagan.complex.Complex;

import java.util.Hashtable;

public class AntennaResponseDefault extends AntennaResponse {
  double dx;
  double dy;
  final double sqrt4Pi = Math.sqrt(4.0*Math.PI);;
  /**
   * Holds the RMS field per frequency, keyed by the exact double value, because each miss costs a
   * full sphere integral on a 0.01 grid.
   */
  Hashtable<Double,Double> ermsTable = new Hashtable<Double,Double>();
  public AntennaResponseDefault(double dx,double dy) {
    this.dx = dx;
    this.dy = dy;
  }
  public Complex response(KVector k) {
    
    Complex e = getE(k);
    double nu = k.geFrequency();
    Double erms = ermsTable.get(nu);
    if(erms==null) {
      double e2rms = getE2rms(nu,0.01,0.01);
      erms = Math.sqrt(e2rms);
      ermsTable.put(nu,erms);
    }
    double norm = k.getLambda()/erms/sqrt4Pi;
    Complex retval = e.times(norm);
    return retval;
  }
  public Complex getE(KVector k) {
    double kxdx = k.getX()*dx;
    double kydy = k.getY()*dy;
    double realx = sinXByX(kxdx);
    double realy = sinXByX(kydy);
    double realxy = realx*realy;
    Complex retval = new Complex(realxy,0.0);
    return retval;
  }
  private double sinXByX(double x) {
    // Returns the limit 1 near zero so that x=0 does not give 0/0.
    if(Math.abs(x)<1.0e-6) return 1.0;
    return Math.sin(x)/x;
  }
}
