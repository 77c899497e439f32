package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.wcs.SphericalCoordinate;

/** generate morphologies.  See MorphologyGeneratorFromCatalog for code that uses a catalog
 * to create the Morphology.
 */
public interface MorphologyGenerator {
	/**
	 * @return next Morphology
	 */
	public Morphology next(boolean highRedshift);
	
	/**
	 * Each implementation defines what a copy shares with its source.
	 */
	public MorphologyGenerator copy();
	public int getISeed();
	/**
	 * The catalog generator uses only the position.
	 */
	public Morphology next(SphericalCoordinate center, double redshift, double absoluteMagnitude);
}
