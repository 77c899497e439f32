/*
 * Converts between pixel coordinates and sky coordinates in degrees using a gnomonic (tangent
 * plane) projection with a radial cubic distortion scaled by a7. Every constructor ends in
 * fromHeader, which reads the reference pixel and value, builds the 2x2 pixel-to-degree matrix
 * from CD, PC with CDELT, or CDELT with CROTA keywords, caches its inverse and averages four PV
 * terms into a7. forward applies the offset, the matrix and the distortion, then deprojects to
 * right ascension and declination; inverse runs those steps in reverse order. toHeader writes the
 * state back as CD and PV keywords.
 */
package gov.velvetro.eag.wcs;

import java.io.PrintStream;

import nom.tam.fits.Header;

/**
 * tangent plane (TAN) transform with a radial a7 distortion term
 */
public class TransformTangentPlaneA7 implements Transform {
  /**
   * required constructor
   */
  public TransformTangentPlaneA7(){
    // An empty header means each keyword lookup in fromHeader returns its default.
    this(new Header());
  }

  /**
   * constructor
   * @param header
   */
  public TransformTangentPlaneA7(Header header){
    fromHeader(header);
  }

  /**
   * @param colRef
   * @param rowRef
   * @param raRef
   * @param decRef
   * @param degreesPerPixel
   * @param rotationDegrees
   * @param a7In
   */
  public TransformTangentPlaneA7(double colRef, double rowRef, double raRef, double decRef, double degreesPerPixel, double rotationDegrees, double a7In){
    Header header = new Header();
    HUtil.replaceKeywordValue(header, "CTYPE1", "RA---TAN", "RA type of transformation");
    HUtil.replaceKeywordValue(header, "CTYPE2", "DEC--TAN", "Dec type of transformation");
    HUtil.replaceKeywordValue(header, "CRPIX1", colRef, "reference column");
    HUtil.replaceKeywordValue(header, "CRPIX2", rowRef, "reference row");
    HUtil.replaceKeywordValue(header, "CRVAL1", raRef, "reference ra");
    HUtil.replaceKeywordValue(header, "CRVAL2", decRef, "reference dec");

    // Both CDELT values are equal, so fromHeader's CDELT/CROTA branch gets square pixels rotated
    // by rotationDegrees.
    HUtil.replaceKeywordValue(header, "CDELT1", degreesPerPixel, "");
    HUtil.replaceKeywordValue(header, "CDELT2", degreesPerPixel, "");
    HUtil.replaceKeywordValue(header, "CROTA2", rotationDegrees, "");

    // The same value goes into all four PV terms because fromHeader averages them, and the mean of
    // four copies of a7In is a7In; a value above a7Max makes the constructor throw.
    HUtil.replaceKeywordValue(header, "PV1_7", a7In, "");
    HUtil.replaceKeywordValue(header, "PV1_9", a7In, "");
    HUtil.replaceKeywordValue(header, "PV2_7", a7In, "");
    HUtil.replaceKeywordValue(header, "PV2_9", a7In, "");

    fromHeader(header);
  }

  private String ctype1;
  private String ctype2;
  private double crpix1;
  private double crpix2;
  private double crval1;
  private double crval2;

  private double a7;

  private double sm1_1;
  private double sm1_2;
  private double sm2_1;
  private double sm2_2;
  private double smDeterminant;

  private double invSm1_1;
  private double invSm1_2;
  private double invSm2_1;
  private double invSm2_2;

