/*
 * Returns the same temperature t0 for every direction and frequency; both getT arguments are
 * ignored.
 */
package gov.velvetro.eag.sim.crt;

import gov.velvetro.eag.wcs.SphericalCoordinate;

public class SkyTemperatureConstant implements SkyTemperature
{
    private double t0;
    
    public SkyTemperatureConstant(double t0)
    {
        this.t0 = t0;
    }
    
    @Override
    public double getT(SphericalCoordinate eq, double nu)
    {
        double t = t0;
        return t;
    }
}
