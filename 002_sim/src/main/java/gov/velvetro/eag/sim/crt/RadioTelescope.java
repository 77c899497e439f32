/*
 * Converts directions between equatorial coordinates and a frame local to a telescope at a stored
 * site on the rotating Earth. Both conversions turn degrees into radians. They add a rotation to
 * the site longitude that grows linearly with the time in milliseconds, then rotate a direction
 * vector by the site latitude and that rotated longitude. The resulting three-component vector is
 * handed to the SphericalCoordinate vector constructor, which turns it back into angles.
 */
package gov.velvetro.eag.sim.crt;

import gov.velvetro.eag.wcs.SphericalCoordinate;

public class RadioTelescope
{
    SphericalCoordinate location;
    /**
     * 4.178074622294966e-06 × 86,400,000 ms ≈ 360.986 degrees per day.
     */
    static double earthRotation = 4.178074622294966e-06;    // degrees per millisecond

    public RadioTelescope()
    {
        // Both angles of the default site are zero.
        this.location = new SphericalCoordinate(0., 0.);
        
    }
    public RadioTelescope(SphericalCoordinate location)
    {
        // The caller's object is kept by reference, so later changes to it move the telescope.
        setLocation(location);
        
    }
    
    public void setLocation(SphericalCoordinate location)
    {
        this.location = location;
    }

    public SphericalCoordinate getLocation()
    {
        return(this.location);
    }
    
    public SphericalCoordinate getThetaPhi(SphericalCoordinate raDec, UniversalTime ut)
    {
        double [] kxyz = new double[3];

        double thetap = Math.PI * location.getLatitude() / 180;
        // The rotated longitude is not wrapped to one turn, which is harmless because it is only
        // used inside sin and cos. At ut = 0 it equals the site longitude.
        double phip =   Math.PI * (location.getLongitude() + RadioTelescope.earthRotation * ut.getUtc()) / 180;
        double thetae = Math.PI * raDec.getLatitude() / 180;
        double phie =   Math.PI * raDec.getLongitude() / 180;

        // Angle differences are taken relative to the rotated site longitude. For example, a site
        // at latitude 0 and a source at latitude 0 on that same longitude give (1, 0, 0).
        kxyz[2] = Math.cos(thetap) * Math.sin(thetae) - Math.sin(thetap) * Math.cos(thetae) * Math.cos(phie-phip);
        kxyz[1] = Math.cos(thetae) * Math.sin(phie - phip);
        kxyz[0] = Math.cos(thetap) * Math.cos(thetae) * Math.cos(phie - phip) + Math.sin(thetap) * Math.sin(thetae);
        SphericalCoordinate ThetaPhi =  new SphericalCoordinate(kxyz);
        return ThetaPhi;
    }

    public SphericalCoordinate getRaDec(SphericalCoordinate thetaPhi, UniversalTime ut)
    {
        double [] kxyz = new double[3];

        double thetap = Math.PI * location.getLatitude() / 180;
        double phip =   Math.PI * (location.getLongitude() + RadioTelescope.earthRotation * ut.getUtc()) / 180;
        double thetat = Math.PI * thetaPhi.getLatitude() / 180;
        double phit =   Math.PI * thetaPhi.getLongitude() / 180;

        // Reverses the rotation of getThetaPhi: local angles are rotated back by latitude, then by
        // the rotated longitude. Local angles (0, 0) at a site with both angles zero give (1, 0,
        // 0), matching the forward case.
        kxyz[2] = Math.cos(thetap) * Math.sin(thetat) + Math.sin(thetap) * Math.cos(thetat) * Math.cos(phit);
        kxyz[1] = Math.cos(thetap) * Math.sin(phip) * Math.cos(thetat) * Math.cos(phit)
                    +Math.cos(phip) * Math.cos(thetat) * Math.sin(phit)
                    -Math.sin(thetap) * Math.sin(phip) * Math.sin(thetat);
        kxyz[0] = Math.cos(thetap) * Math.cos(phip) * Math.cos(thetat) * Math.cos(phit)
                    -Math.sin(thetap) * Math.cos(phip) * Math.sin(thetat)
                    -Math.sin(phip) * Math.cos(thetat) * Math.sin(phit);
        
        SphericalCoordinate RaDec =  new SphericalCoordinate(kxyz);
        return RaDec;
    }
}
