package gov.velvetro.eag.util.densityEstimate;

import cern.colt.list.DoubleArrayList;

import flanagan.analysis.ErrorProp;

import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.util.plot.JFreeChartUtil;
import gov.velvetro.eag.util.yanny.Table;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.freehep.math.minuit.MnMigrad;
import org.freehep.math.minuit.MnUserParameters;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import uk.ac.starlink.table.DefaultValueInfo;
import uk.ac.starlink.table.DescribedValue;
import uk.ac.starlink.table.RowListStarTable;

/**
 * In addition to the binned bin contents this class
 * simplifies histogram bin indexing, maintains underflow and overflow
 * contents and plots the underlying histogram for ease of
 * development.
 */
@SuppressWarnings("rawtypes")
public class Histogram {
	/**
	 * Title to be used when charting the histogram
	 */
	String title;
	
	/**
	 * x-axis title to be used when charting the histogram
	 */
	String xAxisLabel;
	
	/**
	 * y-axis title to be used when charting the histogram
	 */
	String yAxisLabel;
	
	/**
	 * number of bins
	 */
	int nBin;
	
	/**
	 * number of calls to {@link #fill(double)}
	 */
	int nFill;
	
	/**
	 * minimum x-value
	 */
	double min;
	
	/**
	 * maximum x-sale
	 */
	double max;
	
	/**
	 * number of undefined values;
	 */
	double undefined;
	
	/**
	 * number of underflow
	 */
	double underflow;
	
	/**
	 * number of overflow
	 */
	double overflow;
	
	/**
	 * width of each bin
	 */
	double binSize;
	
	/**
	 * contents of this histogram
	 */
	double[] contents;

	/**
	 * set by {@link #setIncludeZero(boolean)}. If false for all plotted histograms, then
	 * a linear y-axis is fitted to the range of the plotted values
	 */
	boolean includeZero = true;

	/**
	 * chi2 resulting from the most recent "fit". NaN until a fit is done
	 */
	double fitChi2 = Double.NaN;

	/**
	 * if set to true requests
	 * {@link #getXySeries(boolean, double)} to divide each bin value by the
	 * bin width when converting to x-y data for plotting by JFreeChart. If
	 * set to false, no such normalization is done. Default = false
	 */
	boolean plotNormalizeByBinWidth = false;

	/**
	 * default constructor for use by subclasses
	 */
	protected Histogram() {
	}

	public void setIncludeZero(boolean includeZeroIn) {
		this.includeZero = includeZeroIn;
	}
	
	/**
	 * most common constructor
	 * @param titleIn		title to be put on chart
	 * @param xAxisLabelIn	x-axis label to be put on chart
	 * @param yAxisLabelIn	y-axis label to be put on chart
	 * @param nBinIn		number of bins in this histogram
	 * @param minIn			x-value defining the left edge of the first bin
	 * @param maxIn			x-value defining the right edge of the last bin
	 */
	public Histogram(
			String titleIn, 
			String xAxisLabelIn, 
			String yAxisLabelIn, 
			int nBinIn, 
			double minIn, 
			double maxIn) {
		init(
				titleIn,
				xAxisLabelIn,
				yAxisLabelIn,
				nBinIn,
				minIn,
				maxIn);
	}

	/**
	 * common code for initialization of this object
	 */
	private void init(String titleIn, String xAxisLabelIn, String yAxisLabelIn, int nBinIn, double minIn,
			double maxIn) {
		nBin = nBinIn;
		if(nBin <= 0) {
			throw new Error("nBin must be > 0 but nBin=" + nBin);
		}
		min = minIn;
		max = maxIn;
		// Reversed bounds are accepted and swapped.
		if(min >= max) {
			// swap
			max = minIn;
			min = maxIn;
		}
		setTitle(titleIn);
		xAxisLabel = xAxisLabelIn;
		yAxisLabel = yAxisLabelIn;
		binSize = (max - min)/nBin;
		underflow = 0;
		overflow = 0;
		contents = new double[ nBin ];
	}
	
	/**
	 * Constructs a new object from a {@link RowListStarTable} previously
	 * created by {@link #getRlst(FitFunction)}.
	 * @param rlst the {@link RowListStarTable} from which to deduce bin limits
	 * (all bins must have the same width) and contents.
	 */
	public Histogram(RowListStarTable rlst) {
		int iMinIndex = Table.getIndexByName(rlst, "min");
		int iMaxIndex = Table.getIndexByName(rlst, "max");
		int iContentsIndex = Table.getIndexByName(rlst, "contents");
		int nBinIn = (int) rlst.getRowCount();
		double thisBinSize;
		double min0 = ((Double) rlst.getRow(0)[iMinIndex]).doubleValue();
		double max0 = ((Double) rlst.getRow(0)[iMaxIndex]).doubleValue();
		double minIn = min0;
		// The upper edge is rebuilt from the first row's width, so every row must have that same
		// width. Example: a first row of min 0, max 0.5 and 4 rows give maxIn 2.0 and binSize 0.5.
		double maxIn = min0 + nBinIn * (max0 - min0);
		init(
				"",
				"",
				"",
				nBinIn, 
				minIn, 
				maxIn);
		double binMin;
		double binMax;
		for(int i=0; i<nBin; i++) {
			Object[] row = rlst.getRow(i);
			binMin = ((Double) row[iMinIndex]).doubleValue();
			binMax = ((Double) row[iMaxIndex]).doubleValue();
			thisBinSize = binMax - binMin;
			// Bin widths must match to an absolute 1e-12, so the check is stricter for wide bins
			// than its size suggests. Only the min, max and contents columns are read; the title
			// and labels stored by getRlst are not read back.
			if(Math.abs(thisBinSize - this.binSize) > 1.e-12) {
				throw new IllegalArgumentException("variable bin size:"
						+ "  i=" + i + " binSize=" + this.binSize + " thisBinSize=" + thisBinSize);
			}
			contents[i] = ((Double) row[iContentsIndex]).doubleValue();
		}
	}

