/*
 * Turns a sky object with a shapelet morphology into a pixel image and writes its shapelet
 * description as a table row. The constructor places the object in pixel row and column by
 * inverting the pixel-to-sky transform. makePixeledImage folds each Gaussian PSF analytically into
 * the shapelet coefficients and scale, merges the pixelated PSFs into one kernel, then draws the
 * image through DetectorObjectSurfaceBrightness and convolves it with that kernel. Drawing any
 * other morphology stops with an Error.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.shapelets.functions.BasisFunction;
import gov.velvetro.eag.shapelets.functions.GaussConvolve;
import gov.velvetro.eag.sim.catalog.Morphology;
import gov.velvetro.eag.sim.catalog.MorphologyShapelet;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.SphericalCoordinate;
import gov.velvetro.eag.wcs.Transform;

import java.util.ArrayList;

import uk.ac.starlink.table.RowListStarTable;

public class DetectorObjectProduct extends DetectorObject {
    Transform pixelToSky;
    Morphology morphology;
    ArrayList<PSF> psfs;

    public DetectorObjectProduct ( SphericalCoordinate skyCoordinate, Transform pixelToSky, double nPhoton,
            Morphology morphology, ArrayList<PSF> psfs) {
        // Inverse transform maps sky to pixel; Y becomes row and X column.
        Coordinate coordinate = pixelToSky.inverse(skyCoordinate);
        this.row = coordinate.getY();
        this.col = coordinate.getX();
        this.pixelToSky = pixelToSky;
        this.nPhoton = nPhoton;
        this.morphology = morphology;
        this.psfs = psfs;
    }
    
    @Override
    public void addToTable (RowListStarTable rlst) {
        // Rows go only to the surface-brightness table, and only for shapelet morphologies; other
        // calls add nothing.
        if ( !rlst.getName().equals("detectorObjectSurfaceBrightness") )
            return;
        
        if ( morphology instanceof MorphologyShapelet ) {
            double[] ev1 = ((MorphologyShapelet) morphology).getEigenvalues();
            double scale = morphology.getSize();
            int nOrder = BasisFunction.dimensionFromLength(ev1.length);
            
            // Fixed layout: columns 0 to 7 hold position, photon count, scale, order, ra, dec and
            // the fromTable value; shapelet coefficients start at column 8.
            Object[] temp = new Object[ rlst.getColumnCount()];
            temp[0] = new Double(row);
            temp[1] = new Double(col);
            temp[2] = new Double(nPhoton);
            temp[3] = new Double(scale);
            temp[4] = new Integer(nOrder);
            temp[5] = new Double(ra);
            temp[6] = new Double(dec);
            temp[7] = fromTable;
            
            // Coefficient count allowed by the largest supported order; a longer coefficient
            // vector stops with an Error.
            int length = BasisFunction.lengthFromDimension(BasisFunction.getNMax() + 1);
            if ( ev1.length > length ) {
                throw new Error( "ev1 length=" + ev1.length + " is greater than length=" + length);
            }
            
            // Columns past the end of ev1 are filled with 0, so shorter vectors pad out to the
            // full table width.
            for ( int i = 8; i < rlst.getColumnCount(); i ++ ) {
                double value;
                
                try {
                    value = ev1[i - 8];
                }catch(ArrayIndexOutOfBoundsException e ) {
                    value = 0;
                }
                
                temp[i] = new Double(value);
            }
            
            rlst.addRow(temp);
        }
    }
    
    @Override
    public void convolveGaussian ( double sigma) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void gc () {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getFluxInPixel ( int iRow, int iCol) {
        throw new UnsupportedOperationException();
    }
    
    public PixeledImage makePixeledImage ( double countsPerPixelThreshold, boolean highResolution ) {
        if ( morphology instanceof MorphologyShapelet ) {
            double[] ev = ((MorphologyShapelet) morphology).getEigenvalues();
            double scaleArcsec = morphology.getSize();
            PixeledImage resampledPsf = null;
            // Pixelated PSFs are resampled to the detector scale and chained by convolveJnt; each
            // Gaussian PSF reassigns ev and scaleArcsec, so several Gaussians compound.
            for ( PSF psf : psfs ) {
                if ( psf instanceof PSFPixeledImage ) {
                    PixeledImage temp = ((PSFPixeledImage)psf).resample(pixelToSky.arcsecPerPixel());
                    if ( resampledPsf == null )
                        resampledPsf = temp;
                    else
                        resampledPsf = resampledPsf.convolveJnt(temp);
                }else if ( psf instanceof PSFGaussian ) {
                    double gaussSigmaArcsec = ((PSFGaussian) psf).sigma; //arc second
                    
                    ev = GaussConvolve.convolve(scaleArcsec, ev, gaussSigmaArcsec); // convolve shapelet coeffs with the Gaussian
                    scaleArcsec = GaussConvolve.getGamma(scaleArcsec, gaussSigmaArcsec);
                }
            }
            
            // Scale converted from arcseconds to pixels before drawing.
            double scalePixel = scaleArcsec / pixelToSky.arcsecPerPixel();
            DetectorObjectSurfaceBrightness dosb = new DetectorObjectSurfaceBrightness(row, col, nPhoton, ev, scalePixel);
            // Normalisation nPhoton/(2π s²) in counts per pixel; if the threshold is not below it,
            // no image is drawn and null is returned.
            double fluxNorm = nPhoton / (2 * Math.PI * Math.pow(scalePixel, 2) ); 
            
            PixeledImage retval = null;
            if ( countsPerPixelThreshold < fluxNorm ) {
                double ratio = countsPerPixelThreshold/fluxNorm;
                
                // find the radius where the max flux of shapelets is countsPerPixelThreshold
                //exp(-x2) = ratio  => x2 = -log(ratio), where x2 = (x/scale)**2
                // assume scale in x and y are the same, correct when x and y are the same.
                double radiusFactor=3;	//factor of safety
                // Radius where exp(-x²/(2s²)) falls to ratio, times 3. Example: scalePixel=2 and
                // ratio=e^-2 give sqrt(-2*4*-2)=4, so radius=12 and the first image is 24 pixels
                // wide.
                int radius = (int) Math.ceil(radiusFactor * Math.sqrt(-2 * Math.pow(scalePixel, 2) * Math.log(ratio)));  
                double maxCountsPerPixelInEdge = Double.MAX_VALUE;
                
                // Image is redrawn with the radius doubled each pass until the largest count on
                // its edge is at most the threshold, so the object is not cut off; retval keeps
                // the last image.
                while ( maxCountsPerPixelInEdge > countsPerPixelThreshold ) {
                    PixeledImage pi = dosb.makePixeledImage(2 * radius, false);
                    
                    if ( resampledPsf != null ) {
                        retval = pi.convolveJnt(resampledPsf);
                    }else {
                        retval = pi;
                    }
                    
                    maxCountsPerPixelInEdge = retval.getMaxCountsPerPixelInEdge();
                    radius *= 2;
                }
                
                // Header gets the pixel-to-sky transform so the image carries its world
                // coordinates.
                if ( retval != null ) {
                    //fill pixel image header
                    pixelToSky.toHeader(retval.header);
                }
            }
            
            return retval;
        }
        
        // Only shapelet morphologies can be drawn.
        throw new Error("Can not deal with morphology="+morphology);
    }
    @Override
	public double getFlux(double rowIn, double colIn) {
		throw new UnsupportedOperationException();
	}
}
