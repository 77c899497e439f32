/*
 * Represents a galaxy shape as a vector of shapelet coefficients together with a size and a
 * distance, which is treated as a redshift unless flagged otherwise. The coefficients come from a
 * caller-supplied array, or from decomposing a 120-pixel image of an analytic profile to order
 * nMax. Shear and rotation replace the coefficient vector in place. makeDosb hands the
 * coefficients, with the size expressed in pixels, to the pixel renderer.
 */
package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.shapelets.functions.BasisFunction;
import gov.velvetro.eag.shapelets.functions.Decompose;
import gov.velvetro.eag.shapelets.functions.ShapeletsTransform;
import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.DetectorObjectSurfaceBrightness;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.Profiles;

import java.util.Arrays;

public class MorphologyShapelet extends Morphology {

  private double[] shapeletEigenValues = null;

  public MorphologyShapelet() {
    // With a single coefficient of 1 the shape is only the lowest-order basis function.
    shapeletEigenValues = new double[] { 1 };
  }

  public boolean equals(Morphology that) {
    return equals(that, false);
  }

  /**
   * Size and distance are compared with exact double equality and the coefficients element by
   * element; distanceIsRedshift is not compared. With chatty set, the first mismatch found is
   * printed.
   */
  public boolean equals(Morphology that, boolean chatty) {
    if (that instanceof MorphologyShapelet) {
      MorphologyShapelet thatMs = (MorphologyShapelet) that;

      if (this.size != that.size) {
        if (chatty) System.out.println("Morphology.equals:  sizes not equal: " + size + " " + that.size);
        return false;
      }

      if (this.distance != that.distance) {
        if (chatty) System.out.println("Morphology.equals:  distances not equal");
        return false;
      }

      if (! Arrays.equals(this.shapeletEigenValues, thatMs.shapeletEigenValues)) {
        if (chatty) System.out.println("Morphology.equals:  shapeletEigenValues not equal");
        return false;
      }

      return true;
    } else return false;
  }

  public MorphologyShapelet(double[] shapeletEigenValues, double size, double distance) {
    this(shapeletEigenValues, size, distance, true);
  }

  public MorphologyShapelet(double[] shapeletEigenValues, double size, double distance, boolean distanceIsRedshift) {
    // The array is stored by reference, so later changes by the caller show up in this morphology.
    this.shapeletEigenValues = shapeletEigenValues;
    setSize(size);
    setDistance(distance);
    this.distanceIsRedshift = distanceIsRedshift;
  }
  
  public MorphologyShapelet(double sizeArcsec, double redshift, int nMax) {
    this(sizeArcsec, redshift, nMax, true);
  }
  /**
   * The coefficients come from a Gaussian rendered at a fixed scale of 10 pixels and centred in a
   * 120-pixel image, so they do not depend on sizeArcsec, which is only recorded as the size.
   */
  public MorphologyShapelet(double sizeArcsec, double distance, int nMax, boolean distanceIsRedshift) {
    // The profile tables are created on first use and reused after that.
    if (profiles == null) {
      profiles = new Profiles();
    }

    
    double scale = 10;
    DetectorObjectProfile dop = new DetectorObjectProfile(0, 0, 1,
                                                          "gauss",
                                                          scale, 0 , 0, profiles);
    int diameter = 120;
    PixeledImage pi = dop.makePixeledImage(diameter);
    Decompose decompose = new Decompose(pi.getPix(), diameter / 2., diameter / 2., scale);

    shapeletEigenValues = decompose.getFnnV(nMax);
  
    setSize(sizeArcsec);
    setDistance(distance);
    this.distanceIsRedshift = distanceIsRedshift;
  }

  /**
   * Works like the Gaussian constructor but renders the named profile with the given ellipticity
   * and position angle before decomposing it.
   */
  public MorphologyShapelet(String shape, double sizeArcsec, double ellipticity, double positionAngle, double distance, int nMax, boolean distanceIsRedshift) {

    if (profiles == null) {
      profiles = new Profiles();
    }

    double scale = 10;
    DetectorObjectProfile dop = new DetectorObjectProfile(0, 0, 1, shape,
                                                          scale, ellipticity, positionAngle, profiles);
    int diameter = 120;
    PixeledImage pi = dop.makePixeledImage(diameter);
    Decompose decompose = new Decompose(pi.getPix(), diameter / 2., diameter / 2., scale);

    shapeletEigenValues = decompose.getFnnV(nMax);
    setSize(sizeArcsec);
    setDistance(distance);
    this.distanceIsRedshift = distanceIsRedshift;
   

  }

  public MorphologyShapelet(MorphologyShapelet original) {
    size = original.size;
    distance = original.distance;
    distanceIsRedshift = original.distanceIsRedshift;

    // The coefficient array is cloned so the copy can be sheared or rotated without changing the
    // original.
    shapeletEigenValues = original.shapeletEigenValues.clone();
  }

  public double[] getEigenvalues() {
    return shapeletEigenValues;
  }

  public void shear(double gamma1, double gamma2) {
    // A zero shear leaves the vector untouched. Otherwise it is converted to the table form the
    // shear transform takes, then flattened back.
    if (gamma1 != 0 || gamma2 != 0) {
      double[][] ev = BasisFunction.vector2Tab(shapeletEigenValues);
      shapeletEigenValues = BasisFunction.tab2Vector(ShapeletsTransform.shear(ev, gamma1, gamma2));
    }
  }

  public void rotate(double theta) {
    shapeletEigenValues = ShapeletsTransform.rotate(shapeletEigenValues, theta);
  }

  public String toString() {
    return "MorphologyShapelet:  redshift=" + distance
      + " size=" + size;
  }

  public MorphologyShapelet copy() {
    MorphologyShapelet retval = new MorphologyShapelet(this);
    return retval;
  }

  public DetectorObjectSurfaceBrightness
    makeDosb(double row, double col, double counts, double pixelSizeArcseconds) {
    // Converts the angular size to pixels: a size of 0.5 arcsec with 0.1-arcsec pixels gives a
    // scale of 5.
    double scale = getSize()/pixelSizeArcseconds;

    double[] eigenvalues = getEigenvalues();
    DetectorObjectSurfaceBrightness retval =
      new DetectorObjectSurfaceBrightness(row, col, counts, eigenvalues, scale);
    return retval;
  }
}
