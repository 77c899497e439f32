package gov.velvetro.eag.util.plot;

import org.jfree.data.xy.YIntervalSeries;

/**
 * A series of points with vertical error bars: add(x, y, yLow, yHigh).
 */
public class XYErrorBarSeries extends YIntervalSeries {
	private static final long serialVersionUID = 1L;

	public XYErrorBarSeries(String name) {
		super(name);
	}
}
