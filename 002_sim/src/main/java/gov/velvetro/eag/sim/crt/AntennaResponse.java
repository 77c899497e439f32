/*
 * Declares an antenna's complex response to a wave vector and derives from getE the mean square
 * field averaged over the sphere.
 */
package gov.velvetro.eag.sim.crt;

import flanagan.complex.Complex;

import gov.velvetro.eag.util.astronomy.Integrate;
import gov.velvetro.eag.util.astronomy.Simple2dFunction;

public abstract class AntennaResponse {
  public abstract Complex response(KVector k);
  public abstract Complex getE(KVector k);
  public double getE2rms(double nu,double dSinTheta,double dPhi) {
    double sinThetaMin = -1.0;
    double sinThetaMax = 1.0;
    double phiMin = -0.5*Math.PI;
    double phiMax = 0.5*Math.PI;
    Simple2dFunction antennaResponse = new Simple2dFunction() {
      public double f(double theta,double phi) {
        KVector k = new KVector(theta,phi,nu);
        Complex response = getE(k);
        double retval = response.squareAbs();
        return retval;
      }
    };
    // Integrates |E|^2 over sinTheta in [-1,1] and phi in [-pi/2, pi/2] with the given step sizes;
    // dividing by 4pi turns the integral into a sphere average.
    double retval = Integrate.integrateSphere(antennaResponse,sinThetaMin,sinThetaMax,phiMin,phiMax,dSinTheta,dPhi);
    retval /= 4.0*Math.PI;
    return retval;
  }    
}
