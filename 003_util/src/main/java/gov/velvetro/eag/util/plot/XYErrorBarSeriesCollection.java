package gov.velvetro.eag.util.plot;

import org.jfree.data.xy.YIntervalSeriesCollection;

/**
 * A dataset of XYErrorBarSeries, drawn with an XYErrorBarRenderer.
 */
public class XYErrorBarSeriesCollection extends YIntervalSeriesCollection {
	private static final long serialVersionUID = 1L;
}
