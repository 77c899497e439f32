/*
 * Builds a surface-brightness object for one source: copies a window of the image, sized by the
 * bounding rectangle and centred on the given row and column, decomposes it with Decompose at the
 * window centre and given scale, and wraps the coefficients at that row and column.
 */
package gov.velvetro.eag.sim.extractor;

import gov.velvetro.eag.shapelets.functions.Decompose;
import gov.velvetro.eag.sim.pixel.DetectorObjectSurfaceBrightness;
import gov.velvetro.eag.sim.pixel.PixeledImage;

import java.awt.Rectangle;

public class MeasureShapelets {
    
    private PixeledImage pi;
    
    public MeasureShapelets(PixeledImage piIn) {
        this.pi = piIn;
    }

    public DetectorObjectSurfaceBrightness getDosb(double row, double col
            , double scale, int nMax, Rectangle bounding) {
        
        // Fixed at one and passed unchanged as the result's photon count.
        double nPhoton = 1;
        int nRow = bounding.height;
        int nCol = bounding.width;

        // debug output of the pixels around the center
        double[][] pixo = pi.getPix(); 
        double vLeft = pixo[nRow/2-1][nCol/2];
        double vMid = pixo[nRow/2][nCol/2];
        double vRight = pixo[nRow/2+1][nCol/2];
        System.out.println("MeasureShapelets:  vLeft vRight "
                +vLeft+" "+vMid+" "+vRight);

        double[][]pix = new double[nRow][nCol];
        // Window origin is the centre minus half the bounding size, so nRow 5 and row 10 copy
        // image rows 8 through 12.
        for(int r=0; r<nRow; r++) {
            for(int c=0; c<nCol; c++) {
                pix[r][c] = pi.getByRowCol(r+row-nRow/2, c+col-nCol/2);
            }
        }

        double vLeft1 = pix[nRow/2-1][nCol/2];
        double vMid1 = pix[nRow/2][nCol/2];
        double vRight1 = pix[nRow/2+1][nCol/2];
        System.out.println("MeasureShapelets:  vLeft vRight "
                +vLeft1+" "+vMid1+" "+vRight1);
        
        // get the center, should be center of bounding box, and do not
        // subtract back-ground
        double x0 = nCol/2.;
        // Half the window size as a double, so nRow 5 gives 2.5, not the index 2 that the copy
        // maps to row.
        double y0 = nRow/2.;
        Decompose d = new Decompose(pix, y0, x0, scale);
        double[][] eigenvalues = d.getFnn2(nMax);
        DetectorObjectSurfaceBrightness dosb
            = new DetectorObjectSurfaceBrightness(row, col, nPhoton, eigenvalues
                    , scale);
        
        return dosb;
    }

}
