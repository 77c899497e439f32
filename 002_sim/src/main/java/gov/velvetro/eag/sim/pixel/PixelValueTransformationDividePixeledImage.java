package gov.velvetro.eag.sim.pixel;

import java.io.PrintStream;

/**
 * This PixelValueTransformation divides each pixel value by
 * the value of a PixeledImage at the same row and column.
 * Without a PixeledImage it returns the value unchanged.
 * For another example, see PixelValueTransformationGainPiecewiseLinear()
 */
public class PixelValueTransformationDividePixeledImage implements PixelValueTransformation {
	String name = "unknown";
	private PixeledImage pixeledImage = null;
	

	public PixelValueTransformationDividePixeledImage(PixeledImage pixeledImage, String name) {
		this.pixeledImage = pixeledImage;
		this.name = name;	
	}
	
	public PixelValueTransformationDividePixeledImage() {
		this(null, "identity");
	}

	/**
	 * A null image makes this the identity. Otherwise x is divided by the image value at the same
	 * row and col; for example, 200 over 0.8 gives 250.
	 */
	public double transform(double x, double row, double col) {
		if(pixeledImage == null) {
			return x;
		}
		else {
			return x/pixeledImage.getByRowCol(row, col);
		}
	}

	public String getName() {
		return name;
	}

	public void report(PrintStream ps) {
		ps.println("      name=" + name + "  divide pixeledImage=" + pixeledImage);
	}
}
