/*
 * Renders a single Gaussian star through a PixeledImageFactory and writes the result to a FITS
 * file. drawStar sizes a square detector from the star's width and sets up a zero sky, a
 * PSFFactoryNull, no cosmic rays and three seeded random generators. It then hands one
 * DetectorObjectProfile to the factory, whose planAndProduce builds the image.
 */
package gov.velvetro.eag.sim.demo;

import gov.velvetro.eag.sim.pixel.BackgroundLightConstant;
import gov.velvetro.eag.sim.pixel.DetectorObject;
import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.PSFFactoryNull;
import gov.velvetro.eag.sim.pixel.PixelDetector;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.PixeledImageFactory;
import gov.velvetro.eag.sim.pixel.Profiles;
import gov.velvetro.eag.sim.random.SimRandomNormal;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.repository.image.ImageRepository;

import java.util.ArrayList;

public class MakeOneStar {

	public static void main(String[] argv) {
		
		
		drawStar(0.3, 1.0, 20, 20);

	}
	public static void drawStar(double pixelSize, double sigmaInArcSec, double row, double col) {
		// Detector side is 12 star widths in pixels, truncated to an int: with 0.3 and 1.0 that is
		// 12 * 3.333 = 40 pixels, so the star at (20, 20) sits in the middle.
		int nRow = (int) (12 * (sigmaInArcSec/pixelSize));
		int nCol = nRow;

		PixelDetector pixelDetector = new PixelDetector(nRow, nCol);
		double sky = 0.;
		BackgroundLightConstant backgroundLight = new BackgroundLightConstant(sky);
		
		PSFFactoryNull psf = new  PSFFactoryNull();
		double cosmicRayDensity = 0.;
		int seed = 12;
		double nPhoton = 1.e6;
		
		Profiles profile = new Profiles();
		
		// Each generator gets a different seed derived from seed: 13, 14 and 15.
		SimRandomPoisson srp = new SimRandomPoisson(seed+1);
	    SimRandomUniform sru = new SimRandomUniform(seed+2);
	    SimRandomNormal srn = new SimRandomNormal(seed+3);
	    
	    PixeledImage pi = null;
	    
	    ArrayList<DetectorObject> list = new ArrayList<DetectorObject>();
		String shape="gauss";
		double scale = sigmaInArcSec / pixelSize;
		DetectorObjectProfile detectorObject = new DetectorObjectProfile(row, col, nPhoton, shape, scale, 0., 0., profile);
		list.add(detectorObject);
		
	    PixeledImageFactory pif = new PixeledImageFactory(
	    		pixelDetector, backgroundLight, psf, 
	    		list, cosmicRayDensity, srp, sru, srn);
	    
	    pif.setNGridBright(5);
	    pi = pif.planAndProduce();
	    
	    ImageRepository.write("OneStar.FITS", pi, true);
	}

}
