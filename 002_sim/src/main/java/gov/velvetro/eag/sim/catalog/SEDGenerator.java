package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.wcs.SphericalCoordinate;

/**
 * Generates {@link SED}.
 */
public interface SEDGenerator {

    public SED next();
        
    /**
     * @param isContainedThisCpu If false, the generator may advance without returning an SED
     * @return the next SED, or null
     */
    public SED next(boolean isContainedThisCpu);
    
    /** Make a copy.
     */
    public SEDGenerator copy();
    
    /**
     * The seed index of the underlying random stream.
     */
    public int getISeed();
    
    public WavelengthScale getWavelengthScale();

    public SED next(SphericalCoordinate sc);

}
