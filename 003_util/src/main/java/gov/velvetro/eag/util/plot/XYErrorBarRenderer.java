package gov.velvetro.eag.util.plot;

import org.jfree.chart.renderer.xy.XYErrorRenderer;

/**
 * Draws the points of an XYErrorBarSeriesCollection with their vertical error bars.
 */
public class XYErrorBarRenderer extends XYErrorRenderer {
	private static final long serialVersionUID = 1L;
}
