package gov.velvetro.eag.sim.random;

import gov.velvetro.eag.util.plot.XYErrorBarRenderer;
import gov.velvetro.eag.util.plot.XYErrorBarSeries;
import gov.velvetro.eag.util.plot.XYErrorBarSeriesCollection;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;
import org.jfree.data.xy.XYDataset;

/**
 * Generate points uniformly distributed on a spherical shape.
 * The shape is chosen by specifying the min and max altitude (i.e., "elevation")
 * and azimuth in degrees.
 * <p>
 * The random number stream is initialized based on the seeds passed
 * in to the constructor.  The random number stream can be re-initialized
 * by calling setIseedIndex().
 */
public class RandomSphere 
{    
	private double minAlt;
	private double maxAlt;
	private double minAz;
	private double maxAz;
	
    private SimRandomUniform uniform1;
    private SimRandomUniform uniform2;
    
    /**
     * Non-null only while keepPoints is true.
     */
    private LinkedList<SphericalCoordinate> points;
    private boolean keepPoints;
    
    /**
     * Create a new RandomSphere.
     * @param  iSeedIndex for the seed of the random numbers
     */
    public RandomSphere( int iSeedIndex )
    {
    	init( iSeedIndex );
    }
    
    public RandomSphere( int iSeedIndex, double minAlt, double maxAlt, double minAz, double maxAz )
    {
    	init( iSeedIndex, minAlt, maxAlt, minAz, maxAz );
    }
    
    private void init( int iSeedIndex )
    {
    	// The defaults are the full sphere: altitude -90 to 90, azimuth 0 to 360.
    	init( iSeedIndex, -90, 90, 0, 360 );
    }

    private void init( int iSeedIndex, double minAltIn, double maxAltIn, double minAzIn, double maxAzIn )
    {
    	minAlt = minAltIn; 
    	maxAlt = maxAltIn; 
    	minAz  = minAzIn;
    	maxAz  = maxAzIn;
    	
    	//If the generators are already created, then only their seed index
    	//is reset instead of creating new ones
    	double minAzFraction  = minAz / 360.0d;
    	double maxAzFraction  = maxAz / 360.0d;
    	double minAltFraction = 0.5 * ( 1 + Math.cos( Math.PI * ( .5 - minAlt/180.0d) ) );
    	double maxAltFraction = 0.5 * ( 1 + Math.cos( Math.PI * ( .5 - maxAlt/180.0d) ) );
    	
    	// The fractions reach the generators only when they are first created. On later calls only
    	// the seed index changes, while minAlt, maxAlt, minAz and maxAz are still overwritten.
    	if( uniform1 == null )
    	{
        	uniform1 = new SimRandomUniform( iSeedIndex, minAzFraction, maxAzFraction ); 
    	}
    	else
    	{
    		uniform1.setIseedIndex( iSeedIndex );
    	}
    	if( uniform2 == null )
    	{
            uniform2 = new SimRandomUniform( iSeedIndex + 5, minAltFraction, maxAltFraction ); 
    	}
    	else
    	{
    		uniform2.setIseedIndex( iSeedIndex + 5 );
    	}
    }
    
    /**
     * Create a new RandomSphere, using seed index 1.
     */
    public RandomSphere()
    {
    	this( 1 );
    }
    
    /**
     * Turning this on starts a fresh empty list and discards earlier points. Turning it off drops
     * the list.
     */
    public void keepPoints( boolean keepPointsIn )
    {
    	keepPoints = keepPointsIn;
    	if( keepPoints )
    	{
    		points = new LinkedList<SphericalCoordinate>();
    	}
    	else
    	{
    		points = null;
    	}
    }
    
    public SphericalCoordinate next()
    {
        //get 2 uniform random numbers
        double u = uniform1.next();
        double v = uniform2.next();

        //set the coordinate system
        //azimuth range is [0 to 360]
        double azimuth = u * 360;

        //altitude range is [-90, 90], because 0 is at the
        //equator, pi/2 is at the (positive) pole, and -pi/2
        //is at the negative pole.
        //For this algorithm, it is easier to use the angle phi,
        //which is defined from 0 to 180 (because it is near
        //the pole).
        double phi = Math.acos( 2 * v - 1 ) * 180 / Math.PI;
        double altitude = 90 - phi;

        SphericalCoordinate point = new SphericalCoordinate( azimuth, altitude );
        
        if( keepPoints )
        {
        	points.add( point );
        }
        
        return point;    
    }
   
