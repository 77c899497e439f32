package gov.velvetro.eag.sim.crt;

import gov.velvetro.eag.wcs.SphericalCoordinate;

public interface SkyTemperature
{

    /**
     * Implementations treat omega as a frequency. GlobalSkyModel requires it to be positive.
     */
    public double getT(SphericalCoordinate eq, double omega);
}
