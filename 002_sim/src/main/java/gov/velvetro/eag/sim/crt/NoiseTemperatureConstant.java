/*
 * Returns the temperature fixed at construction; the omega argument is ignored.
 */
package gov.velvetro.eag.sim.crt;

public class NoiseTemperatureConstant implements NoiseTemperature
{
    private double constant;
    
    public NoiseTemperatureConstant(double constant)
    {
        this.constant = constant;
    }
    
    @Override
    public double getT(double omega)
    {
        return constant;
    }
}
