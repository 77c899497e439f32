/*
 * Replaces each pixel value with the value of the shared crosstalk image at an offset position;
 * the input value is ignored.
 */
package gov.velvetro.eag.sim.pixel;

import java.io.PrintStream;

public class PixelValueTransformationCrosstalkShift  extends PixelValueTransformationCrosstalk {
	
	private int dRow=0;
	private int dCol=0;
	
	private String name="unnamed";
	
	public PixelValueTransformationCrosstalkShift(int dRow, int dCol, String name) {
		this.dRow = dRow;
		this.dCol = dCol;
		this.name = name;
	}

	@Override
	public double transform(double x, double row, double col) {
		// cross must be set before this is called; with dRow=1 and dCol=-2, position (10,5) reads
		// (11,3).
		return cross.getByRowCol(row + dRow, col + dCol);
	}


	@Override
	public String getName() {
		return name;
	}

	@Override
	public void report(PrintStream ps) {
	}
	

}
