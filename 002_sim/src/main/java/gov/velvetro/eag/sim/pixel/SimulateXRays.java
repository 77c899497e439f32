/*
 * Simulates a detector image of X-ray events over a constant sky. The constructor parses
 * command-line options into the fields. run then builds an event-only image and a
 * sky-plus-read-noise image with separate factories and sums them. It records the parameters as
 * FITS header keywords and optionally digitizes the result. Finally it writes the image, together
 * with the event factory's detector object tables, to the output repository. makeXRayImage must
 * run before run reads pifXRay.
 */
package gov.velvetro.eag.sim.pixel;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;

import gov.velvetro.eag.sim.random.SimRandomNormal;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.repository.image.FitsDataFormat;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.misc.StringUtil;

import java.util.LinkedList;

import nom.tam.fits.HeaderCardException;

public class SimulateXRays {

    ImageRepository irOut;
    String fnOut;      // write the PixeledImage to this FITS file
    int nRow;        // number of rows in image pixels
    int nCol;        // number of columns in image pixels
    /**
     * Base value for the three random streams that place events and draw their electron counts,
     * used at offsets +1, +2 and +3.
     */
    int eventSeedIndex;
    /**
     * Base value for the noise streams at offsets +1, +2 and +3. Both images use the same offsets,
     * so their noise streams start from the same seeds.
     */
    int noiseSeedIndex;
    /**
     * Passed only to the event factory; the background factory never receives it.
     */
    int nGridBright;
    double meanEventsPerPixel;
    double meanElectronsPerEvent;      
    double sigmaElectronsPerEvent;
    double sigmaReadNoise;           // rms electrons per pixel dark current and read-out electronics noise (dark current)
    double sigmaChargeDiffusion;     // if non-zero, diffusion sigma is pixels 
    double sky;                      // if non-zero, average number of photons per pixel 
    double gain; // electrons/adu for generated file
    /**
     * Applied only to the background image; the event image always uses 0.0.
     */
    double poissonFactor;
    double countsPerPixelThreshold;
    boolean doDigitization;          // digitize images
    Profiles profiles = new Profiles();   // makes a list of profiles that is cached inside of pixedImages
    /**
     * Set by makeXRayImage and read by run to collect the detector object tables.
     */
    PixeledImageFactory pifXRay;
      
    /**
     * Every field is filled from args here, before run can use any of them.
     */
    public SimulateXRays(String[] args) throws JSAPException {
        parse(args);
    }
    
    public void run() throws HeaderCardException {
        PixeledImage xRay = makeXRayImage();
        PixeledImage pi = makeBackgroundImage();
        // The event image's pixels are added into the background image, which becomes the output.
        pi.add(xRay);
        // Short keyword names fit the eight-character FITS keyword limit; the card comment carries
        // the full parameter name.
        pi.header.addValue("gain", gain, "electrons/adu");
        pi.header.addValue("mepp", meanEventsPerPixel, "meanEventsPerPixel");
        pi.header.addValue("mepe", meanElectronsPerEvent, "meanElectronsPerEvent");
        pi.header.addValue("sepe", sigmaElectronsPerEvent, "sigmaElectronsPerEvent");
        pi.header.addValue("srn", sigmaReadNoise, "sigmaReadNoise (electrons)");           
        pi.header.addValue("scd", sigmaChargeDiffusion, "sigmaChargeDiffusion (pixel)");     
        pi.header.addValue("sky", sky, "sky (electrons)");                  
        pi.header.addValue("esi", eventSeedIndex, "eventSeedIndex");
        pi.header.addValue("nsi", noiseSeedIndex, "noiseSeedIndex");
        pi.header.addValue("ngb", nGridBright, "nGridBright srt(number of samples/pixel)");
        pi.header.addValue("pf", poissonFactor, "0.0 (none) to 1.0 (complete) poisson noise");
        pi.header.addValue("cppt", countsPerPixelThreshold, "fill pixels with counts/pixel > cppt ");

        // The list holds a reference to pi, so digitizing pi below also changes the image that is
        // written.
        LinkedList<Object> results = new LinkedList<Object>();
        results.add(pi);
        results.addAll(pifXRay.getDetectorObjectTables());
        
        FitsDataFormat outputFormat;
        // Digitized pixels are written as unsigned 16-bit integers; otherwise they stay doubles.
        if (doDigitization) {
            PixelValueTransformation digitize = new PixelValueTransformationDigitize(16, "digitize");
            pi.transform(digitize);
            outputFormat = FitsDataFormat.USHORT;
        } else {
            outputFormat = FitsDataFormat.DOUBLE;
        }
        
        irOut.put(fnOut, results, outputFormat, true);
    }   
    