	/**
	 * makes a duplicate of <code>source</code>
	 */
	public Histogram(Histogram source) {
		nBin=source.nBin;
		min=source.min;
		max=source.max;
		title=source.title;
		xAxisLabel = source.xAxisLabel;
		yAxisLabel = source.yAxisLabel;
		binSize = source.binSize;
		underflow=source.underflow;
		overflow=source.overflow;
		// contents is cloned, so filling either histogram does not change the other. undefined,
		// includeZero, plotNormalizeByBinWidth and fitChi2 keep their defaults in the copy.
		contents=source.contents.clone();
		nFill=source.nFill;
	}
	
	/**
	 * Set number of entries to zero and all bin contents to zero.
	 */
	public void clear() {
		// undefined is left unchanged here.
		underflow = 0;
		overflow = 0;
		nFill = 0;
		for(int i=0; i<contents.length; i++) {
			contents[i] = 0;
		}
	}
	
	/**
	 * put value x into a bin (or overflow/underflow) as appropriate
	 */
	public void fill(double x, double weight) {
		// This test must come first. NaN fails both comparisons below, and (int) NaN is 0, so
		// without it NaN would be added to bin 0. Infinities would otherwise go to underflow or
		// overflow rather than undefined.
		if(Double.isNaN(x) || Double.isInfinite(x)) {
			undefined += weight;
		}
		else if(x < min) {
			underflow += weight;
		} else if (x >= max) {
			overflow += weight;
		} else {
			int iBin = getBin(x);
			contents[iBin] += weight;
		}
		// nFill counts calls, not weight, so undefined, underflow, overflow and negative-weight
		// fills each add one.
		nFill++;
	}
	
	/**
	 * @return the integer zero based index for the bin for x.  If x is below the min value of
	 * this histogram Integer.MIN_VALUE is returned. If x is >= the max value of this histogram
	 * Integer.MAX_VALUE is returned.
	 */
	public int getBin(double x) {
		if(x < min) {
			return Integer.MIN_VALUE;
		} else if (x >= max) {
			return Integer.MAX_VALUE;
		} else {
			// x >= min here, so the cast truncates a non-negative quotient. Example: min 0,
			// binSize 0.5, x 1.2 gives bin 2.
			return (int) ((x - min)/binSize);
		}
	}
	
	/**
	 * see {@link #fill(double, double)}
	 */
	public void fill(double x) {
		fill(x, 1.0);
	}
	
	/**
	 * see {@link #fill(double)}
	 */
	public void fill(DoubleArrayList dal) {
		for(int i=0; i<dal.size(); i++) {
			this.fill(dal.get(i));
		}
	}
	
	/**
	 * @see #getChart(double, double, boolean)
	 */
	public JFreeChart getChart(boolean logarithmicRange) {
		// Adds half a bin of margin on each side.
		return getChart(min - binSize/2, max + binSize/2, logarithmicRange);
	}

	/**
	 * @param ff may be null
	 * @return a table representing the histogram contents and the fit if not null.
	 * @see #Histogram(RowListStarTable)
	 */
	@SuppressWarnings({ "unchecked", "null" })
	public RowListStarTable getRlst(FitFunction ff) {
		String rlstDef = "int iBin; double min; double max; double contents";
		if(ff != null) {
			rlstDef += "; double fit";
		}
		RowListStarTable retval = Table.makeBlankTable(rlstDef);
		for(int iBin=0; iBin<getNBin(); iBin++) {
			if(ff == null) {
				Object[] row = {
						iBin,
						getBinMin(iBin),
						getBinMax(iBin),
						getContents(iBin),
				};
				retval.addRow(row);
			} else {
				Object[] row = {
						iBin,
						getBinMin(iBin),
						getBinMax(iBin),
						getContents(iBin),
						ff.valueAt(getBinPos(iBin)),
				};
				retval.addRow(row);
			}
		}
		retval.setParameter(new DescribedValue(new DefaultValueInfo("title", String.class, "the title"), title));
		retval.setParameter(new DescribedValue(new DefaultValueInfo("xAxisLabel", String.class, "the xAxisLabel"), xAxisLabel));
		retval.setParameter(new DescribedValue(new DefaultValueInfo("yAxisLabel", String.class, "the yAxisLabel"), yAxisLabel));
		return retval;
	}
	/**
	 * @param xPlotMin the lowest x-value to be plotted
	 * @param xPlotMax the highest x-value to be plotted
	 * @return a {@link JFreeChart} it is being used to examine the data
	 */
	public JFreeChart getChart(double xPlotMin, double xPlotMax, boolean logarithmicRange) {
		Histogram[] list = {this};
		return getChart(
				list, 
				title, 
				xAxisLabel, 
				yAxisLabel, 
				xPlotMin, 
				xPlotMax, 
				logarithmicRange);
	}
	
	public static JFreeChart getChart(Histogram[] list, String title, boolean logarithmicRange) {
		String xAxisLabelTemp = "";
		String yAxisLabelTemp = "";
		if(list.length > 0) {
			xAxisLabelTemp = list[0].xAxisLabel;
			yAxisLabelTemp = list[0].yAxisLabel;
		}
		return getChart(
				list,
				title,
				xAxisLabelTemp,
				yAxisLabelTemp,
				getXMin(list),
				getXMax(list),
				logarithmicRange);
	}
	
	public static double getXMin(Histogram[] list) {
		// An empty list returns MAX_VALUE here and -MAX_VALUE from getXMax.
		double retval = Double.MAX_VALUE;
		for(Histogram hg : list) {
			retval = Math.min(retval, hg.min);
		}
		return retval;
	}
	
	public static double getXMax(Histogram[] list) {
		double retval = -Double.MAX_VALUE;
		for(Histogram hg : list) {
			retval = Math.max(retval, hg.max);
		}
		return retval;
	}
	
