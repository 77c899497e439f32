package gov.velvetro.eag.util.plot;

import gov.velvetro.eag.wcs.Coordinate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class JFreeChartUtil
{

	/**
	 * This array is shared and mutable; makeChart takes fallback series colours from it by series
	 * index.
	 */
	public static Paint[] paints = ChartColor.createDefaultPaintArray(); 

	public static void setXYDotRenderer(final JFreeChart chart)
	{
		final XYPlot plot = chart.getXYPlot();
		plot.setRenderer(new XYDotRenderer());
	}

	public static void setLogarithmicRangeAxis(final JFreeChart chart)
	{
		final XYPlot plot = chart.getXYPlot();
		// Only the label carries over to the new axis; other settings of the old axis are lost.
		// LogarithmicAxis expects positive data.
		plot.setRangeAxis(new LogarithmicAxis(plot.getRangeAxis().getLabel()));
	}
	public static void setLogarithmicDomainAxis(final JFreeChart chart)
	{
		final XYPlot plot = chart.getXYPlot();
		plot.setDomainAxis(new LogarithmicAxis(plot.getDomainAxis().getLabel()));
	}

	public static void setXYDotRenderer(final JFreeChart chart, final int dotWidth, final int dotHeight)
	{
		final XYPlot plot = chart.getXYPlot();
		final XYDotRenderer xydr= new XYDotRenderer();
		xydr.setDotWidth(dotWidth);
		xydr.setDotHeight(dotHeight);
		plot.setRenderer(xydr);
	}
	
	/**
	 * add error bar lines to a chart
	 * 
	 * @param chart
	 * @param values
	 * @param errors
	 */
	public static void 
	plotErrorBars(final JFreeChart chart, final XYSeries values, final XYSeries errors)
	{
		final Stroke stroke = new BasicStroke();
		final Paint paint = Color.black;
		
		final XYPlot plot = chart.getXYPlot();
		
		// Series of unequal length add no bars at all, and no error is reported.
		if ( values.getItemCount() != errors.getItemCount() ) return;
		
		for (int i=0; i < values.getItemCount(); i++)
		{
			final double x = values.getX(i).doubleValue();
			final double y = values.getY(i).doubleValue();
			// errors holds half-widths: X is the horizontal one and Y the vertical one, e.g. y=5
			// and dy=0.5 draw from 4.5 to 5.5.
			final double dx = errors.getX(i).doubleValue();
			final double dy = errors.getY(i).doubleValue();
			// vertical error bar
			final XYLineAnnotation vertical = new XYLineAnnotation(x, y-dy, x, y+dy, stroke, paint);
			plot.addAnnotation(vertical);
			// horizontal error bar
			final XYLineAnnotation horizontal = new XYLineAnnotation(x-dx, y, x+dx, y, stroke, paint);
			plot.addAnnotation(horizontal);
		}
	}
	
	// default file dimensions
	static final int defaultXSize = 800;
	static final int defaultYSize = 600;

	/**
	 * write chart to a jpeg file with default file dimensions
	 * 
	 * @param chart
	 * @param fileName
	 */
	public static void toJpeg(final JFreeChart chart, final String fileName) 
	{
		toJpeg(chart, fileName, defaultXSize, defaultYSize);
	}
	
	public static void toPng(final JFreeChart chart, final String fileName)
	{
		toPng(chart, fileName, defaultXSize, defaultYSize);
	}

	public static void toPng(final JFreeChart chart, final String fileName, final int xSize, final int ySize) 
	{
		try
		{
		    ChartUtilities.saveChartAsPNG(new File(fileName), chart, xSize, ySize);
		}
		catch (IOException ioe)
		{
			// The IOException is rethrown as an unchecked Error, so callers need no throws clause.
			throw new Error(ioe);
		}
	}

	public static void toJpeg(final JFreeChart chart, final String fileName, final int xSize, final int ySize) 
	{
		try
		{
		    ChartUtilities.saveChartAsJPEG(new File(fileName), chart, xSize, ySize);
		}
		catch (IOException ioe)
		{
			throw new Error(ioe);
		}
	}

	/**
	 * Set the tick unit to a power of ten of about a tenth of the axis range.
	 * @param axis
	 */
	public static void setTickUnit(NumberAxis axis)
	{
        // all engineering format
        DecimalFormat decimalFormat = new DecimalFormat("0.###E0");
        axis.setNumberFormatOverride(decimalFormat);
        
        // unit for tick
		final double delta = (axis.getUpperBound() - axis.getLowerBound())/10.;
        final double temp = Math.pow(10., Math.floor(Math.log10(delta)) ); 
		final NumberTickUnit numberTickUnit = new NumberTickUnit(temp); 
		axis.setTickUnit(numberTickUnit);        	
	}


	/**
	 * Set the range (y) axis min. or max. values to the range of max. and min.
	 * values of the data set for the specified domain (horizontal) interval.
	 * 
	 * @param plot
	 * 		XYPlot instance to operate
	 * @param domainMinIn
	 * 		Lower bound for the domain interval vs. which the y range is to be adjusted. Can be null (no bound)
	 * @param domainMaxIn
	 * 		Upper bound for the domain interval vs. which the y range is to be adjusted. Can be null (no bound)
	 */
	public static void setRangeTicks(XYPlot plot, Double domainMinIn, Double domainMaxIn)
	{
        DecimalFormat decimalFormat = new DecimalFormat("0.###E0");
        // Null bounds become plus or minus Double.MAX_VALUE, so every finite x passes the strict
        // test below.
        Double domainMin, domainMax;
        if ( domainMinIn == null )
        	domainMin = -Double.MAX_VALUE;
        else
        	domainMin = domainMinIn;
        if ( domainMaxIn == null )
        	domainMax = Double.MAX_VALUE;
        else
        	domainMax = domainMaxIn;
        
        //set initial min and max y values
        double rangeMin=Double.MAX_VALUE;
        // Min and max accumulate over all datasets and their series. The one range axis is
        // rewritten after each series, so the last write covers the data of every series.
        double rangeMax=-Double.MAX_VALUE;

        //for each data set
        for(int iDataset=0; iDataset < plot.getDatasetCount(); iDataset++ )
        {
        	//get the set
            XYDataset dataset = plot.getDataset(iDataset);
        	

        	//for each serie in the data set
            for(int iSeries=0; iSeries < dataset.getSeriesCount(); iSeries++ )
            {
                //get the Y axis of the plot
                NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
            	
            	//identify the min and max y values and corresponding x interval
                for( int i=0; i<dataset.getItemCount(iSeries); i++)
                	{
                		// The casts require Double x and y values. Points exactly on domainMin or
                		// domainMax are excluded.
                		Double x = (Double)dataset.getX(iSeries, i);
                		if ( x > domainMin && x< domainMax )
                		{
                			Double y = (Double)dataset.getY(iSeries, i);

                			rangeMin = Math.min( rangeMin, y);
                			rangeMax = Math.max( rangeMax, y);
                		}
                	}
                
                // unit for tick
        		final double delta = rangeMax - rangeMin;
                // If no point lies inside the interval, or all y are equal, the axis is left as it is.
                if ( !(delta > 0) ) continue;
                final double temp = Math.pow(10., Math.floor(Math.log10(delta)) ); 
        		final NumberTickUnit numberTickUnit = new NumberTickUnit(temp); 
        		rangeAxis.setTickUnit(numberTickUnit);        	

                // set the y range
        		rangeAxis.setLowerBound(rangeMin);
        		rangeAxis.setUpperBound(rangeMax);
        		rangeAxis.setNumberFormatOverride(decimalFormat);
            }
        }
	}

	public static void linesShapesVisible(JFreeChart chart, boolean linesVisible, boolean shapesVisible)
	{
        // The chart's renderer must be an XYLineAndShapeRenderer, or the cast throws
        // ClassCastException.
        XYLineAndShapeRenderer xylsr = (XYLineAndShapeRenderer)chart.getXYPlot().getRenderer();
        xylsr.setBaseLinesVisible(linesVisible);
        xylsr.setBaseShapesVisible(shapesVisible);		
	}

	public static void linesShapesVisible(JFreeChart chart, int iSeries, boolean linesVisible, boolean shapesVisible)
	{
        XYLineAndShapeRenderer xylsr = (XYLineAndShapeRenderer)chart.getXYPlot().getRenderer();
        xylsr.setSeriesLinesVisible(iSeries, linesVisible);
        xylsr.setSeriesShapesVisible(iSeries, shapesVisible);		
	}
	
	/**
	 * place the series of data in a JFreeChart
	 * 
	 * @param xys
	 * @return
	 */
	public static JFreeChart 
	makeChart(XYSeries xys, final String title, final String xLabel, final String yLabel, Shape shape)
	{
		XYSeriesCollection xysc = new XYSeriesCollection(xys);
		return makeChart(xysc, title, xLabel, yLabel, shape);
	}
	/**
	 * place the series of data in a JFreeChart
	 * 
	 * @param xysc
	 * @param title
	 * @param xLabel
	 * @param yLabel
	 * @param shape
	 * @return
	 */
	public static JFreeChart 
	makeChart(final XYSeriesCollection xysc, final String title, final String xLabel, final String yLabel, Shape shape)
	{
		return makeChart(XYPM.makeXYPMs(xysc), title, xLabel, yLabel, shape);
	}
	
	/**
	 * place the series of data in a JFreeChart
	 * 
	 * @param xypms
	 * @param title
	 * @param xLabel
	 * @param yLabel
	 * @param shape
	 * @return
	 */
	public static JFreeChart
	makeChart(final ArrayList<XYPM> xypms, final String title, final String xLabel, final String yLabel, Shape shape)
	{
		// Defaults: caps 1% of the domain width, no offset between series, and a plain stroke.
		return makeChart(xypms, title, xLabel, yLabel, shape, 0.01, 0., 0., new BasicStroke());
	}

	/**
	 * place xypms data in a JFreeChart with error bars
	 * 
	 * @param xypms
	 * @param title
	 * @param xLabel
	 * @param yLabel
	 * @param shape
	 * @param errorBarWidth
	 * @param errorBarOffset
	 * @param dErrorBarOffsetDSeries
	 * @param stroke
	 * @return
	 */
	public static JFreeChart
	makeChart(final ArrayList<XYPM> xypms, final String title, final String xLabel, final String yLabel, Shape shape,
			final double errorBarWidth, final double errorBarOffset, final double dErrorBarOffsetDSeries, Stroke stroke
			) 
	{
		// a collection with invisible data, used for determining sensible plot range with error bars
		XYSeriesCollection xyscInvisible = new XYSeriesCollection();
		XYSeries xysInvisible = new XYSeries("invisible");
		xyscInvisible.addSeries(xysInvisible);
		
		XYSeriesCollection xysc = new XYSeriesCollection();
		for (final XYPM xypm : xypms)
		{
			xysc.addSeries(xypm.data);
			for (int i=0; i<xypm.data.getItemCount(); i++)
			{
				double x = (Double)xypm.data.getX(i);
				double y = (Double)xypm.data.getY(i);
				xysInvisible.add(x, y);
				if ( xypm.errors != null)
				{
					// errors holds offsets added to y: X is the upper one and Y the lower one, so
					// Y is normally negative. Example: y=10, X=2, Y=-3 gives a bar from 7 to 12.
					// errors needs at least as many items as data.
					double p = y + (Double)xypm.errors.getX(i);
					double m = y + (Double)xypm.errors.getY(i);
					xysInvisible.add(x, p);
					xysInvisible.add(x, m);
				}
			}
		}

		// invisible chart with error bars included for determining max and min x y values
		JFreeChart tempChart = 
			ChartFactory.createScatterPlot(title, xLabel, yLabel, xyscInvisible, 
					PlotOrientation.VERTICAL, true, true, true);
		// The auto-range of this hidden chart covers every point and every bar end, so copying its
		// ranges keeps the bars inside the visible plot.
		ValueAxis domainAxis = tempChart.getXYPlot().getDomainAxis();
		// Bar widths and offsets are fractions of this padded domain width.
		double domainSize = domainAxis.getUpperBound() - domainAxis.getLowerBound();
		ValueAxis rangeAxis = tempChart.getXYPlot().getRangeAxis();
		
		// chart with data that are to be seen
		JFreeChart chart = 
			ChartFactory.createScatterPlot(title, xLabel, yLabel, xysc, 
					PlotOrientation.VERTICAL, true, true, true);

		
		// use the given shape, if any
        if(shape!=null){
        	XYPlot plot = chart.getXYPlot();
        	XYLineAndShapeRenderer xyItemRenderer = (XYLineAndShapeRenderer)plot.getRendererForDataset(xysc);
        	// set the shape
        	xyItemRenderer.setBaseShape(shape);
        }
		
		// adjust the range to fit with error bars included
		chart.getXYPlot().getDomainAxis().setRange(domainAxis.getRange());
		// Without this step the visible chart would auto-range to the points alone and cut off the
		// error bars.
		chart.getXYPlot().getRangeAxis().setRange(rangeAxis.getRange());
		
		
		// number of error bars
		int nErrorBars = 0;
		// Only series with errors count. Example: 3 such series give a middle index of 1.0 and
		// offsets of errorBarOffset + dErrorBarOffsetDSeries*(-1, 0, 1), each times domainSize; 2
		// series give -0.5 and 0.5.
		for (final XYPM xypm : xypms)
			if ( xypm.errors != null ) nErrorBars++;
		// index of the middle error bar
		final double iErrorBar0 = (nErrorBars-1)/2.;
		
		// draw the chart for the xyItemRenderer to pick up the paints
		int iSeries=0;
		int iErrorBar=0;
		// Rendering once makes the renderer assign its automatic series paints, so getSeriesPaint
		// below returns them rather than null. This must come before the loop.
		drawChart(chart);
		XYPlot plot = chart.getXYPlot();
		XYLineAndShapeRenderer xyItemRenderer = (XYLineAndShapeRenderer)plot.getRenderer(0);
		for (final XYPM xypm : xypms)
		{
			if ( xypm.errors != null )
			{
				// offset the error bar, according to iErrorBar relative to the middle error bar
				double offset = errorBarOffset + dErrorBarOffsetDSeries*(iErrorBar-iErrorBar0);
				offset *= domainSize;
				
				// color by series
				Paint paint = xyItemRenderer.getSeriesPaint(iSeries);
				if( paint==null)
				{
					// The fallback colour is indexed by series position; more series than entries
					// in paints throws ArrayIndexOutOfBoundsException.
					paint = paints[iSeries];
					xyItemRenderer.setSeriesPaint(iSeries, paint);
				}
				
				// iErrorBar advances only for series with errors, while iSeries advances for every
				// series, so iSeries stays the series index in xysc.
				iErrorBar++;
				for (int i=0; i<xypm.data.getItemCount(); i++)
				{
					final double x = (Double)xypm.data.getX(i);
					final double y = (Double)xypm.data.getY(i);
					final double deltaP = (Double)xypm.errors.getX(i);
					final double deltaM = (Double)xypm.errors.getY(i);
	
					// The bar joins (x+offset, m) to (x+offset, p), a vertical line shifted by
					// offset. Only this line uses the stroke argument.
					double p = y + deltaP;
					double m = y + deltaM;
					
					// vertical error bar
					XYLineAnnotation line = new XYLineAnnotation(x+offset, m, x+offset, p, stroke, paint);
					chart.getXYPlot().addAnnotation(line);
					
					// horizontal base bar
					final double dx = domainSize*errorBarWidth; 
					// Example: errorBarWidth 0.01 and a domain width of 200 give caps 2 wide. The
					// caps use basicStroke, not the stroke argument.
					XYLineAnnotation line1 = new XYLineAnnotation(x+offset-dx/2, m, x+offset+dx/2, m, basicStroke, paint);
					chart.getXYPlot().addAnnotation(line1);
	
					// horizontal upper bar
					XYLineAnnotation line2 = new XYLineAnnotation(x+offset-dx/2, p, x+offset+dx/2, p, basicStroke, paint);
					chart.getXYPlot().addAnnotation(line2);
				}
			}
			iSeries++;
		}
		
		return chart;
	}

	/**
	 * Being static, this is set at class load, before any makeChart call uses it.
	 */
	final static BasicStroke basicStroke = new BasicStroke(); 
	

	/**
	 * draw the chart to a temporary file, which is deleted afterwards
	 * @param chart
	 */
	private static void drawChart(JFreeChart chart)
	{
		// Writes junk.png at 100x100 pixels in the working directory and then deletes it, so an
		// existing file of that name is overwritten and removed.
		File file = new File("junk.png");  // temp file
		try
		{
			ChartUtilities.saveChartAsPNG(file, chart, 100, 100);
		}
		catch(IOException ioe)
		{
			throw new Error(ioe);
		}
		file.delete();
	}


	
	/**
	 * turn ArrayList<Coordinate> into xySeries
	 * 
	 * @param coordinates
	 * @param name
	 * @return
	 */
	public static XYSeries getXYSeries(ArrayList<Coordinate> coordinates, String name)
	{
		XYSeries retval = new XYSeries(name);
		for ( Coordinate coordinate: coordinates)
		{
			retval.add(coordinate.getX(), coordinate.getY());
		}
		
		return retval;
	}
	public static void addAnnotations(final JFreeChart chart, final ArrayList<XYAnnotation> xyAnnotations)
	{
		XYPlot plot = chart.getXYPlot();
		for (XYAnnotation xyAnnotation: xyAnnotations)
		{
			plot.addAnnotation(xyAnnotation);
		}
	}
}