  /**
   * Fills every field from the header and rejects non-TAN types, a singular matrix or an averaged
   * a7 above a7Max; it is the only place the matrix inverse is computed, so forward and inverse
   * depend on it having run.
   */
  private void fromHeader(Header header){
    ctype1 = header.getStringValue("CTYPE1");
    if(ctype1 != null){
      // Only the suffix is checked, so any axis prefix ending in --TAN is accepted.
      if(!ctype1.endsWith("--TAN")){
        throw new IllegalArgumentException("ctype1 must end in --TAN but ctype1=" + ctype1);
      }
    }else{
      ctype1 = "RA---TAN";
    }

    ctype2 = header.getStringValue("CTYPE2");
    if(ctype2 != null){
      if(!ctype2.endsWith("--TAN")){
        throw new IllegalArgumentException("ctype2 must end with --TAN but ctype2=" + ctype2);
      }
    }else{
      ctype2 = "DEC--TAN";
    }

    crpix1 = header.getDoubleValue("CRPIX1", 0);
    crpix2 = header.getDoubleValue("CRPIX2", 0);
    crval1 = header.getDoubleValue("CRVAL1", 0);
    crval2 = header.getDoubleValue("CRVAL2", 0);

    // CD keywords win over PC keywords, which win over the CDELT/CROTA form.
    if(HUtil.definedWithCdValues(header)){
      sm1_1 = header.getDoubleValue("CD1_1", 0);
      sm2_1 = header.getDoubleValue("CD2_1", 0);
      sm1_2 = header.getDoubleValue("CD1_2", 0);
      sm2_2 = header.getDoubleValue("CD2_2", 0);
    } else if (HUtil.definedWithPcValues(header)){

      double cdelt1 = header.getDoubleValue("CDELT1", 1);
      // A missing CDELT2 copies CDELT1, so one scale keyword gives square pixels.
      double cdelt2 = header.getDoubleValue("CDELT2", cdelt1);

      sm1_1 = cdelt1 * header.getDoubleValue("PC1_1", 1);
      sm2_1 = cdelt2 * header.getDoubleValue("PC2_1", 0);
      sm1_2 = cdelt1 * header.getDoubleValue("PC1_2", 0);
      sm2_2 = cdelt2 * header.getDoubleValue("PC2_2", 1);

    } else {
      // CDELT / CROTA form
      double crota = header.getDoubleValue("CROTA1", 0);
      // CROTA2 overrides CROTA1 when both are present.
      crota = header.getDoubleValue("CROTA2", crota);
      double cosTheta = Math.cos(Math.toRadians(crota));
      double sinTheta = Math.sin(Math.toRadians(crota));

      double cdelt1 = header.getDoubleValue("CDELT1", 1);
      double cdelt2 = header.getDoubleValue("CDELT2", cdelt1);
      // This form keeps only the mean scale, e.g. CDELT1=0.002 and CDELT2=0.001 give 0.0015 on
      // both axes.
      double cdelt = 0.5 * (cdelt1 + cdelt2);

      // A rotation matrix [[cos, -sin], [sin, cos]] scaled by cdelt; with crota=0 it is diagonal.
      sm1_1 = cosTheta * cdelt;
      sm2_1 = sinTheta * cdelt;
      sm1_2 = -sinTheta * cdelt;
      sm2_2 = cosTheta * cdelt;
    }

    // Used for the inverse below and for arcsecPerPixel.
    smDeterminant = sm1_1 * sm2_2 - sm2_1 * sm1_2;

    // Double.MIN_VALUE is the smallest positive double, so only a determinant of exactly zero in
    // magnitude is rejected here.
    if(Math.abs(smDeterminant) < Double.MIN_VALUE){
      throw new IllegalArgumentException("singular matrix:  smDeterminant=" + smDeterminant);
    }

    // inverse of the matrix
    invSm1_1 = sm2_2 / smDeterminant;
    invSm1_2 = -sm1_2 / smDeterminant;
    invSm2_1 = -sm2_1 / smDeterminant;
    invSm2_2 = sm1_1 / smDeterminant;

    // Mean of the four terms, e.g. PV1_7=PV2_9=0.2 with the other two absent gives 0.1.
    a7 = 0.25 * (
        header.getDoubleValue("PV1_7", 0)
        + header.getDoubleValue("PV1_9", 0)
        + header.getDoubleValue("PV2_7", 0)
        + header.getDoubleValue("PV2_9", 0)
      );

    // Only an upper bound is enforced, so negative a7 passes; the A7 override below is read after
    // this check and is not tested.
    if(a7 > a7Max){
      throw new IllegalArgumentException("a7 must be less than a7Max=" + a7Max + " but a7=" + a7);
    }

    a7 = header.getDoubleValue("A7", a7); // default above is calculated from the PV7 values
  }

  /**
   * Upper limit on the averaged PV distortion accepted by fromHeader.
   */
  final public static double a7Max = .5;
  /**
   * Smallest denominator magnitude forward accepts before its arctangent steps.
   */
  final public static double dectTol = 1e-15;

