/*
 * Draws one or more kernel density estimates as line series on a single XY chart and can save that
 * chart as a PNG. Estimates and legend strings sit in two parallel lists read with the same index,
 * so legends needs an entry for every estimate. getPlot builds a new chart on each call from the
 * current title, labels and estimates, and toPng renders it at xSize by ySize pixels, so setters
 * must be called before toPng to take effect. Mean and dispersion lines are added for every
 * estimate when their color is set and skipped when it is null.
 */
package gov.velvetro.eag.util.densityEstimate;

import cern.colt.list.DoubleArrayList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class KernelDensityEstimatePlotter {
    
    //title of the chart
    private String plotTitle="";
    //xlabel of the image
    private String xLabel="value";
    //ylabel of the image
    private String yLabel="estimate"; 
    //width of image
    private int xSize=500; 
    //height of image
    private int ySize=300;
    //color of mean line
    private Color meanColor;
    //color of dispersion line
    private Color sigmaColor;
    
    /**
     * Parallel to legends: element j of each list describes the same series.
     */
    private ArrayList<KernelDensityEstimate> list=new ArrayList<KernelDensityEstimate>();
    private ArrayList<String> legends=new ArrayList<String>();
    
    
    public KernelDensityEstimatePlotter(KernelDensityEstimate kde){
        // Null colors mean no mean or dispersion lines are drawn.
        this(kde, null,null,"");
    }
    
	public KernelDensityEstimatePlotter(KernelDensityEstimate kde,Color meanColor, Color sigmaColor, String legend){
        list.add(kde);
        this.meanColor=meanColor;
        this.sigmaColor=sigmaColor;
        this.legends.add(legend);
    }
	public KernelDensityEstimatePlotter(ArrayList<KernelDensityEstimate> list,Color meanColor, Color sigmaColor, ArrayList<String> legendsIn){
		// Keeps the caller's lists themselves, so later changes to them show up in the next
		// getPlot.
		this.list=list;
        this.meanColor=meanColor;
        this.sigmaColor=sigmaColor;
        this.legends=legendsIn;
    }
    
    
    /************************************************************************
     *Plots a single estimate and outputs the plot to a png.
	 ************************************************************************/
    public static void toPng(KernelDensityEstimate kde,String fileName,String legend) {
        // Builds a throwaway plotter with no mean or dispersion lines and writes the single
        // estimate to fileName.
        new KernelDensityEstimatePlotter(kde, null, null,legend).toPng(fileName);
    }
    
    /**
     *Outputs a simple png of the plot.
     */
    public void toPng(String fileName) {
		//get the chart
        JFreeChart chart=getPlot();
        try {
            ChartUtilities.saveChartAsPNG(new File(fileName),
                chart,xSize,ySize);
        } catch (IOException e) {
            // A failed write surfaces as an unchecked Error instead of a checked exception.
            throw new Error(e);
        }
    }
    
    /**************************************************************************
     * Creates the chart of all estimates, with optional mean and dispersion lines.
     *************************************************************************/
    public JFreeChart getPlot() {
        XYSeriesCollection xySeriesCollection=new XYSeriesCollection();
		DoubleArrayList max=new DoubleArrayList();
		for(int j=0;j<list.size();j++){
            XYSeries xySeries=new XYSeries(legends.get(j));
			double[] y=list.get(j).getEstimates();
			double[] x=list.get(j).getX();
			// One peak density per estimate, starting at 0 and raised in the inner loop; it later
			// sets the height of the mean line and, halved, of the dispersion line.
			max.add(0.0);
			//use only the "good" points
			double xMin=list.get(j).getMin();
			double xMax=list.get(j).getMax();
			for (int i=0;i<x.length;i++){
				// Points outside the estimate's [min,max] are left out of the series but still
				// count toward the peak below.
				if(x[i]>=xMin && x[i]<=xMax){
					xySeries.add(x[i],y[i]);
				}
				//find max point so we can plot the mean line.
				if(max.get(j)<y[i]){
					max.set(j, y[i]);
				}
			}
			xySeriesCollection.addSeries(xySeries);
        }
        PlotOrientation orientation=PlotOrientation.VERTICAL;
        boolean showLegend=true;
        boolean toolTips=false;
        boolean urls=false;
        JFreeChart chart=ChartFactory.createXYLineChart(plotTitle,xLabel,yLabel,xySeriesCollection,orientation,showLegend,toolTips,urls);
		
        for(int i=0;i<list.size();i++){
			
			if(meanColor!=null){
				//Add the mean line  
				XYPlot plot=chart.getXYPlot();
				// Vertical segment at the estimate's mean, from y=0 up to that estimate's peak.
				plot.addAnnotation(new XYLineAnnotation(list.get(i).getMean(),0,
					list.get(i).getMean(),
					max.get(i),
					new BasicStroke(),meanColor));
			}
			if(sigmaColor!=null){
				//Add the dispersion line (full width at half maximum)
				XYPlot plot=chart.getXYPlot();
				// Horizontal segment at half the peak, 2.35 sigma wide and centered on the mean;
				// with mean 10 and sigma 2 it runs from 7.65 to 12.35.
				plot.addAnnotation(new XYLineAnnotation(list.get(i).getMean()-list.get(i).getSigma()*2.35/2.0,max.get(i)/2.0,
					list.get(i).getMean()+list.get(i).getSigma()*2.35/2.0,
					max.get(i)/2.0,
					new BasicStroke(),sigmaColor));
			}
		}
        return(chart);
    }
    
    public void setPlotTitle(String plotTitle) {
        this.plotTitle=plotTitle;
    }
    public String getXLabel() {
        return(xLabel);
    }
    public int getXSize() {
        return(xSize);
    }
    public String getYLabel() {
        return(yLabel);
    }
    public int getYSize() {
        return(ySize);
    }
    public void setXLabel(String xLabel){
        this.xLabel=xLabel;
    }
    public void setXSize(int xSize){
        this.xSize=xSize;
    }
    public void setYLabel(String yLabel){
        this.yLabel=yLabel;
    }
    public void setYSize(int ySize){
        this.ySize=ySize;
    }
}
