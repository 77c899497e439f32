/*
 * Hands back the single Morphology it was built with from both next methods, ignoring every
 * argument.
 */
package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.wcs.SphericalCoordinate;

/** provides no randomness.  Always returns the same morphology.
 * useful for simple testing
 * 
 *
 */
public class MorphologyGeneratorConstant implements MorphologyGenerator {
	
	/**
	 * This instance is not copied: copy and next share it, so rotating or shearing a result
	 * changes all later results.
	 */
	Morphology morphology;

	public MorphologyGeneratorConstant(Morphology morphology) {
		this.morphology = morphology;
	}
	
	public MorphologyGenerator copy() {
		return new MorphologyGeneratorConstant(morphology);
	}

	public int getISeed() {
		return 0;
	}

	public Morphology next(boolean highRedshift) {
		return morphology;
	}

	public Morphology next(SphericalCoordinate center, double redshift, double absoluteMagnitude) {
		return morphology;
	}

}
