/*
 * Holds a point on the unit sphere both as a unit vector (x, y, z) and as longitude and latitude
 * in degrees. Every mutator (the set methods, init and the rotations) updates the vector and then
 * calls calculateLongitudeLatitude, which keeps the two forms matched. On top of this the class
 * gives angular separation, arcsecond offsets, the solid angle of a longitude–latitude box,
 * equatorial to galactic rotation, a HEALPix ring pixel index through PixTools, and a seed built
 * from the coordinate bits.
 */
package gov.velvetro.eag.wcs;

import gov.velvetro.eag.healpix.PixTools;

import java.awt.geom.Point2D;

import javax.vecmath.Vector3d;

public class SphericalCoordinate {
	/*
		long and lat in degrees

		assume that angular distances are comparatively small, so that we do not
		have to worry about arcs which cross the north pole
	*/
	private double x;
	/**
	 * The components of the unit vector; the degree fields are always derived from them.
	 */
	private double y;
	private double z;
	private double longitude;
	private double latitude;
	
	/**
	 * Substrings looked for inside a CTYPE string, so "RA---TAN" counts as a longitude and
	 * "DEC--TAN" as a latitude.
	 */
	private static String[] longitudeTypes = {"RA","LONG"};
	private static String[] latitudeTypes = {"DEC","LAT"};
	
	/**
	 * Per-component limit used by equals on the unit vector.
	 */
	private static double tolerance = 1e-15;   // appropriate for 64bit Real, about 15 significant digits
	
	private static final PixTools pixTools = new PixTools();
	
	/**
	 * Worked out once, when the class loads, by parsing the sexagesimal strings through
	 * degreesFromHMS and degreesFromDMS.
	 */
	public static final double raGalacticNorthPole = degreesFromHMS("12:51:26.282");
	public static final double decGalacticNorthPole = degreesFromDMS("27:07:42.01");
	/** galactic longitude of the north celestial pole (J2000), degrees */
	public static final double longitudeNorthCelestialPole = 122.93192;

	public SphericalCoordinate(double longitude, double latitude){
		init(longitude, latitude);
	}

	/**
	 * 
	 * @param xyz  length 3
	 */
	public void set(double[] xyz){
        // The input does not need unit length: it is divided by its norm. A zero vector divides by
        // zero and leaves NaN components.
        x = xyz[0];
        y = xyz[1];
        z = xyz[2];
        double norm = Math.sqrt(x*x + y*y + z*z);
        x/=norm;
        y/=norm;
        z/=norm;
        calculateLongitudeLatitude();
	}
	/**
	 * 
	 * @param longitude in degrees
	 * @param latitude in degrees
	 */
	public void set(double longitude, double latitude){
		init(longitude, latitude);
	}

	public SphericalCoordinate(double coord1, String ctype1, double coord2, String ctype2){
		// Finds which argument is the longitude from the CTYPE strings, so the pair may come in
		// either order.
		if( longitudeLatitude(ctype1, ctype2) ){
			init(coord1, coord2);
		}
		else{
			init(coord2, coord1);
		}
	}

	public SphericalCoordinate(double[] xyz){
		set(xyz);
	}



	/**
	 * Returns true for the order (longitude, latitude) and false for (latitude, longitude). Throws
	 * an Error if neither order matches, for example when both types name a longitude.
	 */
	private boolean longitudeLatitude(String ctype1, String ctype2){
		boolean flag;
		boolean ctype1IsLongitude = isLongitude(ctype1);
		boolean ctype2IsLatitude = isLatitude(ctype2);
		if( ctype1IsLongitude && ctype2IsLatitude ){
			flag = true;
		}
		else{
			boolean ctype2IsLongitude = isLongitude(ctype2);
			boolean ctype1IsLatitude = isLatitude(ctype1);
			if( ctype1IsLatitude && ctype2IsLongitude ){
				flag = false;
			}
			else{
				throw new Error("can not figure out which is longitude and latitude:  ctype1=" + ctype1 + " ctype2=" + ctype2);
			}
		}
		return flag;
	}

	private boolean isLongitude(String ctype){
		boolean retval=false;
		for(String type : longitudeTypes){
			// Plain substring test: any ctype that contains "RA" or "LONG" anywhere counts.
			if( ctype.contains(type) ){
				retval = true;
				break;
			}
		}
		return retval;
	}
	
	private boolean isLatitude(String ctype){
		boolean retval=false;
		for(String type : latitudeTypes){
			if( ctype.contains(type) ){
				retval = true;
				break;
			}
		}
		return retval;
	}
	
