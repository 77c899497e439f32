/*
 * Two JUnit demos that render shapelet models to image files. testDemo1 lays out a triangular
 * chart of single-coefficient models, each drawn into its own 50-pixel cell with a label and
 * cross-hair annotations, and plots it with a black, gray and white colour table. testDemo2 builds
 * a truncated Gaussian, plots it, decomposes it and rebuilds it through
 * DetectorObjectSurfaceBrightness. It plots the rebuild with the same scale and colours, and
 * prints centroid and row spread for both images so they can be compared. Each PNG height keeps
 * the image's row-to-column ratio.
 */
package gov.velvetro.eag.sim.pixel.test;

import gov.velvetro.eag.shapelets.functions.Decompose;
import gov.velvetro.eag.sim.pixel.ColorTable;
import gov.velvetro.eag.sim.pixel.DetectorObjectSurfaceBrightness;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.PixeledImagePlot;
import gov.velvetro.eag.sim.pixel.ScaleTable;
import gov.velvetro.eag.sim.repository.image.ImageRepository;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import junit.framework.TestCase;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;

public class ShapeletDemo   extends TestCase {

  
  public void testDemo1() {
    
    ArrayList<XYAnnotation>  annotations = new ArrayList<XYAnnotation> ();
    
    int objectDiameter = 50;
    double scaleFactor = 10.0;
    // Shapelet scale of 50/10 = 5 pixels; it also sets the cross-hair half-length of 100*scale =
    // 500.
    double scale = (double)objectDiameter/scaleFactor;
    int nOrder = 5;
    // Five cells of 50 pixels give a 250 by 250 image.
    int piDiameter = nOrder*objectDiameter;
    
    PixeledImage pi = new PixeledImage(piDiameter,piDiameter);
    
    Stroke     stroke = new BasicStroke();
    // fill the PixeledImage with information
    for(int ix=0;ix<nOrder;ix++){
      // Cell centre: ix = 2 gives column 125, and rows follow iy in the same way.
      double col =  (ix+0.5)*objectDiameter;
      for(int iy=0;iy<nOrder;iy++){
        // Keeps only cells with ix + iy of at most 4, so 15 of the 25 cells are filled and the
        // others are never written.
        if((ix+iy)>(nOrder-1)){
          continue;
        }
        double row =  (iy+0.5)*objectDiameter;
        
        double  eigenvalues [] [] = new double [15] [15];
    
        // A 15 by 15 table with a single entry set to 1.0 at [iy][ix], so each cell renders that
        // one coefficient alone; ix and iy stay below 5, well inside the table.
        eigenvalues[iy][ix]=1.0;
        // add a label to the plot
        String label = String.format("(%d,%d)",ix,iy);
        // The label is offset by 50/2.2, about 22.7 units, in row from the cell centre.
        annotations.add(new XYTextAnnotation(label,col,row-(double)objectDiameter/2.2));
        annotations.add(new XYLineAnnotation(col-100.0*scale,row,col+100.0*scale,row,stroke,Color.black));
        annotations.add(new XYLineAnnotation(col,row-100.0*scale,col,row+100.0*scale,stroke,Color.black));
        
        // Centred on the cell's image coordinates (row, col) with 10.0 as the flux argument, so
        // sampling by image row and column lands on the object.
        DetectorObjectSurfaceBrightness dosb = new DetectorObjectSurfaceBrightness(row,col,10.0,eigenvalues,scale);
    
        
        // Only this cell's 50 by 50 block is sampled, so neighbouring cells never overwrite each
        // other.
        for(int r=iy*objectDiameter;r<(iy+1)*objectDiameter;r++){
          for(int c=ix*objectDiameter;c<(ix+1)*objectDiameter;c++){
            double flux = dosb.getFluxByPix(r,c);
            pi.setByRowCol(r,c,flux);
          }
        }
      }
    }
    
    Hashtable<String,Double> extrema = pi.extrema();
    double min = extrema.get("min");
    double max = extrema.get("max");
    
    ImageRepository.write("shapeletDemo.fit",pi,true);

    // show PixeledImage Scale and color tables
    ScaleTable st = new ScaleTable(min, max);
    
    Color [] colors = new Color [] {Color.black,Color.gray,Color.white};
    ColorTable ct = new ColorTable(colors);
    
    PixeledImagePlot pip = new PixeledImagePlot(pi,st,ct);
    JFreeChart chart = pip.getChart();
    for(XYAnnotation annotation : annotations){
      chart.getXYPlot().addAnnotation(annotation);
    }
    int pngWidth = 600;
    // Scales the 600-pixel width by rows over columns to keep the aspect ratio; this square image
    // gets a height of 600.
    int pngHeight = (int)((double)pngWidth*(double)pi.getRowCount()/(double)pi.getColumnCount());
    String fileName = "gov.velvetro.eag.sim.pixel.test.ShapeletDemo.png";
    try{
      ChartUtilities.saveChartAsPNG(new File(fileName),
                                    chart,
                                    pngWidth,
                                    pngHeight); 
    }
    catch(IOException e){
      // IOException is wrapped in Error so the method needs no throws clause and the test still
      // fails on a write error.
      throw new Error(e);
    }
  }