    /**
     * Generate some histograms of the points generated so far.
     * @param baseName base name of plots (Azimuth, Altitude, and WeightedAltitude will be added)
     * @throws Exception if a plot cannot be written
     */
    public void plotHistograms( String baseName ) throws Exception
    {
    	// Does nothing unless keepPoints is on. Otherwise it writes three PNG files named after
    	// baseName in the working directory.
    	if( keepPoints )
    	{
	        double[] altitude   = new double[ points.size() ];
	        double[] azimuth    = new double[ points.size() ];
	        double[] altitudeByCos2 = new double[ points.size() ];
	        
	        int i = 0;
	        for( Iterator<SphericalCoordinate> it = points.iterator(); it.hasNext(); )
	        {
	        	SphericalCoordinate point = it.next();
	        	azimuth[ i ] = point.getLongitude();
	        	altitude[ i ]   = point.getLatitude();
	        	double cos2 = Math.pow( Math.cos( altitude[ i ] * Math.PI / 180), 2 );
	        	altitudeByCos2[ i ] = altitude[ i ] / cos2;
	        	
	        	i++;
	        }
	        
	    	// 90 bins give 4-degree azimuth bins and 2-degree altitude bins.
	    	writeHistogram( azimuth, baseName + "_Azimuth", 90, 0, 360 );
	    	writeHistogram( altitude, baseName + "_Altitude", 90, -90, 90 );
	    	writeWeightedHistogram( altitude, baseName + "_WeightedAltitude", 90, -90, 90 );
    	}
    }

    private void writeHistogram( double[] values, String name, int n, double min, double max ) throws Exception
    {
    	HistogramDataset dataset = new HistogramDataset();
    	dataset.setType( HistogramType.FREQUENCY );
    	dataset.addSeries( "H1", values, n, min, max );
    	
        JFreeChart chart = ChartFactory.createHistogram( name, null, null, dataset, PlotOrientation.VERTICAL, false, false, false );
        
        ChartUtilities.saveChartAsPNG( new File( name + ".png" ),
 				   chart,
 				   500,
 				   300 );        	
    }
    
    private void writeWeightedHistogram( double[] values, String name, int n, double min, double max ) throws Exception
    {    	
    	HistogramDataset dataset = new HistogramDataset();
    	dataset.setType( HistogramType.FREQUENCY );
    	dataset.addSeries( "values", values, n, min, max );

    	XYErrorBarSeriesCollection xyebsc = new XYErrorBarSeriesCollection();
    	XYErrorBarSeries xyebs = new XYErrorBarSeries( "Series 1" );
    	
    	// Each count is divided by the unit-sphere area of its altitude band, 2π(sin θ1 − sin θ0),
    	// so uniform points give a flat curve. The -90 to -88 band has an area of about 0.0038,
    	// and the 0 to 2 band about 0.219, which is about 57 times larger.
    	for( int i = 0; i < n; i++ )
    	{
        	//average theta between boundaries of the histogram
        	double theta    = dataset.getX( 0, i ).doubleValue();
        	double theta0   = dataset.getStartX( 0, i ).doubleValue();
        	double theta1   = dataset.getEndX( 0, i ).doubleValue();
        	//area of the sphere band between the bin boundaries
        	double area 	= 2 * Math.PI * ( Math.sin( theta1 * Math.PI / 180 ) - Math.sin( theta0 * Math.PI / 180 ) );   
    		
        	double value = dataset.getY( 0, i ).doubleValue();
    		double y  = value / area;
        	// The error bar is the square root of the count, scaled by the same area.
        	double sigy = Math.sqrt( value ) / area;
        	
        	//Add one data point for every histogram bin
            xyebs.add( theta, y, y-sigy, y+sigy );
    	}
    	
        xyebsc.addSeries(xyebs);
    	
    	JFreeChart chart = createChart( xyebsc );
        ChartUtilities.saveChartAsPNG( new File( name + ".png" ),
				   chart,
				   500,
				   300 );   		
    }
    
    private JFreeChart createChart(XYDataset dataset) 
    {
        JFreeChart chart = ChartFactory.createScatterPlot(
            "Density of Points",
            "theta (degrees)",
            "density",
            dataset,
            PlotOrientation.VERTICAL,
            false,
            false,
            false
        );

        // plot error bars
        XYErrorBarRenderer r = new XYErrorBarRenderer();
        chart.getXYPlot().setRenderer(r);
        // Lets the plot redraw when the error-bar renderer changes.
        r.addChangeListener(chart.getXYPlot());
        return chart;
    }    
 
    /**
     * Reseeding keeps the stored ranges, while the existing generators only
     * get the new seed index.
     */
    public void setIseedIndex( int seedIndex )
    {
    	init( seedIndex, minAlt, maxAlt, minAz, maxAz );
    }
    
    /**
     * Azimuth comes first and altitude second, the same order next() uses.
     */
    public SphericalCoordinate getMin()
    {
    	return new SphericalCoordinate( minAz, minAlt );
    }
    
    public SphericalCoordinate getMax()
    {
    	return new SphericalCoordinate( maxAz, maxAlt );
    }

    
    public int getSeed()
    {
    	return uniform1.getIseedIndex();
    }
    
    @Override
    public String toString()
    {
    	String retval = "RandomSphere:";
    	retval += " minAz=" + minAz;
    	retval += " maxAz=" + maxAz;
    	retval += " minAlt=" + minAlt;
    	retval += " maxAlt=" + maxAlt;
    	return retval;
    }
}