	private void init(double longitudeIn, double latitudeIn){
		double longitudeRad = longitudeIn*Math.PI/180.0;
		double latitudeRad = latitudeIn*Math.PI/180.0;

		// Taking the absolute value folds a latitude past a pole back onto the sphere. For
		// example, latitude 100 gives rho = |cos 100°| and z = sin 100°, which
		// calculateLongitudeLatitude then reads back as latitude 80 with the same longitude.
		double rho = Math.abs( Math.cos(latitudeRad) );
		x = rho * Math.cos(longitudeRad);
		y = rho * Math.sin(longitudeRad);
		z = Math.sin(latitudeRad);
		calculateLongitudeLatitude();
	}

	private void calculateLongitudeLatitude(){
		// asin gives latitude in [-90, 90]. atan2 gives longitude in (-180, 180], and the next
		// line moves it to [0, 360); for example, -10 becomes 350.
		latitude = Math.asin(z)* 180.0/Math.PI;
		longitude = Math.atan2(y,x)*180.0/Math.PI;
		if( longitude < 0 )longitude += 360.0;
	}

	public double getLongitude(){
		return longitude;
	}

	public double getLatitude(){
		return latitude;
	}

	public boolean equals(SphericalCoordinate that){
		// Compares the unit vectors and not the degree fields, so points at a pole with different
		// longitudes still compare equal.
		if( (Math.abs( this.x - that.x) > tolerance) ||
				(Math.abs( this.y - that.y) > tolerance) ||
				(Math.abs( this.z - that.z) > tolerance) ){
			return false;
		}
		else{
			return true;
		}
	}

	@Override
	public String toString(){
		String retval = super.toString() + " long=" + getLongitude() + " lat=" + getLatitude();
		return retval;
	}

	/**
	 * 
	 * @param that
	 * @return separation angle in degrees,  0.0-180.0
	 */
	public double separation(SphericalCoordinate that){
		double dotProduct = this.x*that.x + this.y*that.y + this.z*that.z;
		double theta;
		// Rounding can push the dot product of two unit vectors just past ±1, where acos would
		// return NaN. The clamp maps those cases to 0 or 180 degrees.
		if( dotProduct >= 1.0 ){
			theta = 0.0;
		}
		else if( dotProduct <= -1.0 ){
			theta = 180.0;
		}
		else{
			theta = Math.toDegrees(Math.acos(dotProduct));
		}
		return theta;
	}

	/**
	 * Offsets from this point to that one, in arcseconds. The longitude difference is wrapped into
	 * [-180, 180] and scaled by cos of this point's latitude. For example, going from 359 to 1
	 * gives -358, wrapped to 2 degrees, which is 7200·cosDec arcsec.
	 */
	public Point2D.Double delta(SphericalCoordinate that){
		double cosDec = Math.cos(Math.toRadians(this.getLatitude()));
		double deltaRa = that.getLongitude() - this.getLongitude();
		if( deltaRa < -180.0 )deltaRa += 360.0;
		else if( deltaRa > 180.0 )deltaRa -= 360.0;
		deltaRa *= (3600.0*cosDec);
		double deltaDec = that.getLatitude() - this.getLatitude();
		deltaDec *= 3600.0;
		Point2D.Double retval = new Point2D.Double(deltaRa, deltaDec);
		return retval;
	}

	/**
	 * 
	 * @param min
	 * @param max
	 * @return solid angle in steradians
	 */
	public static double steradians(SphericalCoordinate min, SphericalCoordinate max){
		double ra1 = min.getLongitude();
		double ra2 = max.getLongitude();

		double dec1 = min.getLatitude();
		double dec2 = max.getLatitude();

		// A max longitude below the min longitude is read as a box that crosses 0. For example,
		// ra1 = 350 and ra2 = 10 give 340/360, and 1 - 340/360 is the 20-degree share.
		double raFraction = Math.abs(ra2 - ra1)/360.0;
		if( ra2 < ra1 )raFraction = 1.0 - raFraction;

		// Integrating cos(dec) over latitude gives the difference of the sines; 2π·raFraction is
		// the longitude width in radians.
		double integral = Math.abs( Math.sin(dec2*Math.PI/180.0) - Math.sin(dec1*Math.PI/180.0) );

		double steradians = 2.0*Math.PI*raFraction*integral;

		return steradians;
	}

	public double getX(){
		return x;
	}

	public double getY(){
		return y;
	}

	public double getZ(){
		return z;
	}

	public SphericalCoordinate copy(){
		// The copy is rebuilt from longitude and latitude, so its vector is recomputed through
		// trigonometry and not copied bit for bit.
		SphericalCoordinate retval = new SphericalCoordinate(longitude, latitude);
		return retval;
	}

