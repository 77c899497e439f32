/*
 * Makes a cone-shaped test image, decomposes it into shapelet coefficients, and applies
 * ShapeletsTransform.shear with three (g1, g2) pairs in coefficient space. Each case is rebuilt
 * and the four images are written as one 200 by 200 mosaic to shearImage.png. The coefficients go
 * from the Decompose table through tab2Vector to a Cartesian vector, then through c2p to polar
 * form for shearing and p2c back before ShapeRecomp renders them. The unsheared cart vector is
 * rendered directly as the reference.
 */
package gov.velvetro.eag.sim.pixel.test;

import com.imsl.math.Complex;

import gov.velvetro.eag.shapelets.functions.BasisFunction;
import gov.velvetro.eag.shapelets.functions.Decompose;
import gov.velvetro.eag.shapelets.functions.ShapeRecomp;
import gov.velvetro.eag.shapelets.functions.ShapeletsTransform;
import gov.velvetro.eag.sim.pixel.ColorTable;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.PixeledImagePlot;
import gov.velvetro.eag.sim.pixel.ScaleTable;

import java.util.Hashtable;

public class ShearDemo {

  
  
  public static void main(String [] args) throws Exception{

    // Mosaic canvas for four 100-pixel tiles; size must stay at or below 100 for the shifted
    // copies to fit.
    double resPic [] [] = new double [200] [200];
    for(int i=0;i<200;i++){
      for(int j=0;j<200;j++){
        resPic [i] [j] = 0.0;
      }
    }
    
    int size = 100;
    
    double  [] [] pix           = new double [size] [size];
    double  i0 = (double)size/2.0;
    double  j0 = (double)size/2.0;
    double  height = 1000.0;
    double  width  = 20.0;
    
    // cone-shaped test object
    double flux=0.0;
    for(int i=0;i<size;i++){
      double di = (double)i+0.5-i0;
      for(int j=0;j<size;j++){
        double dj = (double)j+0.5-j0;
        double r  = Math.sqrt(di*di+dj*dj);
        // Cone that peaks near the centre and reaches zero at r = 20: r = 5 gives 1000 - 250 =
        // 750, and pixels with r of 20 or more stay 0.
        flux  = height-(r*height/width);
        if(flux>0.0){
          pix [i] [j] = flux;
        }
      }
    }
    
    // About 7.75 for width 20, used as the decomposition scale.
    double alpha = width/2.58;
    
    // decompose image
    
    Decompose d  = new Decompose(pix,i0,j0,alpha);
    int nMax = 15;
    double [] [] comp = d.getFnn2(nMax);
    
    double [] cart = BasisFunction.tab2Vector(comp);
    double g1 = 0.10;
    double g2 = 0.10;
    
    Complex [] pol = ShapeletsTransform.c2p(cart);


    // recompose image
    ShapeRecomp sr = new ShapeRecomp(size, size, 100.0, 3.0, cart, 15);
    double [][] origPic = sr.getImage();
    
    // Three cases, g1 alone, g2 alone and both at 0.10, so each component can be compared with the
    // combined case.
    Complex [] shear  = ShapeletsTransform.shear(pol,g1, 0.0);
    Complex [] shear1 = ShapeletsTransform.shear(pol,0.0,g2);
    Complex [] shear2 = ShapeletsTransform.shear(pol,g1, g2);
    
    double [] shearCart  = ShapeletsTransform.p2c(shear);
    double [] shearCart1 = ShapeletsTransform.p2c(shear1);
    double [] shearCart2 = ShapeletsTransform.p2c(shear2);

    // recompose image
    ShapeRecomp sr1 = new ShapeRecomp(size, size, 100.0, 3.0, shearCart, 15);
    double [][] gamma1Pic  = sr1.getImage();
    ShapeRecomp sr2 = new ShapeRecomp(size, size, 100.0, 3.0, shearCart1, 15);
    double [][] gamma2Pic  = sr2.getImage();
    ShapeRecomp sr3 = new ShapeRecomp(size, size, 100.0, 3.0, shearCart2, 15);
    double [][] gamma3Pic  = sr3.getImage();

   
    // Place four images on a bigger array and plot it
    //
    for(int i=0;i<size;i++){
      for(int j=0;j<size;j++){
        resPic[i][j] = origPic[i][j];
      }
    }
    // Tiles: the original at rows 0-99 and columns 0-99, the g1 case shifted 100 rows, the g2 case
    // shifted 100 columns, and the combined case shifted both ways.
    int xshift=100;
    int yshift=100;
    for(int i=0;i<size;i++){
      for(int j=0;j<size;j++){
        resPic[i+xshift][j] = gamma1Pic[i][j];
      }
    }
    
    for(int i=0;i<size;i++){
      for(int j=0;j<size;j++){
        resPic[i][j+yshift] = gamma2Pic[i][j];
      }
    }
    
    for(int i=0;i<size;i++){
      for(int j=0;j<size;j++){
        resPic[i+xshift][j+yshift] = gamma3Pic[i][j];
      }
    }
    
    PixeledImage pi = new PixeledImage(resPic);
    Hashtable<String,Double> extrema = pi.extrema();
    double xMin = extrema.get("min");
    double xMax = extrema.get("max");
    // One range taken from all four tiles, so their colours are comparable.
    ScaleTable st = new ScaleTable(xMin,xMax);
    ColorTable ct = new ColorTable("rainbow");
    PixeledImagePlot pip = new PixeledImagePlot(pi,st,ct);
    pip.toPng("shearImage.png", 700);
  }

}
