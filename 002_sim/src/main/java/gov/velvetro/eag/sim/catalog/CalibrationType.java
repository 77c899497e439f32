package gov.velvetro.eag.sim.catalog;

/**
 * calibration types
 */
public enum CalibrationType {
    /**
     * Codes 0 to 5 in get follow this declaration order. Reference names other than "unity" refer
     * to files in data/standards.
     */
    D4000("unity", 0.0),
    STANDARD("vega", 0.03),
    AB("unity", -48.6), 
    THUAN("bd17", 9.5), 
    WFPC2("unity", -21.1), 
    FOCA("unity", -21.175);

    /**
     * flux definition.  If unity, it is unity over the bin, else a file in
     * data/standards
     */
    private final String standardFlux;
    
    /**
     * zeropoint of calibration type
     */
    private final double zeropoint;
    
    /**
     * Held on the shared enum constant, so each setDenominator call replaces the value left by the
     * previous filter of that type; SED.getMagnitude sets it for its filter before use.
     */
    private double denominator = 0.0f;

    /**
     * standard flux associated with vega
     */
    static private SED standardFluxVega = null;
    
    /**
     * standard flux associated with Bd17
     */
    static private SED standardFluxBd17 = null;
    
    /**
     * construct standard flux and zeropoint
     * @param standardFlux flux definition.  If unity, it is unity over the bin, else a file in
     * data/standards
     * @param zeropoint 
     */
    CalibrationType(String standardFlux, double zeropoint) {
        this.standardFlux = standardFlux;
        this.zeropoint = zeropoint;
    }
    
    /**
     * flux definition.  If unity, it is unity over the bin, else a file in
     * data/standards
     */
    public String getStandardFlux() {
        return standardFlux;
    }

    /**
     * zeropoint of calibration type
     */
    public double getZeropoint() {
        return zeropoint;
    }

    /**
     * @param filter filter for which the denominator is computed as the sum over bins
     * of standard flux times filter transmission
     */
    public void setDenominator(AstronomicalFilter filter){
    	WavelengthScale ws = filter.getLambda();
        SED standardFluxSed;
            if (standardFlux == "unity") {
                double[] one = new double[ws.size()];
                int i = 0;
                for (WavelengthBin wb : ws) {
                    // unity per Angstrom integrated over the bin, as SED bins hold; AB is unity
                    // per Hz, which is c/lambda^2 per Angstrom
                    one[i++] = (this == AB) ? 2.99792458e18*(1/wb.getLambdaMin() - 1/wb.getLambdaMax()) : wb.binWidth();
                }
                standardFluxSed = new SED(one, ws);
            }
            else if (standardFlux == "vega") {
                // The Vega SED is cached across calls and rebuilt only when a filter arrives on a
                // different scale.
                if (standardFluxVega == null || ! standardFluxVega.getLambda().equals(ws)) {
                	standardFluxVega = new SED(ws, "alpha_lyr_stis_002");
                }
                standardFluxSed = standardFluxVega;
            }
            else if (standardFlux != "bd17" && standardFluxBd17.getLambda().equals(ws)) {
            	standardFluxSed = new SED(ws, standardFlux);
            }
            else {
                if (standardFluxBd17 == null || ! standardFluxBd17.getLambda().equals(ws)) {
                	standardFluxBd17 = new SED(ws, "bd17d4708_stis_001");
                }
                standardFluxSed = standardFluxBd17;
            }

        // The standard flux must be on the filter's scale, so its iterator steps bin for bin with
        // the filter's.
        ValuedBinIterator standardFluxIterator = standardFluxSed.iterator();
            
        denominator = 0.0;
		ValuedBin standardFluxBin = null;
        for (ValuedBin filterBin:filter) {
        	standardFluxBin = standardFluxIterator.next();
            // Denominator = sum over bins of reference flux times mean transmission. With "unity",
            // it is the sum of bin width (or, for AB, its frequency width) times transmission.
            denominator += standardFluxBin.getValue()*filterBin.getValue();
        }
    }

    /**
     * @return denominator
      */
    public double getDenominator() {
        return denominator;
    }
    
    /**
     * Get the CalibrationType associated with pegaseType
     * @param pegaseType integer code of CalibrationType
     * @return CalibrationType associated with pegaseType
     */
    public static CalibrationType get(int pegaseType) throws UnsupportedOperationException {
        // Any code outside 0 to 5 throws UnsupportedOperationException.
        switch(pegaseType) {
        case 0:
            return D4000;
        case 1:
        	return STANDARD;
        case 2:
        	return AB;
        case 3:
        	return THUAN;
        case 4:
        	return WFPC2;
        case 5:
        	return FOCA;
        default:
            throw new UnsupportedOperationException("unsupported pegaseType="+pegaseType);
        }
    }
}
