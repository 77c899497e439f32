/*
 * Plane transform that rewrites a Coordinate in place, with a label.
 */
package gov.velvetro.eag.wcs;

public interface TransformPlanar {
	void forwardInPlace(Coordinate c);
	String getDescription();
}
