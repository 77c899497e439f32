/*
 * Temperature independent of direction, scaling with frequency as a power law around nu0.
 */
package gov.velvetro.eag.sim.crt;

import gov.velvetro.eag.wcs.SphericalCoordinate;

public class SkyTemperaturePowerLaw implements SkyTemperature
{
    private double t0;
    private double nu0;
    private double alpha;
    
    public SkyTemperaturePowerLaw(double t0, double nu0, double alpha)
    {
        this.t0 = t0;
        this.nu0 = nu0;
        this.alpha = alpha;
    }
    
    @Override
    public double getT(SphericalCoordinate sc, double nu)
    {
        // For t0 = 100, nu0 = 50, alpha = -2.5 and nu = 100, this gives 100 × 2^-2.5 ≈ 17.7. When
        // nu equals nu0 it returns t0.
        double retval = t0 * Math.pow(nu/nu0,  alpha);
        
        return retval;
    }
}
