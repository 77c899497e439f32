/*
 * Sends each pixel to one of several transformations chosen by its column, where splitColumns
 * holds the boundaries between neighbouring regions. report calls report on every wrapped
 * transformation in array order.
 */
package gov.velvetro.eag.sim.pixel;

import java.io.PrintStream;

/**
 * PixelValueTransformation applied to different regions,
 * split by column.
 */
public class PixelValueTransformationSplit implements PixelValueTransformation {

	int[] splitColumns;
	PixelValueTransformation[] pvts;
	
	public PixelValueTransformationSplit(int[] splitColumns, PixelValueTransformation[] pvts) {
		// Each boundary separates two regions, so n boundaries need n+1 transformations.
		if(splitColumns.length + 1 != pvts.length) {
			throw new Error("length of splitColumns=" + splitColumns.length + " must be one less than length of pvts=" + pvts.length);
		}
		this.splitColumns = splitColumns;
		this.pvts = pvts;
	}


	@Override
	public String getName() {
		return "PixelValueTransformationSplit";
	}

	@Override
	public void report(PrintStream ps) {
		for(PixelValueTransformation pvt : pvts) {
			pvt.report(ps);
		}

	}

	@Override
	public double transform(double x, double row, double col) {
		int i = 0;
		// The first boundary greater than col picks the region; with {100,200}, column 150 uses
		// pvts[1] and column 250 falls through to pvts[2].
		for(int splitColumn : splitColumns) {
			if(col < splitColumn) {
				return pvts[i].transform(x, row, col);
			}
			i++;
		}
		return pvts[i].transform(x, row, col);
	}

}
