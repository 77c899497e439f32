/*
 * Models the sky as zero everywhere except one cell of a grid binned in phi, sine of latitude and
 * frequency, where it returns a fixed temperature. The constructor stores the chosen bin indices
 * and prints their bin values. getT bins each input and compares phi, then latitude, then
 * frequency, and stops at the first mismatch.
 */
package gov.velvetro.eag.sim.crt;

import gov.velvetro.eag.wcs.SphericalCoordinate;

public class SkyTemperaturePointSource implements SkyTemperature
{
    Bins frequencyBins;
    Bins sinThetaBins;
    Bins phiBins;
    
    int nu;
    int iota;
    int mu;
    double tPointSource;
    
    /**
     * The parameter order is nu, mu, iota. Here mu indexes sinThetaBins and iota indexes phiBins,
     * as the printout shows.
     */
    public SkyTemperaturePointSource(Bins frequencyBins, Bins sinThetaBins, Bins phiBins, int nu, int mu, int iota, double tPointSource)
    {
        this.frequencyBins = frequencyBins;
        this.sinThetaBins =  sinThetaBins;
        this.phiBins =       phiBins;
        this.nu = nu;
        this.mu = mu;
        this.iota = iota;
        this.tPointSource = tPointSource;
        
        System.out.println(" SkyTemperaturePointSource at nu="+nu+" iota="+iota+" mu="+mu);
        System.out.println(" SkyTemperaturePointSource:  frequency="+frequencyBins.value(nu));
        System.out.println(" SkyTemperaturePointSource:      theta="+Math.toDegrees(Math.asin(sinThetaBins.value(mu))));
        System.out.println(" SkyTemperaturePointSource:        phi="+phiBins.value(iota)+" radians");
    }


    @Override
    public double getT(SphericalCoordinate sc, double frequency)
    {
        double retval = 0;
        // Longitude is converted from degrees to radians, into the turn that phiBins starts at.
        double phi = Math.toRadians(sc.getLongitude());
        // Removes whole turns so phi lands in [min, min + 2π). For example, with min = 0 and
        // longitude -90°, phi = -π/2 and floor gives -1, so phi becomes 3π/2.
        phi -= 2 * Math.PI * Math.floor((phi - phiBins.getMin()) / (2 * Math.PI));
        int iotaIn = phiBins.getIBin(phi);
        if(iotaIn == iota)
        {
            // Latitude is passed through sine because these bins are in sin θ.
            int muIn = sinThetaBins.getIBin(Math.sin(Math.toRadians(sc.getLatitude())));
            if(muIn == mu)
            {
                int nuIn = frequencyBins.getIBin(frequency);
                if(nuIn == nu)
                    retval = tPointSource;
            }
        }
        return retval;
    }
}