    private PixeledImage makeXRayImage() { 
        SimRandomPoisson simRandomPoisson = new SimRandomPoisson(noiseSeedIndex + 1);
        SimRandomUniform simRandomUniform = new SimRandomUniform(noiseSeedIndex + 2);
        SimRandomNormal simRandomNormal = new SimRandomNormal(noiseSeedIndex + 3);

        PixelDetector pd = new PixelDetector(nRow, nCol);

        // Electron counts are divided by gain to give ADU, so gain must be non-zero.
        PixelValueTransformation inverseGain = new PixelValueTransformationMultiplyConstant(1.0/gain, "gain");
        pd.putElectronics(inverseGain);

        PSFFactory psfFactory = null;
        LinkedList<DetectorObject> detectorObjects = new LinkedList<DetectorObject>();
        SimRandomPoisson srp = new SimRandomPoisson(eventSeedIndex+1);
        // The event count is Poisson with mean meanEventsPerPixel × nRow × nCol; for example, 0.01
        // × 100 × 100 gives a mean of 100 events.
        int nEvents = srp.next(meanEventsPerPixel * nRow * nCol);
        SimRandomUniform sru = new SimRandomUniform(eventSeedIndex+2);
        SimRandomNormal srn = new SimRandomNormal(eventSeedIndex+3, meanElectronsPerEvent,  sigmaElectronsPerEvent, "", false);
        for (int i=0; i<nEvents; ++i) {
            // Truncating and then adding 0.5 centres each event on a pixel, so a draw of 37.82
            // becomes 37.5.
            double row = (int) sru.next(0.0,nRow) + 0.5;
            double col = (int) sru.next(0.0,nCol) + 0.5;
            // Electrons per event are drawn from the normal stream set up with
            // meanElectronsPerEvent and sigmaElectronsPerEvent.
            double nPhoton = srn.next();
            // Each event becomes a gaussian profile of width sigmaChargeDiffusion, sharing the
            // profiles cache.
            DetectorObjectProfile dop = new DetectorObjectProfile(row, col, nPhoton, "gauss", sigmaChargeDiffusion, 0.0, 0.0, profiles);
            detectorObjects.add(dop);
        }        
  
        double cosmicRayDensity = 0;

        // Zero sky, no PSF factory and no cosmic rays leave only the event profiles in this image.
        BackgroundLight backgroundLight = new BackgroundLightConstant(0.0);
        
        pifXRay = new PixeledImageFactory(pd, backgroundLight, psfFactory, detectorObjects, cosmicRayDensity, simRandomPoisson, simRandomUniform, simRandomNormal);
        pifXRay.setNGridBright(nGridBright);

        // No Poisson noise is added to the event image.
        pifXRay.setPoissonFactor(0.0);
        pifXRay.setCountsPerPixelThreshold(countsPerPixelThreshold);

        PixeledImage pi = pifXRay.planAndProduce();
        return pi;  
    }
    