	public static JFreeChart getChart(
			Histogram[] list,
			String title,
			String xAxisLabel,
			String yAxisLabel,
			double xPlotMin,
			double xPlotMax, 
			boolean logarithmicRange) {
		return getChart(
				list, 
				null,
				title, 
				xAxisLabel, 
				yAxisLabel, 
				xPlotMin, 
				xPlotMax, 
				logarithmicRange);
	}
	
	/**
	 * @param ff fitFunction to be plotted on the same chart.  May be null.
	 * @return the chart of the histogram and the fit
	 */
	public static JFreeChart getChart(
			Histogram hg,
			FitFunction ff,
			String title,
			String xAxisLabel,
			String yAxisLabel,
			double xPlotMin,
			double xPlotMax,
			boolean logarithmicRange) {
		return getChart(
				new Histogram[] {hg},
				new FitFunction[] {ff},
				title, 
				xAxisLabel, 
				yAxisLabel, 
				xPlotMin, 
				xPlotMax, 
				logarithmicRange);
	}
	
	public static JFreeChart getChart(
			Histogram hg,
			FitFunction ff,
			boolean logarithmicRange) {
		return getChart(
				hg,
				ff,
				hg.title,
				hg.xAxisLabel,
				hg.yAxisLabel,
				Double.NaN,
				Double.NaN,
				logarithmicRange);			
	}
	
