/*
 * Linear pixel-to-world mapping read from FITS keywords into a reference pixel (crpix), a
 * reference value (crval) and a 2x2 matrix sm. fromHeader fills every field and computes the
 * inverse matrix, and each constructor runs it, so forward, inverse and the AffineTransform
 * getters always see a consistent state. forward packs the world pair into a SphericalCoordinate,
 * which wraps the first value into [0, 360); inverse undoes that wrap. The InPlace methods work on
 * a plain plane with no wrapping. toHeader always writes the CD form, whichever form was read.
 */
package gov.velvetro.eag.wcs;

import java.awt.geom.AffineTransform;

import nom.tam.fits.Header;

public class TransformLinear implements Transform, TransformPlanar{

    /**
     * Only "LINEAR" is accepted; fromHeader rejects any other value.
     */
    private String ctype1, ctype2;
    
    // forward matrix components
    private double crpix1, crpix2, crval1, crval2;
    /**
     * sm row i and column j gives the world units on axis i for each pixel step on axis j.
     */
    private double sm1_1, sm1_2, sm2_1, sm2_2;
    
    // inverse matrix components
    private double smDeterminant, invSm1_1, invSm1_2, invSm2_1, invSm2_2;

 

    /**
     * default header contains no wcs description,
     * which describes default image coordinate system
     */
    public TransformLinear(){
        this(new Header());
    }

    /**
     * construct from fits header containing the pixel coordinate
     * system description
     * @param header
     */
    public TransformLinear(Header header){
        fromHeader(header);
    }
    
    /**
     * Builds a CDELT/CROTA2 header with the same scale on both axes, so fromHeader takes its
     * rotation branch. For example, scale 2 and rotation 0 give sm = diag(2, 2).
     */
    public TransformLinear(double colRef, double rowRef, double xRef, double yRef,
            double pixelScaleMeters, double pixelRotationDegrees){
    	
    	Header header = new Header();
    	HUtil.replaceKeywordValue(header, "CTYPE1", "LINEAR", "column");
    	HUtil.replaceKeywordValue(header, "CTYPE2", "LINEAR", "row");
    	HUtil.replaceKeywordValue(header, "CRPIX1", colRef, "reference column");
    	HUtil.replaceKeywordValue(header, "CRPIX2", rowRef, "reference row");
    	HUtil.replaceKeywordValue(header, "CRVAL1", xRef, "reference x position (meters)");
    	HUtil.replaceKeywordValue(header, "CRVAL2", yRef, "reference y position");
    	HUtil.replaceKeywordValue(header, "CDELT1", pixelScaleMeters, "");
    	HUtil.replaceKeywordValue(header, "CDELT2", pixelScaleMeters, "");
    	HUtil.replaceKeywordValue(header, "CROTA2", pixelRotationDegrees, "");
    	
    	fromHeader(header);
    	
    }

