/*
 * Builds a cone-shaped test image, expands it into shapelet coefficients, applies three transforms
 * to those coefficients, rebuilds each version and writes all four as one PNG. The coefficients go
 * from the Decompose table through tab2Vector to a Cartesian vector, then through c2p to polar
 * form. The polar form is passed to dilate with +gamma1, to dilate with -gamma2 and to trans, and
 * each result goes back through p2c. ShapeRecomp renders each vector into a 100 by 100 array, and
 * the four arrays are tiled into a 200 by 200 mosaic on one colour scale.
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

public class DelutionDemo  {

  
  
  public static void main(String [] args) throws Exception{

    // Mosaic canvas holding two tiles of 100 per side; the shifted copies only fit while size
    // stays at or below 100.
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
      // Offsets are measured from pixel centres, so the peak falls between indices 49 and 50 and
      // the nearest pixels sit at r of about 0.707.
      double di = (double)i+0.5-i0;
      for(int j=0;j<size;j++){
        double dj = (double)j+0.5-j0;
        double r  = Math.sqrt(di*di+dj*dj);
        // Linear fall-off that reaches zero at r = width: r = 10 gives 1000 - 10*1000/20 = 500,
        // and the nearest pixels get about 964.6. Pixels with r of 20 or more keep the array
        // default of 0.
        flux  = height-(r*height/width);
        if(flux>0.0){
          pix [i] [j] = flux;
        }
      }
    }
    
    // Scale handed to Decompose; with width 20 it is about 7.75.
    double alpha = width/2.58;
    
    // decompose image
    
    Decompose d  = new Decompose(pix,i0,j0,alpha);
    int nMax = 15;
    double [] [] comp = d.getFnn2(nMax);
    
    double [] cart = BasisFunction.tab2Vector(comp);
    double gamma1=0.1;
    double gamma2=0.1;
    
    Complex [] pol = ShapeletsTransform.c2p(cart);


    // recompose image
    ShapeRecomp sr = new ShapeRecomp(size, size, 100.0, 3.0, cart, 15);
    double [][] origPic = sr.getImage();
    
    // Three variants of the same polar coefficients: dilate with +gamma1, dilate with the negated
    // gamma2, and trans with both values doubled to 0.2.
    Complex [] shear  = ShapeletsTransform.dilate(pol,gamma1);
    Complex [] shear1 = ShapeletsTransform.dilate(pol,-gamma2);
    Complex [] shear2 = ShapeletsTransform.trans(pol,2.0*gamma1,2.0*gamma2);
    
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
    // Layout: the original fills rows 0-99 and columns 0-99, gamma1Pic is shifted down by xshift
    // rows, gamma2Pic is shifted by yshift columns, and gamma3Pic is shifted both ways.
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
    // The range comes from the whole mosaic, so all four tiles share one colour mapping and can be
    // compared directly.
    ScaleTable st = new ScaleTable(xMin,xMax);
    ColorTable ct = new ColorTable("rainbow");
    PixeledImagePlot pip = new PixeledImagePlot(pi,st,ct);
    // Writes the mosaic to delutionImage.png, with 700 passed as the size argument.
    pip.toPng("delutionImage.png", 700);
  }

}
