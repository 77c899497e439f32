/*
 * Satisfies MorphologyGenerator without producing anything: both next methods return null and
 * getISeed returns 0.
 */
package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.wcs.SphericalCoordinate;

// placeholder generator: every method returns a default value
public class MorphologyGeneratorSDSSImageCosmosSize implements MorphologyGenerator {

	public MorphologyGeneratorSDSSImageCosmosSize() {
	}

	@Override
	public MorphologyGenerator copy() {
		// copy gives null rather than a new generator, so callers get no usable copy.
		return null;
	}

	@Override
	public int getISeed() {
		return 0;
	}

	@Override
	public Morphology next(boolean highRedshift) {
		return null;
	}

	@Override
	public Morphology next(SphericalCoordinate center,
			double redshift,
			double absoluteMagnitude) {
		return null;
	}

}
