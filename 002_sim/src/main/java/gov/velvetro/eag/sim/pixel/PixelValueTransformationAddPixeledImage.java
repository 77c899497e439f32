package gov.velvetro.eag.sim.pixel;

import java.io.PrintStream;

/**
 * 
 * An example of an instance of PixelValueTransformation.
 * <p>
 * This class adds the value of a PixeledImage at the given row and column
 * to the pixel values passed to it.  Without an image, values pass unchanged.
 * <p>
 * The intention is that images may be passed to this class to be added in to the images
 * being simulated.
 *
 * 
 */
public class PixelValueTransformationAddPixeledImage implements PixelValueTransformation {
	String name="unknown";
	private PixeledImage pixeledImage=null;
	
	public PixelValueTransformationAddPixeledImage(PixeledImage pixeledImage,String name) {
		this.pixeledImage=pixeledImage;
		this.name=name;
	}
	
	public PixelValueTransformationAddPixeledImage() {
		// With no image, transform returns its input unchanged.
		this(null,"identity");
	}

	@Override
	public double transform(double x, double row, double col) {
		// A null image makes this an identity, which the no-argument constructor relies on.
		if (pixeledImage==null) return x;
		// Row and column are passed through as given, possibly fractional.
		return x+ pixeledImage.getByRowCol(row,col);
	}

	@Override
	public String getName() {
		return name;
	}
	
	public void report(PrintStream ps) {
		// Prints the image through its toString, or null when there is none.
		ps.println("      name="+name+"  add pixeledImage="+pixeledImage);
	}
}
