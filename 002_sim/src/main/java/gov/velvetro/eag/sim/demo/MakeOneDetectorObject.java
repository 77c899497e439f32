/*
 * Draws one object with an exponential profile onto a 500 by 500 image and writes it to FITS
 * files. The constructor does all the work, so main only has to create an instance. It fills every
 * pixel from the profile's flux, writes that image, and then writes a second image built from it.
 */
package gov.velvetro.eag.sim.demo;

import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.Profiles;
import gov.velvetro.eag.sim.repository.image.ImageRepository;

/**
 * This class draws a detector object with a specified morphology on a PixeledImage
 * 
 * 
 */
public class MakeOneDetectorObject {
    private Profiles profiles = new Profiles();
    public static void main(String[] argv) {
        
        new MakeOneDetectorObject();
    }

    public MakeOneDetectorObject() {
        
        int nrow = 500;
        int ncol = 500;
        
        PixeledImage original = new PixeledImage(nrow, ncol);
        
        int row = 200;
        int col = 300;
        int nPhoton = 1000;
        String shape = "exp";
        double scale = 10.0;
        double ellipticity = 0.1;
        double positionAngle = 30;
        
        
        DetectorObjectProfile dosb = 
            new DetectorObjectProfile(row, col,
                    nPhoton, shape, scale, ellipticity, positionAngle, profiles);

        int nGrid = 3;
        for (int r = 0; r < nrow; ++r) {
            for (int c = 0; c < ncol; ++c) {
                // The nested loops visit each (r, c) once, so all 250,000 pixels are set; nGrid is
                // passed on to getFluxByPix for every pixel.
                double value = dosb.getFluxByPix(r, c, nGrid);
                original.setByRowCol(r, c, value);
            }
        }
        
        ImageRepository.write("original.fit", original);

        PixeledImage convolved = new PixeledImage(original);

        ImageRepository.write("convolved.fit", convolved);
    }
    
}