	public static double degreesFromDMS(double degrees, double minutes, double seconds){
		// copySign keeps the sign of a negative zero, so "-0:30:00" gives -0.5 and not +0.5. The
		// minutes and seconds take the sign of the degrees.
		double sign = (Math.copySign(1.0, degrees) < 0) ? -1.0 : 1.0;
		double retval = degrees + sign*(minutes/60.0 + seconds/3600.0);
		return retval;
	}

	public static double degreesFromHMS(double hours, double minutes, double seconds){
		double retval = 15.0 * (hours + minutes/60.0 + seconds/3600.0);
		return retval;
	}

	/**
	 * 
	 * @param string in format hh:mm:ss.sss format
	 * @return the corresponding angle in degrees (hours * 15)
	 */
	public static double degreesFromHMS(String string){
		// Needs exactly the colon form with at least three fields; fewer fields throw
		// ArrayIndexOutOfBoundsException, and bad numbers throw NumberFormatException.
		String[] tokens = string.split(":");
		double h = Double.parseDouble(tokens[0]);
		double m = Double.parseDouble(tokens[1]);
		double s = Double.parseDouble(tokens[2]);

		return degreesFromHMS(h,m,s);
	}

	public static double degreesFromDMS(String string){
		String[] tokens = string.split(":");
		double d = Double.parseDouble(tokens[0]);
		double m = Double.parseDouble(tokens[1]);
		double s = Double.parseDouble(tokens[2]);

		return degreesFromDMS(d,m,s);
	}
	
	// some loss of info: only the low 31 bits of each 64bit double are used
	// use mask of 1010..01.. and  .. 101010.., to minimize number of bits to fill
	/**
	 * 
	 * @param base
	 * @return good psuedo random seed based on longitude and latitude
	 */
	public int getSeed(final int base){
        final long lonBitsLong = Double.doubleToLongBits(longitude);
		final long latBitsLong = Double.doubleToLongBits(latitude);
		
		final int allMask = Integer.MAX_VALUE;
		final int lonBitsInt = (int)( lonBitsLong & allMask );
		final int latBitsInt = (int)(latBitsLong & allMask);
		
		final int lonMask = 0x55555555;
		final int latMask = 0x2AAAAAAA;
		
		// The longitude mask keeps the even bit positions and the latitude mask keeps the odd
		// ones, so the OR merges them without overlap. XOR with base then varies the seed for each
		// caller.
		final int lon = lonBitsInt & lonMask;
		final int lat = latBitsInt & latMask;
		
		int retval = (lon | lat) ^ (base & allMask);
		
		return retval;
	}
	
	/**
	 * 
	 * @param d  degrees
	 */
	public void rotateZ(final double d){
		// Adding to longitude and calling init turns the point about the z axis and brings
		// longitude back into [0, 360).
		longitude += d;
        init(longitude,latitude);
	}
	
	/**
	 * right hand rule around x axis
	 * @param theta
	 */
	public void rotateX(final double theta){
		final double ct = Math.cos(Math.toRadians(theta));
		final double st = Math.sin(Math.toRadians(theta));
		// tempY holds the new y so that the z update can still use the old y.
		double tempY = this.y * ct - this.z * st;
		this.z = this.y * st + this.z*ct;
		this.y = tempY;
		
		calculateLongitudeLatitude();
	}
	
	/**
	 * right hand rule around y axis
	 * @param theta
	 */
	public void rotateY(final double theta){
		final double ct = Math.cos(Math.toRadians(theta));
		final double st = Math.sin(Math.toRadians(theta));
		final double temp = this.z * ct - this.x * st;
		this.x = this.z * st + this.x*ct;
		this.z = temp;
		calculateLongitudeLatitude();
	}
	
	public void equatorialToGalactic(){
		// Order matters: rotate about z, then y, then z. galacticToEquatorial undoes this in
		// reverse order with negated angles.
		rotateZ(-raGalacticNorthPole);
		rotateY(decGalacticNorthPole - 90.0);
		rotateZ(longitudeNorthCelestialPole - 180.0);
	}
	
	/**
	 * Runs the steps of equatorialToGalactic in reverse order with negated angles.
	 */
	public void galacticToEquatorial(){
		rotateZ(180.0 - longitudeNorthCelestialPole);
		rotateY(90.0 - decGalacticNorthPole);
		rotateZ(raGalacticNorthPole);
	}
	
	public long getIpix_ring(final int nSide){
		// The unit vector is passed to PixTools.vect2pix_ring for the given nSide.
		Vector3d vector = new Vector3d(x,y,z);
		long retval = pixTools.vect2pix_ring(nSide, vector);
		return retval;
	}
}
