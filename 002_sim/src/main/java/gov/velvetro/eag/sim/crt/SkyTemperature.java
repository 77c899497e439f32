package gov.velvetro.eag.sim.crt;

import gov.velvetro.eag.wcs.SphericalCoordinate;

public interface SkyTemperature
{

    /**
     * nu is a frequency. GlobalSkyModel requires it to be positive.
     */
    public double getT(SphericalCoordinate eq, double nu);
}
