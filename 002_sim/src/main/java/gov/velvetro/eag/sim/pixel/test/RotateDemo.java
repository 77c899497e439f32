/*
 * Samples a Gaussian profile on a 100 by 100 grid, fits shapelet coefficients to it, and tiles 16
 * renderings of the fitted model into a 400 by 400 image stored as rotateDemo.fit. The same
 * DetectorObjectSurfaceBrightness instance is reused and rotated by 10.0 after each tile, so the
 * rotations accumulate. Tile (i, j) is drawn after 4*i+j rotate calls, which means the last tile
 * comes after 15.
 */
package gov.velvetro.eag.sim.pixel.test;

import gov.velvetro.eag.shapelets.functions.Decompose;
import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.DetectorObjectSurfaceBrightness;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.Profiles;
import gov.velvetro.eag.sim.repository.image.ImageRepository;

import junit.framework.TestCase;

public class RotateDemo extends TestCase {

  public static void testRotate() throws Exception{

    int size = 100;
    double scale = 6.0; 
    int nGrid = 5;
    DetectorObjectProfile dop = new DetectorObjectProfile(size/2,
                                                          size/2,
                                                          1000.0,
                                                          "gauss",
                                                          scale,
                                                          0.5,
                                                          0.0,
                                                          new Profiles());
    int nper = 4;

    
    double [] [] pixels = new double [100] [100];
    for(int r=0;r<size;r++){
      for(int c=0;c<size;c++){
        // Flux per pixel, with nGrid = 5 passed as the grid argument; pixels is fixed at 100, so
        // size must not grow past it.
        pixels [r] [c] = dop.getFluxByPix(r,c,nGrid);
      }
    }
    
    Decompose decompose = new Decompose(pixels,size/2,size/2,scale);
    int nMax = 15;
    double [] ev1 = decompose.getFnnV(nMax);
    DetectorObjectSurfaceBrightness dosb = new DetectorObjectSurfaceBrightness(size/2,size/2,1000.0,ev1,scale);
    
    // make a new picture nper x nper times size x size
    PixeledImage pi = new PixeledImage(nper*size,nper*size);
    for ( int i=0; i<nper; i++){
      for ( int j=0;j<nper; j++){
        for ( int r=0;r<size; r++){
          for ( int c=0; c<size; c++){
            // Each tile reads the model at local (r, c) and writes it offset by whole tiles, so
            // every tile shows the object centred in its own 100-pixel block.
            pi.setByRowCol(r+i*size, c+j*size, dosb.getFluxByPix(r,c));
          }
        }
        dosb.rotate(10.0);
      }
    }
    ImageRepository ir = new ImageRepository();
    ir.put("rotateDemo.fit",pi,true);
  }
}
