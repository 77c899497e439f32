package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.wcs.SphericalCoordinate;

/**
 * interface for coordinate generator
 */
public interface CoordinateGenerator extends Iterable<SphericalCoordinate> {
	/**
	 * Implementations iterate over sky coordinates and report the solid angle they cover. depth is
	 * a fixed value shared by all of them.
	 */
	public static final int depth = 13;
	/**
	 * produce number of square radians generator represents
	 * @return number of square radians generator represents
	 */
	double steradians();
	/**
	 * produce a deep copy
	 * @return deep copy
	 */
	CoordinateGenerator copy();
	/**
	 * @return seed that this Coordinate was made with
	 */
	public int getISeed();
}