  public void testDemo2() {
    
    ArrayList<XYAnnotation>  annotations = new ArrayList<XYAnnotation> ();
    int piDiameter = 50;
    double [][] pix = new double[50][50];
    double scale = 3.0;
    // center is 25.5, so x = 25 - i and the peak lands on pixel (25, 25).
    double center = (double)piDiameter/2.0 + 0.5;
    for(int i=0;i<piDiameter;i++){
      double x = center-(double)i-0.5;
      for(int j=0;j<piDiameter;j++){
        double y = center-(double)j-0.5;
        double dist = Math.sqrt(x*x+y*y);
        // Gaussian with sigma 3 and factor 1/(3*sqrt(2π)), so the peak is about 0.133.
        double flux = Math.exp(-(dist*dist)/(2.0*(scale*scale)))/(scale*Math.sqrt(2.0*Math.PI));
        // Cut off at radius 15, which is five sigmas; pixels outside the cut are set to 0.
        if(dist<15.0){
          pix[i][j] = flux;
        }
        else{
          pix[i][j] = 0.0;
        }
      }
    }
    
    PixeledImage origIm = new PixeledImage(pix);
    // show PixeledImage Scale and color tables
    Hashtable<String,Double> extrema = origIm.extrema();
    double min = extrema.get("min");
    double max = extrema.get("max");
    Hashtable<String,Number> centroid = origIm.centroid(0.0);
    // The centroid values are cast to Double, so they must be stored as Double or the cast throws
    // ClassCastException.
    double rowSigma = (Double)centroid.get("rowSigma");
    double rowCentroid = (Double)centroid.get("rowCentroid");
    double colCentroid = (Double)centroid.get("colCentroid");
   
    System.out.println("sigma="+rowSigma+" row centroid="+rowCentroid+" colCentroid="+colCentroid);
    
    ScaleTable st = new ScaleTable(min, max);
    
    Color [] colors = new Color [] {Color.black,Color.gray,Color.white};
    ColorTable ct = new ColorTable(colors);
    
    PixeledImagePlot pip = new PixeledImagePlot(origIm,st,ct);
    JFreeChart chart = pip.getChart();
    for(XYAnnotation annotation : annotations){
      chart.getXYPlot().addAnnotation(annotation);
    }
    int pngWidth = 600;
    int pngHeight = (int)((double)pngWidth*(double)origIm.getRowCount()/(double)origIm.getColumnCount());
    String fileName = "gov.velvetro.eag.sim.pixel.test.OrigIM.png";
    try{
      ChartUtilities.saveChartAsPNG(new File(fileName),
                                    chart,
                                    pngWidth,
                                    pngHeight); 
    }
    catch(IOException e){
      throw new Error(e);
    }

    // now decompose the image
    
    int nMax = 20;
    // Decomposed about (25.5, 25.5) with scale 2*3 = 6 up to order 20, and the rebuild below gets
    // the same centre and scale so the coefficients and the model agree.
    Decompose decomp = new Decompose(pix,25.5,25.5,2.0*scale);
    double [] ev1 = decomp.getFnnV(nMax);
    DetectorObjectSurfaceBrightness dosb = new DetectorObjectSurfaceBrightness(25.5,25.5,10.0,ev1,2.0*scale);

    double xdet = dosb.getCol();
    double ydet = dosb.getRow();
    System.out.println(" put object at x="+xdet+" y="+ydet);
    PixeledImage pi = new PixeledImage(piDiameter,piDiameter);
    
    for(int i=0;i<piDiameter;i++){
      for(int j=0;j<piDiameter;j++){
        double r = i+0.5;
        double c = j+0.5;
        // Written through the double-coordinate setter at the pixel centre (i+0.5, j+0.5), while
        // the model is sampled at integer (i, j).
        pi.setByRowCol(r,c,dosb.getFluxByPix(i,j));
      }
    }
    // Centroid and row spread of the rebuild, printed to compare with the original's values.
    Hashtable<String,Number> centroid1 = pi.centroid(0.0);
    double rowSigma1 = (Double)centroid1.get("rowSigma");
    double rowCentroid1 = (Double)centroid1.get("rowCentroid");
    double colCentroid1 = (Double)centroid1.get("colCentroid");
    
    System.out.println("Recon sigma="+rowSigma1+" row centroid="+rowCentroid1+" colCentroid="+colCentroid1);
      
    
    // Reuses st and ct from the original plot, and later the same PNG size, so both files map flux
    // to colour identically.
    PixeledImagePlot pip1 = new PixeledImagePlot(pi,st,ct);
    JFreeChart chart1 = pip1.getChart();
    for(XYAnnotation annotation : annotations){
      chart1.getXYPlot().addAnnotation(annotation);
    }
    String fileName1 = "gov.velvetro.eag.sim.pixel.test.ReconIM.png";
    try{
      ChartUtilities.saveChartAsPNG(new File(fileName1),
                                    chart1,
                                    pngWidth,
                                    pngHeight); 
    }
    catch(IOException e){
      throw new Error(e);
    }

  }
  
}