	public static JFreeChart getChart(
			Histogram[] hgList,
			FitFunction[] ffList,
			String title,
			String xAxisLabel,
			String yAxisLabel,
			double xPlotMin,
			double xPlotMax,
			boolean logarithmicRange) {
		boolean includeZero = false; 
		XYSeriesCollection xySeriesCollection = new XYSeriesCollection();
		JFreeChart retval =  ChartFactory.createScatterPlot(
				title,
				xAxisLabel, 
				yAxisLabel, 
				xySeriesCollection, 
				PlotOrientation.VERTICAL, 
				true, 
				true, 
				true);
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) 
			retval.getXYPlot().getRendererForDataset(xySeriesCollection);
		int i = 0;
		// decide what range to plot based on fit range
		double minValue = getMin(logarithmicRange, hgList, ffList);
		double maxValue = getMax(hgList, ffList);
		// set y range, also getting reference for -inf
		// on log plot.
		// normally include this as zero
		double dLog = Math.log10(maxValue) - Math.log10(minValue);
		double fraction = 0.05;
		// The floor for empty or non-positive bins lies below the log axis's lower bound set
		// further down, so those points drop off the bottom of the chart. Example: values 1 to
		// 1000 give dLog 3, a floor of 10^-0.333 (about 0.46) and an axis bound of 10^-0.167
		// (about 0.68).
		double rangeBelowMin = Math.pow(10, Math.log10(minValue) - dLog * (2.*fraction)/(1. - 2.*fraction));
		for(Histogram histogram : hgList) {
			// The linear axis keeps its autoscaled range if any plotted histogram asks for zero.
			// It is rescaled only if none does.
			includeZero |= histogram.includeZero;
			xySeriesCollection.addSeries(histogram.getXySeries(logarithmicRange, rangeBelowMin));
			// lines wanted
			renderer.setLinesVisible(true);
			// no shapes wanted
	    	renderer.setSeriesShapesVisible(i++, false);
		}
		if(ffList != null) {
			for(FitFunction ff : ffList) {
				if(ff != null) {
					if(hgList.length > 0) {
						// Every fit function is sampled on the first histogram's grid and scaled
						// by that histogram's binSize and normalization flag.
						XYSeries temp = hgList[0].getXySeries(ff, xPlotMin, xPlotMax, logarithmicRange, rangeBelowMin);
						xySeriesCollection.addSeries(temp);
						// lines wanted
						renderer.setLinesVisible(true);
						// no shapes wanted
				    	renderer.setSeriesShapesVisible(i++, false);
					}
				}
			}
		}
		if(!Double.isNaN(xPlotMin) && !Double.isNaN(xPlotMax)) {
			// user supplied range
			if(xPlotMin < xPlotMax) {
				retval.getXYPlot().getDomainAxis().setRange(xPlotMin, xPlotMax);
			}
		}
		if(logarithmicRange) {
			LogarithmicAxis rangeAxis = new LogarithmicAxis(yAxisLabel);
			rangeAxis.setLog10TickLabelsFlag(true);
			// With fraction 0.05, each margin is 5% of the whole log axis, because the visible
			// span is dLog/(1 - 2*fraction). Example: dLog 3 gives margins of 0.167 decades and an
			// axis of 10^-0.167 to 10^3.167.
			double rangeMin = Math.pow(10, Math.log10(minValue) - dLog*fraction/(1.-2.*fraction));
			double rangeMax = Math.pow(10, Math.log10(maxValue) + dLog*fraction/(1.-2.*fraction));
			rangeAxis.setLowerBound(rangeMin);
			rangeAxis.setUpperBound(rangeMax);
			((XYPlot) retval.getPlot()).setRangeAxis(rangeAxis);
		} else {
			if(!includeZero) {
				XYPlot plot = retval.getXYPlot();
				ValueAxis rangeAxis = plot.getRangeAxis();
				double delta = maxValue - minValue;
				// Flat data, where delta is 0, or NaN bounds leave the autoscaled range untouched.
				if(delta > 0) {
					rangeAxis.setLowerBound(minValue - delta * 0.05);
					rangeAxis.setUpperBound(maxValue + delta * 0.05);
				}
			}
		}
		return retval;
	}
	
	/**
	 * @param list
	 * @return the bin value with the largest y-values among the histograms in the list
	 */
	private static double getMax(Histogram[] list) {
		double retval = Double.NaN;
		for(Histogram histogram : list) {
			double max = histogram.getMaxValue();
			// Math.max returns NaN if either side is NaN. The NaN start value is therefore
			// replaced before comparing, and the result stays NaN only if every histogram gives
			// NaN.
			if(Double.isNaN(retval)) {
				// initialize
				retval = max;
			}
			if(!Double.isNaN(max)) {
				retval = Math.max(retval, max);
			}
		}
		return retval;
	}
	
	/**
	 * @param hgList
	 * @param ffList
	 * @return the largest y-value among the histograms and the fit functions
	 */
	private static double getMax(Histogram[] hgList, FitFunction[] ffList) {
		double retval = getMax(hgList);
		// now consider fit
		// don't know how many steps will be reasonable
		Point2D.Double domainRange = getDomainRange(hgList);
		if(ffList != null) {
			for(FitFunction ff : ffList) {
				double max = getMaxValue(domainRange, ff);
				if(!Double.isNaN(max)) {
					retval = Math.max(retval, max);
				}
			}
		}
		return retval;
	}

	/**
	 * @param hgList
	 * @param ffList
	 * @param logarithmicRange
	 * @return the smallest y-value among the histograms and the fit functions
	 */
	private static double getMin(boolean logarithmicRange, Histogram[] hgList, FitFunction[] ffList) {
		double retval = Double.NaN;
		for(Histogram histogram : hgList) {
			double min = histogram.getMinValue(logarithmicRange);
			if(!Double.isNaN(min)) {
				if(Double.isNaN(retval)) {
					// initialize
					retval = min;
				}
				if(!Double.isNaN(min)) {
					retval = Math.min(retval, min);
				}
			}
		}
		// now consider fit
		// don't know how many steps will be reasonable
		Point2D.Double domainRange = getDomainRange(hgList);
		if(ffList != null) {
			for(FitFunction ff : ffList) {
				double min = getMinValue(domainRange, ff, logarithmicRange);
				// If no histogram gives a value, the fit's result is taken as it is. In log mode
				// this may be Double.MAX_VALUE when no sample was positive.
				if(Double.isNaN(retval)) {
					// initialize
					retval = min;
				}
				if(!Double.isNaN(min)) {
					retval = Math.min(retval, min);
				}
			}
		}
		return retval;
	}
	
	/**
	 * @param domainRange range of x-values for the overall range.  {@link Point2D.Double#x} is the 
	 * lower limit and {@link Point2D.Double#y} is the upper limit.  100 steps are used over 
	 * the range.
	 * @return the lowest value found for ff.  NaN is returned if ff is null.
	 */
	private static double getMinValue(Point2D.Double domainRange, FitFunction ff, boolean logarithmicRange) {
		if(ff == null) {
			return Double.NaN;
		}
		double retval = Double.MAX_VALUE;
		int nToDo = 100;
		double delta = (domainRange.y - domainRange.x)/nToDo;
		// Samples 100 points from the lower edge up to, but not including, the upper edge.
		for(double i=0; i<nToDo; i+=1.0) {
			double x = domainRange.x + i * delta;
			double value = ff.valueAt(x);
			if(!Double.isNaN(value)) {
				// Double.MIN_VALUE is the smallest positive double, so this drops zero and
				// negative values, which a log axis cannot show.
				if(!logarithmicRange || (value > Double.MIN_VALUE)) {
					retval = Math.min(retval, value);
				}
			}
		}
		return retval;
	}
	
	/**
	 * @param domainRange range of x-values for the overall range.  {@link Point2D.Double#x} is the 
	 * lower limit and {@link Point2D.Double#y} is the upper limit.  100 steps are used over 
	 * the range.
	 * @return the highest value found for ff.  NaN is returned if ff is null.
	 */
	private static double getMaxValue(Point2D.Double domainRange, FitFunction ff) {
		if(ff == null) {
			return Double.NaN;
		}
		double retval = -Double.MAX_VALUE;
		int nToDo = 100;
		double delta = (domainRange.y - domainRange.x)/nToDo;
		for(double i=0; i<nToDo; i+=1.0) {
			double x = domainRange.x + i * delta;
			double value = ff.valueAt(x);
			retval = Math.max(retval, value);
		}
		return retval;
	}

	/**
	 * @param hgList all histograms to be considered must be in this list
	 * @return the minimum x-value and the maximum x-value over all histograms in the list. The
	 * left edge of the first bin and the right edge of the last bin are used.
	 */
	private static Point2D.Double getDomainRange(Histogram[] hgList) {
		double min = Double.MAX_VALUE;
		double max = -min;
		for(Histogram hg : hgList) {
			min = Math.min(min, hg.min);
			max = Math.max(max, hg.max);
		}
		Point2D.Double retval = new Point2D.Double(min, max);
		return retval;
	}

	/**
	 * @param logarithmicRange if true then zero and negative values ignored 
	 * @return the minimum non-NaN bin value in this histogram (positive only if logarithmicRange).
	 * This is particularly useful when creating a log plot of the histogram.
	 */
	public double getMinValue(boolean logarithmicRange) {
		double retval = Double.NaN;
		for(int iBin=0; iBin<nBin; iBin++) {
			double value = contents[iBin];
			if(plotNormalizeByBinWidth) {
				value /= getBinWidth(iBin);
			}
			// !(value > retval) is true while retval is still NaN, so the first usable bin sets it
			// without a separate start-up case.
			if(!Double.isNaN(value) && !(value > retval)) {
				if(!logarithmicRange || (value > Double.MIN_VALUE)) {
					retval = value;
				}
			}
		}
		return retval;
	}

	/**
	 * @param iBin
	 * @return the width of this bin.  This is most often identical to binSize but subclasses
	 * may choose otherwise.
	 */
	public double getBinWidth(int iBin) {
		return binSize;
	}

	/**
	 * @return the maximum non-NaN bin value in this histogram.  This is particularly
	 * useful when creating a plot of the histogram.
	 */
	private double getMaxValue() {
		double retval = Double.NaN;
		for(int iBin=0; iBin<nBin; iBin++) {
			double value = contents[iBin];
			if(plotNormalizeByBinWidth) {
				value /= getBinWidth(iBin);
			}
			if(!Double.isNaN(value) && !(value < retval)) {
				retval = value;
			}
		}
		return retval;
	}

	/**
	 * @return the {@link XYSeries} for use when making JFreeChart {@link XYSeriesCollection}
	 */
	public XYSeries getXySeries(boolean logarithmicRange, double minValue) {
		XYSeries xySeries = new XYSeries(this.title);
		// The outline starts and ends at height zero (or the log floor) at min and max. Each bin
		// adds points at both edges with the same x, which draws vertical steps. nBin 3 gives 8
		// points.
		double y = safeForLog(logarithmicRange, 0.0, minValue);
		xySeries.add(this.min, y);
		for(int iBin=0; iBin<nBin; iBin++) {
			double xMin = getBinMin(iBin);
			double xMax = getBinMax(iBin);
			double value = contents[iBin];
			if(plotNormalizeByBinWidth) {
				value /= getBinWidth(iBin);
			}
			y = safeForLog(logarithmicRange, value, minValue);
			xySeries.add(xMin, y);
			xySeries.add(xMax, y);
		}
		y = safeForLog(logarithmicRange, 0.0, minValue);
		xySeries.add(this.max, y);
		return xySeries;
	}
	
	/**
	 * @return the {@link XYSeries} for use when making JFreeChart {@link XYSeriesCollection}
	 * for plotting a {@link FitFunction} on a chart for this {@link Histogram}.  Because
	 * {@link Histogram} has a fixed range and nBin bins, nBin * 4 points are 
	 * equally spaced through the plotted range.
	 */
	private XYSeries getXySeries(FitFunction ff, double xPlotMin, double xPlotMax, boolean logarithmicRange, double minValue) {
		XYSeries xySeries = new XYSeries(ff.getName());
		if(Double.isNaN(xPlotMin)) {
			xPlotMin = min;
		}
		if(Double.isNaN(xPlotMax)) {
			xPlotMax = max;
		}
		// Four points per bin, stopping one step short of xPlotMax. Example: nBin 10 over 0 to 1
		// gives delta 0.025 and a last x of 0.975.
		double delta = (xPlotMax - xPlotMin)/nBin/4.;
		double ySafe;
		for(int i=0; i<nBin*4; i++) {
			double x = xPlotMin + i*delta;
			double y = ff.valueAt(x);
			if(!this.plotNormalizeByBinWidth) {
				// The fit value is multiplied by binSize so it is on the same scale as raw bin
				// contents. It is left as it is when the bins are plotted per unit width.
				y *= binSize;
			}
			ySafe = safeForLog(logarithmicRange, y, minValue);
			xySeries.add(x, ySafe);
		}
		return xySeries;
	}

	/**
	 * @param logarithmicRange if true use high and low ranges in a fashion that
	 * is suitable for a logarithmic plot
	 * @param value the value to be tested
	 * @param minValue the lowest value to be plotted on a logarithmic plot
	 * @return what ought to be plotted instead of value
	 */
	private double safeForLog(boolean logarithmicRange, double value, double minValue) {
		if(!logarithmicRange) {
			// On a linear axis, NaN becomes -MAX_VALUE, which lies off any reasonable range.
			if(Double.isNaN(value)) {
				// does not handle values less than -MAX_VALUE.
				return -Double.MAX_VALUE;
			}
			// do nothing if not logarithmic plot
			return value;
		}
		// On a log axis, NaN and anything below the floor are clamped to the floor.
		if(Double.isNaN(value) || value < minValue) {
			return minValue;
		}
		return value;
	}

	/**
	 * @param iBin index for the bin of interest.  
	 * @return the x-position of the center of the bin iBin.  This is not necessarily the
	 * mean bin value depending on the shape of the gaussian.
	 */
	public double getBinPos(int iBin) {
		return min + (iBin + 0.5) * binSize;
	}
	public double getBinMin(int iBin) {
		return min + iBin  * binSize;
	}
	public double getBinMax(int iBin) {
		return min + (iBin + 1)  * binSize;
	}
	/**
	 * @return weighted mean of bin middles. NaN contents are excluded
	 */
	public double getMean() {
		double sumContents = 0;
		double sumXContents = 0;
		for(int iBin=0; iBin<nBin; iBin++) {
			if(!Double.isNaN(contents[iBin])) {
				sumContents += contents[iBin];
				sumXContents += contents[iBin]*getBinPos(iBin);
			}
		}
		// Zero total contents gives NaN or an infinity.
		return sumXContents/sumContents;
	}
	
	/**
	 * @return sqrt ( sum(contents * (binPos - mean)^2) / sumContents )  
	 */
	public double getSigma(double mean) {
		double sumContents = 0;
		double sumXXContents = 0;
		for(int iBin=0; iBin<nBin; iBin++) {
			sumContents += contents[iBin];
			sumXXContents += contents[iBin]*Math.pow((getBinPos(iBin) - mean), 2);
		}
		return Math.sqrt(sumXXContents/sumContents);
	}
	
	/**
	 * @return the title, mean and sigma
	 */
	@Override
	public String toString() {
		double mean = this.getMean();
		double sigma = getSigma(mean);
		return String.format("%s mean=%f sigma=%f", this.title, mean, sigma);
	}
	
	/**
	 * 
	 * @return number of undeflows
	 */
	public double getUnderflow() {
		return underflow;
	}
	
	public double getOverflow() {
		return overflow;
	}
	public double getUndefined() {
		return undefined;
	}
	public double getNFill() {
		return nFill;
	}
	
	/**
	 * 
	 * @return number of bins for this Histogram
	 */
	public int getNBin() {
		return nBin;
	}
	public double getBinSize() {
		// Recomputed from the range, which gives the same value as binSize.
		return (max - min)/nBin;
	}
	public double getMin() {
		return min;
	}
	public double getMax() {
		return max;
	}
	/**
	 * @return assumed error which will be sigma/sqrt(nFill)
	 */
	public double getMeanError() {
		double s = getSigma(getMean());
		// nFill counts every fill call, including out-of-range, undefined and negative-weight
		// ones, not the in-range weight.
		double n = Math.sqrt(getNFill());
		return s/n;
	}
	/**
	 * @return rms^2 error for scaled moments  = m2^2*sqrt(2*1/n*(1-1/n))
	 */
	public double getSigma2Error() {
		// getNFill returns a double, so 1/getNFill is a floating division rather than integer 0.
		// Example: nFill 100 gives sigma^2 * sqrt(0.02 * 0.99), about 0.141 * sigma^2.
		double retVal = Math.pow(getSigma(getMean()),2)*Math.sqrt(2./this.getNFill()*(1 - 1/this.getNFill()));
		return retVal;
	}
	/**
	 * @return rms error for scaled moments m2^1/2
	 */
	public double getSigmaError() {
		double sigma = getSigma(getMean());
		// error propagation is used to compute the uncertainty on the square root of sigma^2
		double sigma2Error = getSigma2Error();
		// Propagates the error of sigma^2 through a square root, which to first order is
		// sigma2Error / (2 sigma).
		ErrorProp sigErrorProp = ErrorProp.sqrt(new ErrorProp(sigma * sigma, sigma2Error));
		double retval = sigErrorProp.getError();
		return retval;
	}

	/**
	 * @return sum of all bins
	 */
	public double getContents() {
		double retval=0;
		for(int iBin=0; iBin<nBin; iBin++) {
			retval+=contents[iBin];
		}
		return retval;
	}
	/**
	 * @param iBin valid value range is from zero to nBin-1
	 * @return contents for iBin
	 */
	public double getContents(int iBin) {
		return contents[iBin];
	}
	/**
	 * adds source to this data
	 */
	public void add(Histogram source) {
		if(this.similar(source)) {
			for(int i=0; i<nBin; i++) {
				this.contents[i] += source.contents[i];
			}
			underflow += source.underflow;
			overflow  += source.overflow;
			nFill += source.nFill;
		} else {
			throw new IllegalArgumentException("histograms must be similar");
		}
	}
	
	/**
	 * 
	 * @return true if source has same binning, and range as this histogram
	 */
	public boolean similar(Histogram source) {
		if(nBin!=source.nBin) {
			return false;
		}
		// Exact double comparison: bounds must be bitwise-equal values, not merely close.
		if(min!=source.min) {
			return false;
		}
		if(max!=source.max) {
			return false;
		}
		return true;
	}
	/**
	 * does the fit and returns the parameters
	 */
	public FitFunctionGaussian fitGaussian() {
		return fitGaussian(false, false, false);
	}

	public FitFunctionGaussians fitGaussians(int nGaussians) {
		return fitGaussians(nGaussians, false, false, false);
	}
	public FitFunctionGaussians fitGaussians(
			int nGaussians,
			boolean fixMeans, 
			boolean fixSigmas, 
			boolean fixNormalizations) {
		if (nGaussians < 1) {
			throw new IllegalArgumentException("nGaussians=" + nGaussians + " needs to be 1 or larger");
		}
		JFreeChart chart;
		// The peeling works on a copy, so this histogram's contents stay unchanged. The final fit
		// below is still made against this histogram.
		Histogram hgCopy = new Histogram(this);
		double[] parameters = new double[3*nGaussians];
		double[] errors     = new double[3*nGaussians];
		for(int i=0; i<nGaussians; i++) {
			chart = getChart(hgCopy, null, false);
			// Each pass writes two PNG files as a side effect, one before and one after the
			// single-Gaussian fit.
			JFreeChartUtil.toPng(chart, StringUtil.getFileName("-" + i, "png"));
			FitFunctionGaussian ffg = hgCopy.fitGaussian(fixMeans, fixSigmas, fixNormalizations);
			JFreeChart chart1 = getChart(hgCopy, ffg, false);
			JFreeChartUtil.toPng(chart1, StringUtil.getFileName("-fit-" + i, "png"));
			for(int j=0; j<3; j++) {
				parameters[3*i + j] = ffg.getParameters()[j];
				errors[3*i + j]     = ffg.getErrors()[j];
			}
			// now remove that fit from hgCopy
			double integral, integratedContents, binWidth, value;
			for(int iBin=0; iBin<hgCopy.getNBin(); iBin++) {
				// The integral is multiplied by the bin width to give the expected contents of the
				// bin.
				integral = ffg.integrate(hgCopy.getBinMin(iBin), hgCopy.getBinMax(iBin));
				binWidth = hgCopy.getBinWidth(iBin);
				integratedContents = integral*binWidth;
				// prevent fill of negative number in empty bin
				value = Math.min(integratedContents, hgCopy.getContents(iBin));
				// subtract value from bin, but not allow a negative value
				hgCopy.fill(hgCopy.getBinPos(iBin), -value);
			}
		}
		FitFunctionGaussians retval = new FitFunctionGaussians(nGaussians);
		Chi2 chi2 = new Chi2(this, retval);
		MnUserParameters upar = new MnUserParameters();
		// Parameters are laid out as mean, sigma, normalization at 3*i, 3*i+1 and 3*i+2. The fix()
		// indices rely on this add order.
		for(int i=0; i<nGaussians; i++) {
			double mean = parameters[3*i];
			double meanError = errors[3*i];
			upar.add("mean_" + i, mean, meanError);
			if(fixMeans) {
				upar.fix(3*i);
			}
			double sigma = parameters[3*i + 1];
			double sigmaError = errors[3*i + 1];
			upar.add("sigma_" + i, sigma, sigmaError);
			if(fixSigmas) {
				upar.fix(3*i + 1);
			}
			double norm = parameters[3*i + 2];
			double normError = errors[3*i + 2];
			upar.add("normalization+" + i, norm, normError);
			if(fixNormalizations) {
				upar.fix(3*i + 2);
			}
		}
		MnMigrad migrad = new MnMigrad(chi2, upar);
		migrad.setUseAnalyticalDerivatives(false);
		retval.functionMinimum = migrad.minimize();
		MnUserParameters up = retval.functionMinimum.userParameters();
		for(int i=0; i<nGaussians; i++) {
			for(int j=0; j<3; j++) {
				parameters[3*i + j] = up.value(3*i + j);
				errors[3*i + j] = up.error(3*i + j);
			}
		}
		retval.setParameters(parameters);
		retval.setErrors(errors);
		// fitChi2 is evaluated with the parameters returned by the minimizer.
		fitChi2 = chi2.valueOf(parameters)/chi2.ndf;
		return retval;
	}
	/**
	 * does the fit and returns the parameters
	 */
	public FitFunctionGaussian fitGaussian(
			boolean fixMean, 
			boolean fixSigma, 
			boolean fixNormalization) {
		FitFunctionGaussian ffg = new FitFunctionGaussian();
		Chi2 chi2 = new Chi2(this, ffg);
		MnUserParameters upar = new MnUserParameters();
		// Seeds come from the moments of the binned data. Fixed parameters keep these seeds.
		double mean = this.getMean();
		double meanError = getMeanError();
		upar.add("mean", mean, meanError);
		if(fixMean) {
			// Index 0 is mean, 1 is sigma and 2 is normalization, following the order of add().
			upar.fix(0);
		}
		double sigma = getSigma(mean);
		double sigmaError = this.getSigmaError();
		upar.add("sigma", sigma, sigmaError);
		if(fixSigma) {
			upar.fix(1);
		}
		double normalization = 0;
		for(int i=0; i<contents.length; i++) {
			normalization += contents[i];
		}
		// Poisson-style step: the square root of the total contents.
		double normalizationError = Math.sqrt(normalization);
		upar.add("normalization", normalization, normalizationError);
		if(fixNormalization) {
			upar.fix(2);
		}
		MnMigrad migrad = new MnMigrad(chi2, upar);
		migrad.setUseAnalyticalDerivatives(false);
		ffg.functionMinimum = migrad.minimize();
		MnUserParameters up = ffg.functionMinimum.userParameters();
		double[] answer = new double[3];
		double[] errors = new double[3];
		for(int i=0; i<answer.length; i++) {
			answer[i] = up.value(i);
			errors[i] = up.error(i);
		}
		ffg.setParameters(answer);
		ffg.setErrors(errors);
		fitChi2 = chi2.valueOf(answer)/chi2.ndf;
		return ffg;
	}
	/**
	 * does a linear least squares fit and returns the parameters
	 * @param order 0 flat fit; 1, linear; 2, quadratic: etc
	 * @param poissonErrors if true the uncertainty on the y-value
	 * will be set to the sqrt of the y-value
	 * @param binsToUse count from zero for proper interpretation of this data. Bins for which the value is
	 * true will participate in the fit.  If value is false, that bin will not. The length of this must at least
	 * be the length of this histogram. If null, all bins are used.
	 */
	public Polynomial1D fitPolynomial(int order, boolean poissonErrors, boolean[] binsToUse) {
		ArrayList<double[]> xys = new ArrayList<double[]>();
		for(int iBin=0; iBin<nBin; iBin++) {
			if(binsToUse == null || binsToUse[iBin]) {
				double x = getBinPos(iBin);
				// Values are per unit width. binsToUse must have at least nBin entries when it is
				// not null.
				double y = contents[iBin]/getBinWidth(iBin);
				if(poissonErrors) {
					// needs a real number to be able to use error bars
					if(y > 0) {
						double s = Math.sqrt(y);
						xys.add(new double[] {x, y, s});
					}
				} else {
					xys.add(new double[] {x, y});
				}
			}
		}
		Polynomial1D retval = new Polynomial1D(xys, order);
		return retval;
	}
	public FitFunctionPolynomial fitPolynomial2(int order) {
		FitFunctionPolynomial ffp = new FitFunctionPolynomial(order);
		Chi2 chi2 = new Chi2(this, ffp);
		MnUserParameters upar = new MnUserParameters();
		// use the mean bin content as the initial value of the constant term
		double sum = 0;
		int n = 0;
		for (int i = 0; i < contents.length; i++) {
			if(!Double.isNaN(contents[i])) {
				sum += contents[i];
				n++;
			}
		}
		// Only non-NaN bins count. If every bin is NaN, n is 0 and the seed is NaN.
		double mean = (sum)/n;
		double meanError = Math.abs(0.1*mean);
		upar.add("a_0", mean, meanError);
		for(int i=1; i<=order; i++) {
			// Higher terms start at zero, with a step that shrinks by a factor of 10 per order.
			upar.add("a_"+i, 0.0, Math.pow(0.1, i));
		}
		MnMigrad migrad = new MnMigrad(chi2, upar);
		migrad.setUseAnalyticalDerivatives(false);
		migrad.minimize();
		double[] answer = migrad.params();
		ffp.setParameters(answer);
		ffp.setErrors(migrad.errors());
		fitChi2 = chi2.valueOf(answer)/chi2.ndf;
		return ffp;
	}
	public FitFunctionExponentials fitExponential() {
		FitFunctionExponentials ffe = new FitFunctionExponentials(1);
		int n = 0;
		double sumx = 0.;
		double sumy = 0.;
		double sumx2 = 0.;
		double sumxy = 0.;
		// linear fit of log(contents) gives the initial values
		for(int iBin=0; iBin<nBin; iBin++) {
			// Only positive bins can be logged. Empty or negative bins do not take part in the
			// seed.
			if(contents[iBin] > 0) {
				n++;
				double x = getBinPos(iBin);
				double y = Math.log(contents[iBin]);
				sumx += x;
				sumy += y;
				sumx2 += x*x;
				sumxy += x*y;
			}
		}
		if(n < 2) {
			throw new IllegalArgumentException("need 2 or more non-zero bins but n=" + n);
		}
		double denom = n*sumx2 - sumx*sumx;
		// denom is zero only if all used x are equal. The tolerance is absolute.
		if(Math.abs(denom) < 1.e-15) {
			throw new IllegalArgumentException("n=" + n + " sumx2=" + sumx2 + " sumx=" + sumx + " denom=" + denom);
		}
		double intercept = (sumy*sumx2 - sumx*sumxy)/denom;
		// norm is the seeded contents at x = 0. Example: bins at x 0.5 and 1.5 with contents e^2
		// and e^1 give slope -1, intercept 2.5 and norm e^2.5, about 12.2.
		double norm = Math.exp(intercept);
		double slope = (n*sumxy - sumx*sumy)/denom;
		double lambda = slope;
		Chi2 chi2 = new Chi2(this, ffe);
		MnUserParameters upar = new MnUserParameters();
		// Parameter order is lambda, then norm.
		upar.add("lambda", lambda, 0.1*Math.abs(lambda));
		upar.add("norm", norm,     0.1*Math.abs(norm));
		MnMigrad migrad = new MnMigrad(chi2, upar);
		migrad.setUseAnalyticalDerivatives(false);
		migrad.minimize();
		double[] answer = migrad.params();
		ffe.setParameters(answer);
		fitChi2 = chi2.valueOf(answer)/chi2.ndf;
		return ffe;
	}
	
	/**
	 * If titleIn is not null, then the {@link #title} is set to titleIn, otherwise
	 * it is set to the empty string.
	 */
	public void setTitle(String titleIn) {
		if(titleIn != null) {
			this.title = titleIn;
		} else {
			this.title = "";
		}
	}
	
	/**
	 * If xAxisLabelIn is not null, then the {@link #xAxisLabel} is set to xAxisLabelIn, otherwise
	 * it is set to the empty string.
	 */
	public void setXAxisLabel(String xAxisLabelIn) {
		if(xAxisLabelIn != null) {
			this.xAxisLabel = xAxisLabelIn;
		} else {
			this.xAxisLabel = "";
		}
	}
	
	/**
	 * If yAxisLabelIn is not null, then the {@link #yAxisLabel} is set to yAxisLabelIn, otherwise
	 * it is set to the empty string.
	 */
	public void setYAxisLabel(String yAxisLabelIn) {
		if(yAxisLabelIn != null) {
			this.yAxisLabel = yAxisLabelIn;
		} else {
			this.yAxisLabel = "";
		}
	}
	
	/**
	 * 
	 * @return title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @return the smallest bin content for this histogram
	 */
	public double getMinContents() {
		double retVal=Double.MAX_VALUE;
		for(double content : contents) {
			retVal = Math.min(content, retVal);
		}
		return retVal;
	}
	/**
	 * @return the largest bin content for this histogram
	 */
	public double getMaxContents() {
		double retVal=-Double.MAX_VALUE;
		for(double content : contents) {
			retVal = Math.max(content, retVal);
		}
		return retVal;
	}
	public void multiplyScalar(double value) {
		for(int i=0; i<contents.length; i++) {
			contents[i] *= value;
		}
	}
	
	/**
	 * tests for equality (sames are bins filled)
	 */
	public boolean equals(Histogram that) {
		return this.equals(that, true);
	}
	
	/**
	 * 
	 * @param that
	 * @param checkNames if true, title and axis labels must all be the same
	 * @return true if binning, range and contents are the same
	 */
	public boolean equals(Histogram that, boolean checkNames) {
		// This overloads rather than overrides Object.equals, so collections still compare by
		// identity.
		if(checkNames) {
			if(!this.title.equals(that.title)) {
				return false;
			}
			if(!this.xAxisLabel.equals(that.xAxisLabel)) {
				return false;
			}
			if(!this.yAxisLabel.equals(that.yAxisLabel)) {
				return false;
			}
		}
		if(this.nBin != that.nBin) {
			return false;
		}
		if(this.min != that.min) {
			return false;
		}
		if(this.max != that.max) {
			return false;
		}
		for(int i=0; i<this.nBin; i++) {
			if(this.contents[i] != that.contents[i]) {
				return false;
			}
		}
		return true;
	}
	/**
	 * FitFunction is set to {@link FitFunctionGaussian#setName(String)} inside this method
	 * @see #fitGaussian(boolean, boolean, boolean)
	 */
	public FitFunctionGaussian fitGaussian(
			String name, 
			boolean fixMean,
			boolean fixSigma,
			boolean fixNormalization) {
		FitFunctionGaussian retval = this.fitGaussian(fixMean, fixSigma, fixNormalization);
		retval.setName(name);
		return retval;
	}
	/**
	 * FitFunction is set to {@link FitFunctionGaussian#setName(String)} inside this method
	 * @see #fitGaussian()
	 */
	public FitFunctionGaussian fitGaussian(String name) {
		return fitGaussian(name, false, false, false);
	}
	/**
	 * @return the chi2 between this histogram and the fit
	 * @param constantError if not NaN, then that value is used as the error in the {@link #contents} for
	 * every bin.  Otherwise, the fit value is used as the squared error.  Bins whose
	 * contents are not positive are ignored.
	 */
	public double getChi2(FitFunction ff, double constantError) {
		double retval = 0;
		double y;
		for(int iBin=0; iBin<nBin; iBin++) {
			y = this.contents[iBin];
			// Only bins with positive contents contribute.
			if(y > 0) {
				double x = this.getBinPos(iBin);
				double fit = ff.valueAt(x);
				// A NaN constantError stays NaN when squared, which selects Poisson errors, with
				// the fit value used as the variance.
				double error2 = Math.pow(constantError, 2);
				if(Double.isNaN(error2)) {
					// use Poisson errors
					error2 = fit;
				}
				retval += Math.pow(y - fit, 2)/error2;
			}
		}
		return retval;
	}
	public void addConstant(double c) {
		for(int iBin=0; iBin<this.nBin; iBin++) {
			this.contents[iBin] += c;
		}
	}
	/**
	 * @return the xAxisLabel
	 */
	public String getXAxisLabel() {
		return xAxisLabel;
	}
	/**
	 * @return the yAxisLabel
	 */
	public String getYAxisLabel() {
		return yAxisLabel;
	}
	public double getFitChi2() {
		return fitChi2;
	}
}
