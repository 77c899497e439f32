/*
 * Base for crosstalk transformations that share one static source image.
 */
package gov.velvetro.eag.sim.pixel;

public abstract class PixelValueTransformationCrosstalk  implements PixelValueTransformation {
	public static PixeledImage cross = null;
}
