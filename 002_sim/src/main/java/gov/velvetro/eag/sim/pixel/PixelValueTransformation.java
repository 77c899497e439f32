package gov.velvetro.eag.sim.pixel;

import java.io.PrintStream;

/** 
 * PixelValueTransformation is an interface for classes which modify simulated or
 * actual pixel values. Examples include the following:
 * 
 * <ul>
 * <li>constant gain	</li>
 * <li>quantum efficiency	</li>
 * <li>gaussian read noise	</li>
 * <li>adding a constant or an image	</li>
 * </ul>
 * <p>
 * PixelValueTransformation allows users to insert instances of their
 * own code into the pixel transformation process.
 * 
 */
public interface PixelValueTransformation {

	/**
	 * Transforms a pixel value.
	 * 
	 * @param flux     the pixel value.
	 * @param x        the row of the pixel in the detector image/array.
	 * @param y        the column of the pixel in the detector image/array.
	 * 
	 * @return  the transformed pixel value.
	 */

	public double transform(double flux,double x,double y);
	
	/**
	 * A label given at construction by the implementations shown, printed by report.
	 */
	public String getName();
	
	/**
	 * PixelDetector.report calls this once for each entry in a chain.
	 */
	public void report(PrintStream ps);

}