    /**
     * read the pixel coordinate description fits header
     * @param header
     */
    public void fromHeader(Header header){


        // EAGIDL ctype1=SxpsHeader['ctype1']
        if(( ctype1 = header.getStringValue("CTYPE1") ) == null)ctype1 = "LINEAR";
        // A missing CTYPE is taken as LINEAR, so an empty header yields the identity-like default
        // system.
        if( ctype1.equals("LINEAR") ){
            // EAGleave crpix1 as crpix1
        }
        else{
        	throw new IllegalArgumentException("ctype1 must be LINEAR but ctype1=" + ctype1);
        }

        // EAGIDL ctype2=SxpsHeader['ctype2']
        if( (ctype2= header.getStringValue("CTYPE2")) == null)ctype2 = "LINEAR";

        if( ctype2.equals("LINEAR") ){
            // EAGleave crpix2 as crpix2
        }
        else{
        	throw new IllegalArgumentException("ctype2 must be LINEAR but ctype2=" + ctype2);
        }

        crpix1=ValueCheck.getDoubleValue(header, "CRPIX1", 0);
        crpix2=ValueCheck.getDoubleValue(header, "CRPIX2", 0);
        crval1=ValueCheck.getDoubleValue(header, "CRVAL1", 0);
        crval2=ValueCheck.getDoubleValue(header, "CRVAL2", 0);

        // EAGIDL if tag_exist(SxpsHeader, find='CD1_1') then begin
        if( HUtil.definedWithCdValues(header) ){   // use cd matrix
            sm1_1=ValueCheck.getDoubleValue(header,"CD1_1",0);
            sm2_1=ValueCheck.getDoubleValue(header,"CD2_1",0);
            sm1_2=ValueCheck.getDoubleValue(header,"CD1_2",0);
            sm2_2=ValueCheck.getDoubleValue(header,"CD2_2",0);
        }
        // EAGIDL endif else if tag_exist(SxpsHeader,find='PC') then begin
        else if( HUtil.definedWithPcValues(header) ){  // use pc matrix
            double cdelt1, cdelt2;

            cdelt1=ValueCheck.getDoubleValue(header, "CDELT1",1);
            cdelt2=ValueCheck.getDoubleValue(header, "CDELT2",1);

            sm1_1= cdelt1 * ValueCheck.getDoubleValue(header,"PC1_1",1);
            sm2_1= cdelt2 * ValueCheck.getDoubleValue(header, "PC2_1",0);
            sm1_2= cdelt1 * ValueCheck.getDoubleValue(header, "PC1_2",0);
            sm2_2= cdelt2 * ValueCheck.getDoubleValue(header, "PC2_2",1);

        }
        // EAGIDL end else begin   ;cdelt and crota (the assumed default)
        else{
            double cdelt1, cdelt2, cosTheta, sinTheta, crota;

            cdelt1=ValueCheck.getDoubleValue(header, "CDELT1",1);
            cdelt2=ValueCheck.getDoubleValue(header, "CDELT2",1);

            crota = ValueCheck.getDoubleValue(header, "CROTA1",0);
            // CROTA1's result is passed as the third argument when CROTA2 is read, so CROTA2 takes
            // over when it is present.
            crota = ValueCheck.getDoubleValue(header, "CROTA2",crota);

            cosTheta = Math.cos( Math.toRadians(crota) );
            sinTheta = Math.sin( Math.toRadians(crota) );
            // Rotation by crota, with each axis scaled. For example, CDELT 2 on both axes and
            // crota 90 give sm1_1 = 0, sm2_1 = 2, sm1_2 = -2, sm2_2 = 0, and the determinant is 4.
            sm1_1= cdelt1 * cosTheta;
            sm2_1= cdelt1 * sinTheta;
            sm1_2= -cdelt2 * sinTheta;
            sm2_2= cdelt2 * cosTheta;
        }
        // EAGIDL endelse

        // EAGinv sm
        smDeterminant = sm1_1*sm2_2 - sm2_1*sm1_2;
        // Double.MIN_VALUE is the smallest positive double, so only an exactly zero determinant is
        // rejected here.
        if( Math.abs(smDeterminant) < Double.MIN_VALUE ){
        	throw new IllegalArgumentException("singular matrix:  smDeterminant=" + smDeterminant);
        }
        // The 2x2 inverse is the adjugate divided by the determinant.
        invSm1_1=sm2_2/smDeterminant;
        invSm1_2=-sm1_2/smDeterminant;
        invSm2_1=-sm2_1/smDeterminant;
        invSm2_2=sm1_1/smDeterminant;
    }	

    public SphericalCoordinate forward(Coordinate coordinate){
        final double dx = coordinate.getX() - crpix1;
        final double dy = coordinate.getY() - crpix2;
        // EAGIDL WcsInfoCoords.x=dx*sm[0,0] + dy*sm[0,1] + crval[0]
        // EAGIDL WcsInfoCoords.y=dx*sm[1,0] + dy*sm[1,1] + crval[1]
        SphericalCoordinate retval = new SphericalCoordinate(crval1 + sm1_1*dx + sm1_2*dy, crval2 + sm2_1*dx + sm2_2*dy);
        return retval;
    }
    
    public void forwardInPlace(Coordinate coordinate){
        final double dx = coordinate.getX() - crpix1;
        final double dy = coordinate.getY() - crpix2;
        // EAGIDL WcsInfoCoords.x=dx*sm[0,0] + dy*sm[0,1] + crval[0]
        // EAGIDL WcsInfoCoords.y=dx*sm[1,0] + dy*sm[1,1] + crval[1]
        double x = crval1 + sm1_1*dx + sm1_2*dy;
        double y = crval2 + sm2_1*dx + sm2_2*dy;
        coordinate.setX(x);
        coordinate.setY(y);
    }

    public Coordinate inverse(SphericalCoordinate coordinate){
        double dx = coordinate.getLongitude() - crval1;
        // forward keeps the longitude in [0,360), so an x just below zero comes back near 360.
        if( dx > 180.0 )dx -= 360.0;
        else if( dx < -180.0 )dx += 360.0;
        final double dy = coordinate.getLatitude() - crval2;
        Coordinate retval = new Coordinate(crpix1 + invSm1_1*dx + invSm1_2*dy, crpix2 + invSm2_1*dx + invSm2_2*dy);
        return retval;
    }
    
