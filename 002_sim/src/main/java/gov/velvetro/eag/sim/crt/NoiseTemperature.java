/*
 * Supplies a temperature as a function of one value, omega.
 */
package gov.velvetro.eag.sim.crt;

public interface NoiseTemperature
{

    public double getT(double omega);
}