  /**
   * forward coordinate transform
   * @see gov.velvetro.eag.wcs.Transform#forward(gov.velvetro.eag.wcs.Coordinate)
   */
  @Override
  public SphericalCoordinate forward(Coordinate coordinate) {
    // apply matrix and a7 polynomial
    double dx = coordinate.getX() - crpix1;
    double dy = coordinate.getY() - crpix2;
    // tx holds the new x so that dy is computed from the original dx, not the rotated one.
    double tx = sm1_1 * dx + sm1_2 * dy;
    dy = sm2_1 * dx + sm2_2 * dy;
    dx = tx;

    // Squared radius in degrees from the reference pixel, after the matrix.
    double rad2 = dx * dx + dy * dy;

    // Radial distortion, e.g. a7=0.1 and dx=1 degree with dy=0 give rad2=1 and dx=1.1.
    dx *= 1 + a7 * rad2;
    dy *= 1 + a7 * rad2;

    /* apply standard gnomonic transform */
    final double ra0 = Math.toRadians(crval1);
    final double dec0 = Math.toRadians(crval2);
    // Standard coordinates in radians for the gnomonic formulas below.
    final double l = Math.toRadians(dx);
    final double m = Math.toRadians(dy);

    final double sins = l * l + m * m;
    // Rejects standard coordinates outside the unit circle, about 57.3 degrees of radius.
    if(sins > 1){
      throw new Error("sins must be <= 1 but sins=" + sins);
    }

    final double cos0 = Math.cos(dec0);
    final double sin0 = Math.sin(dec0);
    // Denominator of the projection; it approaches zero for points about 90 degrees from the
    // tangent point.
    double dect = cos0 - m * sin0;
    if(Math.abs(dect) < dectTol){
      throw new Error("abs(dect) must be >= dectTol=" + dectTol + " but dect=" + dect);
    }

    // Right ascension is the reference plus the azimuth of (l, dect), so atan2 keeps the correct
    // quadrant.
    final double rat = ra0 + Math.atan2(l, dect);
    dect = Math.atan(Math.cos(rat - ra0) * (m * cos0 + sin0) / dect);

    double raOut = rat;
    double decOut = dect;

    /* TODO: verify that this is needed */
    if(raOut < 0){
      // One turn is added to a negative result, e.g. -0.1 rad becomes about 6.18 rad, or 354.3
      // degrees.
      raOut += (2 * Math.PI);
    }

    raOut = Math.toDegrees(raOut);
    decOut = Math.toDegrees(decOut);

    SphericalCoordinate sphericalCoordinate = new SphericalCoordinate(raOut, decOut);
    return(sphericalCoordinate);
  }

  /**
   * @see gov.velvetro.eag.wcs.Transform#inverse(gov.velvetro.eag.wcs.SphericalCoordinate)
   */
  @Override
  public Coordinate inverse(SphericalCoordinate sphericalCoordinate) {
    double ra = sphericalCoordinate.getLongitude();
    double dec = sphericalCoordinate.getLatitude();

    double ra0 = Math.toRadians(crval1);
    double dec0 = Math.toRadians(crval2);

    // Example: crval1=10 and ra=350 give dt=340, so ra becomes -10 and ra-ra0 is -20 degrees.
    double dt = ra - crval1;
    if(dt > 180){
      ra -= 360;
    }

    ra = Math.toRadians(ra);
    dec = Math.toRadians(dec);

    final double coss = Math.cos(dec);
    final double sins = Math.sin(dec);
    double l = coss * Math.sin(ra - ra0);
    final double sint = sins * Math.sin(dec0) + coss * Math.cos(dec0) * Math.cos(ra - ra0);
    // A non-positive value means the point lies on the far hemisphere from the tangent point,
    // where the projection has no image.
    if(sint <= 0){
      throw new Error(" sint must be > 0 but sint=" + sint);
    }
    // m starts equal to sint and serves as the shared denominator of both standard coordinates.
    double m = sins * Math.sin(dec0) + coss * Math.cos(dec0) * Math.cos(ra - ra0);
    l /= m;
    m = (sins * Math.cos(dec0) - coss * Math.sin(dec0) * Math.cos(ra - ra0)) / m;

    double dx = Math.toDegrees(l);
    double dy = Math.toDegrees(m);

    /* apply a7 */
    final double rad2 = dx * dx + dy * dy;
    // First-order inverse of forward's 1+a7*r², so a round trip is close but not exact: with
    // a7=0.1, r=1.1 gives 1.1*(1-0.121), about 0.967, not 1.
    dx *= (1 - a7 * rad2);
    dy *= (1 - a7 * rad2);

    /* apply the inverse matrix */
      double tx = dx * invSm1_1 + dy * invSm1_2;
      // tx holds the new x so dy uses the original dx.
      dy = dx * invSm2_1 + dy * invSm2_2;
      dx = tx;

    // Restores the reference pixel offset removed in forward.
    Coordinate coordinate = new Coordinate(dx + crpix1, dy + crpix2);
    return(coordinate);
  }

