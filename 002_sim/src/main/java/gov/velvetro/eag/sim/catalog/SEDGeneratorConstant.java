/*
 * Hands out clones of one fixed SED, so callers may change what they receive without altering the
 * stored one; with no random stream, the seed is 0 and nothing advances between calls.
 */
package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.wcs.SphericalCoordinate;

/**
 * An {@link SEDGenerator} for a constant SED.
 */
public class SEDGeneratorConstant implements SEDGenerator {

    private final SED sed;
    
    public SEDGeneratorConstant(WavelengthScale ws, String content) {
        this(new SED(ws, content));
    }

    public SEDGeneratorConstant(SED sed) {
        this.sed = sed;
    }

    public SED next() {
        return sed.clone();
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.catalog.SEDGenerator#next(boolean)
     */
    public SED next(boolean returnValue) {
        SED retval = null;
        // A false flag yields null, and because there is no stream to keep in step, skipping
        // changes nothing.
        if (returnValue)  retval = next();
        return retval;
    }

    /**
     * @see gov.velvetro.eag.sim.catalog.SEDGenerator#copy()
     */
    public SEDGenerator copy() {
        // The copy holds its own clone of the SED instead of sharing the stored one.
        SEDGeneratorConstant retval = new SEDGeneratorConstant(next());
        return retval;
    }

    /**
     * @see gov.velvetro.eag.sim.catalog.SEDGenerator#getWavelengthScale()
     */
    public WavelengthScale getWavelengthScale() {
        return sed.getLambda();
    }

    public int getISeed() {
        return 0;
    }

    public SED next(SphericalCoordinate sc) {
        return next(true);
    }

}
