/*
 * Holds physical constants and parsec-based lengths in mixed units.
 */
package gov.velvetro.eag.util.misc;

public class Constants {
    public static final double h = 6.6260693e-27;
    
    /**
     * Speed of light in Ångström per second: 2.99792458e8 m/s times 1e10.
     */
    public static final double c = 2.99792458E18;
    
    public static final double METERS_PER_PARSEC = 3.0856775807E16;
    
    // ten parsecs in cm
    public static final double tenPc = 3.0856775807E19;
    
    // square of tenPc
    public static final double tenPcCm2 = 1.1964951822497888E40;
    
    public static final double kb = 1.3806504e-23;
}
