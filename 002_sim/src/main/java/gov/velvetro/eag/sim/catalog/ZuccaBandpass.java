package gov.velvetro.eag.sim.catalog;

// Bandpasses for the Zucca generator; only V is handled there
public enum ZuccaBandpass {
	/**
	 * Zucca accepts only V. Any other value makes its constructor throw.
	 */
	U, B, V, R, I
}
