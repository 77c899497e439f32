/*
 * Models the diffraction pattern of a circular aperture with a central obstruction, averaging
 * single-wavelength intensities over a filter's wavelength bins weighted by each bin's value.
 * getMorphology renders the pattern onto a square pixel grid through getPixeledImage, which
 * samples getValue, which in turn calls airyFunction once per bin; the grid is then decomposed
 * into shapelet coefficients. The rendered image, its diameter and its pixel size are kept as
 * fields, so a repeat request for the same grid reuses the image.
 */
package gov.velvetro.eag.sim.pixel;

import cern.jet.math.Bessel;

import gov.velvetro.eag.shapelets.functions.Decompose;
import gov.velvetro.eag.sim.catalog.AstronomicalFilter;
import gov.velvetro.eag.sim.catalog.MorphologyShapelet;
import gov.velvetro.eag.sim.catalog.ValuedBin;

import java.util.Hashtable;

public class Airy {
  private static double radToArcsec = 180.0*3600.0/Math.PI;
  private AstronomicalFilter filter;
  private double obscuration;  //fraction of the aperture diameter obscured by the secondary mirror
  private double aperture;     //meters
  private PixeledImage pi = null;
  int pixelDiameter = 0;
  double pixelSize = 0; //arcseconds
  
  public static double airyFunction(double lambda, double obscuration, double aperture, double x) {
    if(obscuration<0 || obscuration > 1)
      throw new Error("obscuration must be between 0 and 1 inclusive " + obscuration);
    // Lambda is scaled by 1e-10 to meters, so it is given in angstroms; x in arcseconds is turned
    // into radians through radToArcsec.
    double dRatio = aperture/(lambda*1.e-10); //D/lambda in radians^-1
    double dimensionlessDistance = x*Math.PI*dRatio/radToArcsec; //pi*theta*(D/lambda)
    double diff;
    // Near zero, 2*J1(v)/v tends to 1 and the obscured term tends to obscuration squared, so the
    // limit replaces a division by a tiny distance.
    if(dimensionlessDistance < 1.e-2)
      diff = (1. - obscuration*obscuration)*(dRatio/radToArcsec);
    else {
      diff = 2.*Bessel.j1(dimensionlessDistance)/dimensionlessDistance - 2.*obscuration*Bessel.j1(obscuration*dimensionlessDistance)/dimensionlessDistance;
      diff *= (dRatio/radToArcsec);
    }
    double retval = Math.PI/4./(1. - obscuration*obscuration)*Math.pow(diff,2.);
    return retval;
  }

  /**
   * Airy distribution with all photons at a single wavelength lambda
   */
  public Airy(double lambda, double obscuration, double aperture) {
    this(new AstronomicalFilter(lambda,1.),obscuration,aperture);
  }

  /**
   * Airy distribution with photons in different wavelength bins wrt f_lambda weight
   */
  public Airy(AstronomicalFilter filter, double obscuration, double aperture) {
    this.filter = filter;
    this.obscuration = obscuration;
    this.aperture = aperture;
  }

  public PixeledImage getPixeledImage(int pixelDiameterIn, double pixelSizeIn) {
    if(pi!=null && pixelDiameter==pixelDiameterIn && pixelSize==pixelSizeIn)
      return pi;
    pixelDiameter = pixelDiameterIn;
    pixelSize = pixelSizeIn;
    pi = new PixeledImage(pixelDiameter,pixelDiameter);
    // Only the top-left quadrant is computed and then mirrored into the other three; pixel centers
    // sit at 0.5+row-pixelDiameter/2, e.g. -99.5 pixels for row 0 of a 200-pixel grid, and each
    // value is scaled by the pixel area in square arcseconds.
    for(int row=0; row<pixelDiameter/2; row++) {
      double dRow2 = Math.pow(0.5 + row - pixelDiameter/2,2.);
      for(int col=0; col<pixelDiameter/2; col++) {
        double dCol2 = Math.pow(0.5 + col - pixelDiameter/2,2.);
        double arcsec = pixelSize*Math.sqrt(dRow2 + dCol2);
        double value = pixelSize*pixelSize*getValue(arcsec);
        pi.setByRowCol(row,col,value);
        pi.setByRowCol(row,pixelDiameter-col-1,value);
        pi.setByRowCol(pixelDiameter-row-1,col,value);
        pi.setByRowCol(pixelDiameter-row-1,pixelDiameter-col-1,value);
      }
    }
    return pi;
  }

  public double getValue(double arcsec) {
    double valueSum = 0.;
    double weightSum = 0.;
    // An empty filter leaves both sums at zero, and the result is NaN.
    for(ValuedBin vb : filter) {
	    double lambda = vb.getWavelengthBin().meanLambda();
	    double airy = airyFunction(lambda, obscuration, aperture, arcsec);
	    double weight = vb.getValue();
	    valueSum += airy*weight;
	    weightSum += weight;
    }
    double value = valueSum/weightSum;
    return value;
  }

  public MorphologyShapelet getMorphology() {
	return getMorphology(15,1.6);
  }

  public MorphologyShapelet getMorphology(int nMaxAiry, double scaleFactor) {
	// 200 pixels of 0.001 arcsecond span 0.2 arcsecond, and the center is pixel 100.
	int pixelDiameterIn = 200; //need to investigate how results depend on these resolution values
	double pixelSizeIn = 1./1000.;
	getPixeledImage(pixelDiameterIn, pixelSizeIn);
	double row0 = pixelDiameter/2;
	double col0 = pixelDiameter/2;
	Hashtable<String,Number> ht = pi.centroid(0.);
	double rowSigma = (Double)ht.get("rowSigma");
	double scale = scaleFactor*rowSigma;
	Decompose decompose = new Decompose(pi.getPix(),row0,col0,scale);
	double[] eigenValues = decompose.getFnnV(nMaxAiry);
	double fudgeFactor = 1.; //allows for a systematic offset in size
	double size = scale*pixelSize*fudgeFactor;
	double redshift = 0.;
	MorphologyShapelet morphology = new MorphologyShapelet(eigenValues,size,redshift);
	return morphology; 
  }
}
