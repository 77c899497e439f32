package gov.velvetro.eag.sim.random;

import cern.jet.random.engine.RandomSeedGenerator;

import gov.velvetro.eag.util.densityEstimate.Histogram;
import gov.velvetro.eag.util.densityEstimate.KernelDensityEstimate;

import java.io.File;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * A class to "wrap" random number generators.
 */
public abstract class SimRandom 
{
	 
	/** Histogram maker to check quality of random numbers generated. */
	protected Histogram	histogram			= null;
	
	/** A random seed generator. */
	protected transient RandomSeedGenerator rsg;
	
	/** Input seed index for the random number generator. */
	protected transient int 			iSeedIndex;

	/** Number of random numbers generated. */
	protected transient int 			iGenerated;
	
	/** Density estimate of values generated. */
	protected transient KernelDensityEstimate kernelDensityEstimate = null;
	
	/** Turn on the histogram?  Off by default. */
	protected transient boolean doHistogram = false;
	
    /**
     * Set by subclasses through setIseedIndex.
     */
    public int getIseedIndex()
    {
    	return iSeedIndex;
    }
    
    public int getIgenerated()
    {
    	return iGenerated;
    }    
    
	/**
	 * Save a PNG file representing the true shape and the
	 * generated data for this random number generator.
	 * @throws Exception if problem generating a histogram
	 */
	public void toPNG( String fileName, int sizeX, int sizeY ) throws Exception 
	{
	   JFreeChart chart = getChart();
	   
	    // ".png" is appended, so fileName is given without an extension.
	    ChartUtilities.saveChartAsPNG( new File( fileName + ".png" ),
					                   chart,
					                   sizeX,
					                   sizeY );
	}
	
	/**
	 * Get a JFreeChart representing the true shape and the
	 * generated data for this random number generator.
	 * This method can be used to plot all characteristics
	 * of the data and the actual function in an interactive
	 * viewer.
	 * @throws Exception if problem generating a histogram
	 */
	public JFreeChart getChart() throws Exception
	{
	    XYSeriesCollection c = new XYSeriesCollection();

	    // getTrue() must return a series. The thrown series is added only when a histogram exists.
	    c.addSeries( getTrue() );
	    XYSeries thrown = getThrown();
	    if( thrown != null )
	    {
	    	c.addSeries( thrown );
	    }
	    
		JFreeChart chart = ChartFactory.createScatterPlot( this.getClass().toString(),
														   "x",
														   "dn",
														   c,
														   PlotOrientation.VERTICAL,
														   true,
														   true,
														   true );			
		for( int i = 0; i < chart.getXYPlot().getDatasetCount(); i++ )
		{
			// The cast relies on ChartFactory.createScatterPlot using an XYLineAndShapeRenderer.
			// Lines are turned on and shapes off, so every series is drawn as a curve.
			XYLineAndShapeRenderer xyItemRenderer = (XYLineAndShapeRenderer)chart.getXYPlot().getRenderer( i );
			xyItemRenderer.setBaseLinesVisible( true );
			xyItemRenderer.setBaseShapesVisible( false );
		}
	   return chart;
	}
	
	/**
	 * XYSeries of the true distribution.
	 * @return the true xy series
	 */
	public abstract XYSeries getTrue();

	/**
	 * @return next pseudo-random number in your distribution
	 */
	public abstract double next();
	
	//Must call method set up histogram
	public void setDoHistogram( boolean val )
	{
		// The flag is set before makeHistogram() so the subclass sees the new value when it builds
		// the histogram.
		doHistogram = val;
		makeHistogram();
	}

	/**
	 * Build up the histogram.  This method is needed by subclasses
	 * because they must initialize themselves before the histogram
	 * is called, but the call to setDoHistogram() might happen
	 * after the constructor.
	 */
	protected abstract void makeHistogram();
	
	public boolean getDoHistogram()
	{
		return doHistogram;
	}
	
	/**
	 * An XYSeries for the randomly thrown data.
	 * @return the xy series
	 */
	protected XYSeries getThrown()
	{
		// Returns null while no histogram has been made, and getChart() then plots the true series
		// alone.
		XYSeries retval = null;
		
		if( histogram != null )
		{
			retval = histogram.getXySeries( false, 0 );
		}
		
		return retval;
	}

	/**
	 * Set the initial iseed to use in the generator.
	 */
	public abstract void setIseedIndex( int seedIndex );
	
}