  /**
   * @see gov.velvetro.eag.wcs.Transform#toHeader(nom.tam.fits.Header)
   */
  @Override
  public void toHeader(Header header) {
    HUtil.eraseWcsInfo(header);

    HUtil.replaceKeywordValue(header, "CTYPE1", "RA---TAN", "Coordinate Type");
    HUtil.replaceKeywordValue(header, "CTYPE2", "DEC--TAN", "Coordinate Type");
    HUtil.replaceKeywordValue(header, "CRPIX1", crpix1, "Coordinate Reference Pixel");
    HUtil.replaceKeywordValue(header, "CRPIX2", crpix2, "Coordinate Reference Pixel");
    HUtil.replaceKeywordValue(header, "CRVAL1", crval1, "Coordinate Reference Value");
    HUtil.replaceKeywordValue(header, "CRVAL2", crval2, "Coordinate Reference Value");
    // The matrix is always written in CD form, whichever form it was read from.
    HUtil.replaceKeywordValue(header, "CD1_1", sm1_1, " Coordinate Matrix");
    HUtil.replaceKeywordValue(header, "CD1_2", sm1_2, " Coordinate Matrix");
    HUtil.replaceKeywordValue(header, "CD2_1", sm2_1, " Coordinate Matrix");
    HUtil.replaceKeywordValue(header, "CD2_2", sm2_2, " Coordinate Matrix");
    // PV1_1 and PV2_1 are 1 and the 7 and 9 terms carry a7, so fromHeader's four-term mean yields
    // a7 again.
    HUtil.replaceKeywordValue(header, "PV1_0", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV1_1", 1., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV1_2", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV1_3", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV1_4", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV1_5", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV1_6", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV1_7", a7, "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV1_8", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV1_9", a7, "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV1_10", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV2_0", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV2_1", 1., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV2_2", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV2_3", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV2_4", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV2_5", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV2_6", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV2_7", a7, "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV2_8", 0., "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV2_9", a7, "PV Distortion Coefficient");
    HUtil.replaceKeywordValue(header, "PV2_10", 0., "PV Distortion Coefficient");
  }

  /**
   * single line summary
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString(){
    // Only the first matrix element is included; dump prints them all.
    String retval = "TransformTangentPlaneA7 with"
    + " crpix1=" + crpix1
    + " crpix2=" + crpix2
    + " crval1=" + crval1
    + " crval2=" + crval2
    + " sm1_1=" + sm1_1
    ;
    return(retval);
  }

  /**
   * required by transform
   * @see gov.velvetro.eag.wcs.Transform#arcsecPerPixel()
   */
  @Override
  public double arcsecPerPixel() {
    // The square root of the determinant's magnitude is the pixel side in degrees. A CD diagonal
    // of 1/3600 gives 1 arcsec.
    return 3600. * Math.sqrt(Math.abs(smDeterminant));
  }

  /**
   * Prints the reference point, the CD matrix and a7, one per line.
   */
  public void dump(PrintStream out) {
    // %.14e gives enough digits to compare values nearly to full double precision.
    out.println(String.format("crpix1 = %.14e", crpix1));
    out.println(String.format("crpix2 = %.14e", crpix2));
    out.println(String.format("crval1 = %.14e", crval1));
    out.println(String.format("crval2 = %.14e", crval2));

    out.println(String.format("cd11 = %.14e", sm1_1));
    out.println(String.format("cd12 = %.14e", sm1_2));
    out.println(String.format("cd21 = %.14e", sm2_1));
    out.println(String.format("cd22 = %.14e", sm2_2));

    out.println(String.format("a7 = %.14e", a7));
  }

  /**
   * exact comparison
   * @param that
   * @return
   */
  public boolean equals(TransformTangentPlaneA7 that){
    // An overload, not Object.equals, so hash-based collections do not use it; it compares doubles
    // exactly, throws NullPointerException for a null argument, and skips the determinant and
    // inverse because they are derived from the matrix.
    if(!this.ctype1.equals(that.ctype1)){
      return(false);
    }

    if(!this.ctype2.equals(that.ctype2)){
      return(false);
    }

    if(this.crpix1 != that.crpix1){
      return(false);
    }

    if(this.crpix2 != that.crpix2){
      return(false);
    }

    if(this.crval1 != that.crval1){
      return(false);
    }

    if(this.crval2 != that.crval2){
      return(false);
    }

    if(this.a7 != that.a7){
      return(false);
    }

    if(this.sm1_1 != that.sm1_1){
      return(false);
    }

    if(this.sm1_2 != that.sm1_2){
      return(false);
    }

    if(this.sm2_1 != that.sm2_1){
      return(false);
    }

    if(this.sm2_2 != that.sm2_2){
      return(false);
    }

    return(true);
  }
}