    /**
     * Builds the sky-plus-noise image from constant sky light, Gaussian read noise and the gain
     * conversion, with no detector objects.
     */
    private PixeledImage makeBackgroundImage() { 
        SimRandomPoisson simRandomPoisson = new SimRandomPoisson(noiseSeedIndex + 1);
        SimRandomUniform simRandomUniform = new SimRandomUniform(noiseSeedIndex + 2);
        SimRandomNormal simRandomNormal = new SimRandomNormal(noiseSeedIndex + 3);

        PixelDetector pd = new PixelDetector(nRow, nCol);

        // Read noise is registered before the gain division, so sigmaReadNoise is given in
        // electrons.
        PixelValueTransformation readNoise = new PixelValueTransformationConstantGaussianNoise(sigmaReadNoise, "read noise", simRandomNormal);
        pd.putElectronics(readNoise);

        PixelValueTransformation inverseGain = new PixelValueTransformationMultiplyConstant(1.0/gain, "gain");
        pd.putElectronics(inverseGain);

        BackgroundLight backgroundLight = new BackgroundLightConstant(sky);

        PSFFactory psfFactory = null;
        LinkedList<DetectorObject> detectorObjects = new LinkedList<DetectorObject>();
        

        double cosmicRayDensity = 0;

        PixeledImageFactory pif = new PixeledImageFactory(pd, backgroundLight, psfFactory, detectorObjects, cosmicRayDensity, simRandomPoisson, simRandomUniform, simRandomNormal);
        pif.setPoissonFactor(poissonFactor);
        pif.setCountsPerPixelThreshold(countsPerPixelThreshold);

        PixeledImage pi = pif.planAndProduce();
        return pi;  
    }
    /**
     * Registers every option with its parser, then copies each parsed value into the field of the
     * same name; irOut is wrapped in an ImageRepository here.
     */
    private void parse(String[] args) throws JSAPException {
        
        JSAP jsap = new JSAP();
        StringUtil.register(jsap, "irOut", JSAP.STRING_PARSER);
        StringUtil.register(jsap, "fnOut", JSAP.STRING_PARSER);
        StringUtil.register(jsap, "nRow", JSAP.INTEGER_PARSER);
        StringUtil.register(jsap, "nCol", JSAP.INTEGER_PARSER);
        StringUtil.register(jsap, "gain", JSAP.DOUBLE_PARSER);
        StringUtil.register(jsap, "meanEventsPerPixel", JSAP.DOUBLE_PARSER);
        StringUtil.register(jsap, "meanElectronsPerEvent", JSAP.DOUBLE_PARSER);
        StringUtil.register(jsap, "sigmaElectronsPerEvent", JSAP.DOUBLE_PARSER);
        StringUtil.register(jsap, "sigmaReadNoise", JSAP.DOUBLE_PARSER);
        StringUtil.register(jsap, "sigmaChargeDiffusion", JSAP.DOUBLE_PARSER);
        StringUtil.register(jsap, "sky", JSAP.DOUBLE_PARSER);
        StringUtil.register(jsap, "eventSeedIndex", JSAP.INTEGER_PARSER);
        StringUtil.register(jsap,"noiseSeedIndex", JSAP.INTEGER_PARSER);
        StringUtil.register(jsap, "nGridBright", JSAP.INTEGER_PARSER);
        StringUtil.register(jsap, "poissonFactor", JSAP.DOUBLE_PARSER);
        StringUtil.register(jsap, "countsPerPixelThreshold", JSAP.DOUBLE_PARSER);
 
        JSAPResult result = jsap.parse(args);
        irOut = new ImageRepository(result.getString("irOut"));
        fnOut = result.getString("fnOut");
        nRow = result.getInt("nRow");
        nCol = result.getInt("nCol");
        gain = result.getDouble("gain");
        meanEventsPerPixel = result.getDouble("meanEventsPerPixel");
        meanElectronsPerEvent = result.getDouble("meanElectronsPerEvent");
        sigmaElectronsPerEvent = result.getDouble("sigmaElectronsPerEvent");        
        sigmaReadNoise = result.getDouble("sigmaReadNoise");           
        sigmaChargeDiffusion = result.getDouble("sigmaChargeDiffusion");     
        sky = result.getDouble("sky");                   
        eventSeedIndex = result.getInt("eventSeedIndex");
        noiseSeedIndex = result.getInt("noiseSeedIndex");
        nGridBright = result.getInt("nGridBright");
        poissonFactor = result.getDouble("poissonFactor");
        countsPerPixelThreshold = result.getDouble("countsPerPixelThreshold");
    }
    
    /**
     * Entry point: parses the arguments, then produces and writes the image.
     */
    public static void main(String[] args) throws JSAPException,
            HeaderCardException {
        SimulateXRays sxr = new SimulateXRays(args);
        sxr.run();
    }
}
