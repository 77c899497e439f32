package gov.velvetro.eag.util.plot;

import java.util.ArrayList;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * One series of data with its error bars (plus/minus). errors holds, item by item, the offset of
 * the upper end as X and of the lower end as Y, both added to the data's y; null when the data
 * have no error bars.
 */
public class XYPM {
	public XYSeries data;
	public XYSeries errors;

	public XYPM(XYSeries data, XYSeries errors) {
		this.data = data;
		this.errors = errors;
	}

	/**
	 * @return one XYPM without error bars for each series of the collection, in order
	 */
	public static ArrayList<XYPM> makeXYPMs(XYSeriesCollection xysc) {
		ArrayList<XYPM> retval = new ArrayList<XYPM>();
		for (int i = 0; i < xysc.getSeriesCount(); i++) {
			retval.add(new XYPM(xysc.getSeries(i), null));
		}
		return retval;
	}
}
