package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.wcs.SphericalCoordinate;

/**
 * blackbody <code>SED</code> generator.  produces black body spectrum with a given temperature
 */
public class BlackBodySEDGenerator implements SEDGenerator {
    private double temperature = 0.0;
    private WavelengthScale scale = null;
    
    /**
     * initializes temperature and scale
     * @param temperature temperature to set temperature
     * @param scale WavelengthScale to set scale
     */
    public BlackBodySEDGenerator(double temperature, WavelengthScale scale) {
        setTemperature(temperature);
        setScale(scale);
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getTemperature() {
        return temperature;
    }
    
    public void setScale(WavelengthScale scale) {
        this.scale = scale;
    }

    public SED next() {
        // One flux value per bin: the blackbody spectral exitance
        // 2*pi*h*c^2/lambda^5/(exp(hc/lambda k T)-1) times the bin width in metres.
        double[] flux = new double[scale.size()];
        int i = 0;
        double lambda = 0;
        double d4 = 0;
        double h=6.6260693e-34;
        double c=2.99792458e+8;
        double k=1.3806505e-23;
        // cycle thru wavelengths
        for (WavelengthBin bin:scale) {
            // wavelength converted from Angstroms to meters for the Planck law
            lambda = 1.0e-10*bin.meanLambda();
            // With temperature 0 the exponent is infinite and every flux is 0. A negative
            // temperature gives negative flux.
            double d2 = Math.exp((h*c)/(lambda*k*temperature))-1;
            double d5 = 1.0e-10*bin.binWidth()*2*Math.PI*h*c*c/(Math.pow(lambda,5)*d2);
            // scale by 1000
            d4 = d5*1000.0;
            flux[i++]=d4;
        }
        return new SED(flux, scale);
    }

    public BlackBodySEDGenerator copy() {
        // The copy gets its own WavelengthScale, so changing the copy's scale does not affect this
        // generator.
        BlackBodySEDGenerator retval = new BlackBodySEDGenerator(temperature, new WavelengthScale(scale));
        return retval;
    }

    /**
     * The output has no randomness, so there is no seed to report.
     */
    public int getISeed() {
        return 0;
    }

    public WavelengthScale getWavelengthScale() {
        return scale;
    }

    /**
     * With false, no spectrum is computed and null is returned.
     */
    public SED next(boolean returnValue) {
        SED retval = null;
        if (returnValue) {
            retval = next();
        }
        return retval;
    }

	/**
	 * The spectrum does not depend on sky position.
	 */
	public SED next(SphericalCoordinate sc) {
		return next();
	}
}
