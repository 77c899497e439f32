/*
 * Simulates an image of a single surface-brightness object and writes it as FITS. Parameters come
 * from the properties file <base>.par, where any missing key falls back to a built-in default.
 * These parameters set up a detector, a constant background, a null PSF and three seeded random
 * generators. PixeledImageFactory combines them, and its produced image is stored as <base>.fit.
 */
package gov.velvetro.eag.sim.run;

import gov.velvetro.eag.sim.pixel.BackgroundLight;
import gov.velvetro.eag.sim.pixel.BackgroundLightConstant;
import gov.velvetro.eag.sim.pixel.DetectorObject;
import gov.velvetro.eag.sim.pixel.DetectorObjectSurfaceBrightness;
import gov.velvetro.eag.sim.pixel.PSFFactory;
import gov.velvetro.eag.sim.pixel.PSFFactoryNull;
import gov.velvetro.eag.sim.pixel.PixelDetector;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.PixeledImageFactory;
import gov.velvetro.eag.sim.random.SimRandomNormal;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.repository.image.ImageRepository;

import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.Properties;

public class OneObject {

    public OneObject(String baseFileName) throws Exception {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(baseFileName+".par");
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        // The loaded properties act as defaults under up, so getProperty returns the file's value
        // when present and otherwise the literal default given.
        Properties up = new Properties(properties);
        int nrow = Integer.parseInt(up.getProperty("nrow","200"));
        int ncol = Integer.parseInt(up.getProperty("ncol","200"));
        // Tokens are row, col, nPhoton and scale, and every token after those is collected into
        // ev; the default yields ev = {1.0, 0.3, 0.2}. Fewer than four tokens throws
        // ArrayIndexOutOfBoundsException, and consecutive spaces create empty tokens that fail to
        // parse.
        String object = up.getProperty("object","100 100 1000 5 1.0 0.3 0.2");
        String [] split = object.split(" ");
        double row = Double.parseDouble(split[0]);
        double col = Double.parseDouble(split[1]);
        double nPhoton = Double.parseDouble(split[2]);
        double scale = Double.parseDouble(split[3]);
        int nev = split.length - 4;
        double [] ev = new double[nev];
        for(int i = 0; i<nev; i++)
        	ev[i] = Double.parseDouble(split[4+i]);
        double backgroundPhotonsPerPixel = Double.parseDouble(up.getProperty("backgroundPhotonsPerPixel", "0.0"));
        double cosmicRayRate = Double.parseDouble(up.getProperty("cosmicRayRate", "0.0"));
        int poissonSeedIndex = Integer.parseInt(up.getProperty("poissonSeedIndex","1"));
        int uniformSeedIndex = Integer.parseInt(up.getProperty("uniformSeedIndex","2"));

        // The constructor takes scale after ev, unlike its position in the object string.
        DetectorObjectSurfaceBrightness dosb = new DetectorObjectSurfaceBrightness(row, col, nPhoton,ev, scale);
        PixelDetector pixelDetector = new PixelDetector(nrow, ncol);
        BackgroundLight backgroundLight = new BackgroundLightConstant(backgroundPhotonsPerPixel);
        PSFFactory psfFactory = new PSFFactoryNull();
        LinkedList<DetectorObject> detectorObjects = new LinkedList<DetectorObject>();
        detectorObjects.add(dosb);
        SimRandomPoisson simRandomPoisson = new SimRandomPoisson(poissonSeedIndex);
        SimRandomUniform simRandomUniform = new SimRandomUniform(uniformSeedIndex);
        // The normal generator is seeded at uniformSeedIndex+2, which is 4 with the defaults, next
        // to poisson 1 and uniform 2.
        SimRandomNormal simRandomNormal = new SimRandomNormal(uniformSeedIndex+2);
        
        PixeledImageFactory pif = new PixeledImageFactory(pixelDetector, backgroundLight, psfFactory, detectorObjects, 
                cosmicRayRate, simRandomPoisson, simRandomUniform, simRandomNormal);
        // Set before produce so the threshold applies to this image.
        pif.setCountsPerPixelThreshold(1.e-6);
        
        PixeledImage pi = pif.produce();
        ImageRepository ir = new ImageRepository();
        ir.put(baseFileName+".fit", pi, true);
    }

    public static void main(String[] args) throws Exception {
        // The single argument is the base name without extension; with no argument, args[0]
        // throws.
        new OneObject(args[0]);
    }
}