    public void inverseInPlace(Coordinate coordinate){
        // Pure plane inverse with no longitude wrap, matching forwardInPlace.
        final double dx = coordinate.getX() - crval1;
        final double dy = coordinate.getY() - crval2;
        double x = crpix1 + invSm1_1*dx + invSm1_2*dy;
        double y = crpix2 + invSm2_1*dx + invSm2_2*dy;
        coordinate.setX(x);
        coordinate.setY(y);
    }

    public void toHeader(Header header){
    	
    	// Old CDELT, CROTA and PC cards are removed first, so the CD cards written below are the
    	// only matrix description left. A later fromHeader therefore takes the CD branch.
    	HUtil.eraseWcsInfo(header);
    	
    	HUtil.replaceKeywordValue(header, "CTYPE1", "LINEAR", "");
    	HUtil.replaceKeywordValue(header, "CTYPE2", "LINEAR", "");
    	HUtil.replaceKeywordValue(header, "CRPIX1", crpix1, "");
    	HUtil.replaceKeywordValue(header, "CRPIX2", crpix2, "");
    	HUtil.replaceKeywordValue(header, "CRVAL1", crval1, "");
    	HUtil.replaceKeywordValue(header, "CRVAL2", crval2, "");
    	HUtil.replaceKeywordValue(header, "CD1_1", sm1_1, "");
    	HUtil.replaceKeywordValue(header, "CD1_2", sm1_2, "");
    	HUtil.replaceKeywordValue(header, "CD2_1", sm2_1, "");
    	HUtil.replaceKeywordValue(header, "CD2_2", sm2_2, "");
    }

    @Override
    public String toString(){
        String retval = "TransformLinear with crpix1=" + crpix1 + " crpix2=" + crpix2 + " crval1=" + crval1 + " crval2=" + crval2 +
        " sm1_1=" + sm1_1 + " sm1_2=" + sm1_2 + " sm2_1=" + sm2_1 + " sm2_2=" + sm2_2;
        return retval;
    }
    
    public boolean equals(TransformLinear that){
        // Exact double comparison of the eight forward parameters; the inverse fields derive from
        // them, so they are not compared.
        if( this.crpix1 != that.crpix1 )return false;
        if( this.crpix2 != that.crpix2 )return false;
        if( this.crval1 != that.crval1 )return false;
        if( this.crval2 != that.crval2 )return false;
        if( this.sm1_1 != that.sm1_1 )return false;
        if( this.sm1_2 != that.sm1_2 )return false;
        if( this.sm2_1 != that.sm2_1 )return false;
        if( this.sm2_2 != that.sm2_2 )return false;
        return true;
    }
    
    public double arcsecPerPixel(){
        // flipped axes give a negative determinant
        final double degreesPerPixel = Math.sqrt(Math.abs(this.smDeterminant));
        return degreesPerPixel*3600.0;
    }

	public String getDescription() {
		return "linear transform";
	}
	
	public AffineTransform getForward(){
		final double m00 = this.sm1_1;
		final double m01 = this.sm1_2;
		// The reference offsets are folded into the translation, so x' = crval1 + sm1_1·(x −
		// crpix1) + sm1_2·(y − crpix2).
		final double m02 = this.crval1 - sm1_1*crpix1 - sm1_2*crpix2;
		final double m10 = this.sm2_1;
		final double m11 = this.sm2_2;
		final double m12 = this.crval2 - sm2_1*crpix1 - sm2_2*crpix2;
		// The java.awt.geom.AffineTransform constructor takes its entries column by column (m00,
		// m10, m01, m11, m02, m12), hence this argument order.
		AffineTransform retval = new AffineTransform(m00, m10, m01, m11, m02, m12); // swapped01,10
		return retval;
	}
	
	public AffineTransform getInverse(){
		final double m00 = this.invSm1_1;
		final double m01 = this.invSm1_2;
		// The same folding for the inverse: pixel = crpix + invSm·(world − crval).
		final double m02 = this.crpix1 - invSm1_1*crval1 - invSm1_2*crval2;
		final double m10 = this.invSm2_1;
		final double m11 = this.invSm2_2;
		final double m12 = this.crpix2 - invSm2_1*crval1 - invSm2_2*crval2;
		AffineTransform retval = new AffineTransform(m00, m10, m01, m11, m02, m12); // swapped01,10
		return retval;
	}

}
