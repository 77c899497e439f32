/*
 * Holds a wave vector whose length is the wave number for the given frequency, with direction set
 * by two angles in radians. The cartesian components are fixed at construction, and the frequency
 * is kept so the wavelength can be derived later.
 */
package gov.velvetro.eag.sim.crt;

public class KVector
{
    private double frequency;

    private double x;
    private double y;
    private double z;
    
    public KVector(double theta, double phi, double frequency)
    {
        this.frequency = frequency;
        // Wave number 2*pi*f/c, with c in m/s
        double norm = 2. * Math.PI * frequency / 2.99792458E08;
        
        // Since sin²θ + cos²θ(sin²φ + cos²φ) = 1, the squared components always sum to norm². For
        // example, θ = 0 and φ = 0 give (0, 0, norm).
        x = norm * Math.sin(theta);
        y = norm * Math.cos(theta) * Math.sin(phi);
        z = norm * Math.cos(theta) * Math.cos(phi);
    }
    
    public double geFrequency()
    {
        return(frequency);        
    }
    
    public double getLambda()
    {
        // Wavelength in metres; a frequency of zero yields Infinity under double division.
        double retval = 2.99792458E08 / frequency;
        return(retval);
    }

    public double getX()
    {
        return(x);
    }

    public double getY()
    {
        return(y);
    }

    public double getZ()
    {
        return(z);
    }
}
