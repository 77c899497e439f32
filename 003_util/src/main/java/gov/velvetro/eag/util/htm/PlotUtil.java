/*
 * Draws HTM triangles and convex regions as polygon annotations on JFreeChart scatter plots, and
 * saves the charts as 500x500 PNG files. Sky positions in degrees are flattened around a center
 * point as x = cos(dec0)*(ra-ra0) and y = dec-dec0. Each annotation builder widens a caller-owned
 * Rectangle2D to cover its points. The plot methods share one such rectangle across all
 * annotations, then set both axes from it with a 5% margin.
 */
package gov.velvetro.eag.util.htm;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYPolygonAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeriesCollection;

public class PlotUtil {

  /**
   * Traces the triangle's three edges corner 0 to 1, 1 to 2 and 2 to 0. Each edge is a
   * great-circle arc of nPointsPerEdge points. Every point goes into the polygon and widens minMax
   * in place.
   */
  public static XYAnnotation getTriangleAnnotation(final long htmid,final Vector3d sc0,final int nPointsPerEdge,final Stroke stroke,final Paint paint,final Rectangle2D.Double minMax){
    double ra0=sc0.ra();
    double dec0=sc0.dec();
    Vector3d c[]=HTMfunc.idToTriangle(htmid);
    // Three edges of nPointsPerEdge points, with two doubles per point, fill the array exactly;
    // with 100 points per edge that is 600 values.
    double polygon[] = new double[6*nPointsPerEdge];
    int i0=0;
    double xMin=minMax.x;
    double xMax=minMax.x+minMax.width;
    double yMin=minMax.y;
    double yMax=minMax.y+minMax.height;
    {
      ArrayList<Point2D.Double> points = getGCPoints(c[0],c[1],ra0,dec0,nPointsPerEdge);
      for(Point2D.Double p:points){
        xMin = Math.min(p.x,xMin);
        xMax = Math.max(p.x,xMax);
        yMin = Math.min(p.y,yMin);
        yMax = Math.max(p.y,yMax);
        polygon[i0++] = p.x;
        polygon[i0++] = p.y;
      }
    }
    {
      ArrayList<Point2D.Double> points = getGCPoints(c[1],c[2],ra0,dec0,nPointsPerEdge);
      for(Point2D.Double p:points){
        xMin = Math.min(p.x,xMin);
        xMax = Math.max(p.x,xMax);
        yMin = Math.min(p.y,yMin);
        yMax = Math.max(p.y,yMax);
        polygon[i0++] = p.x;
        polygon[i0++] = p.y;
      }
    }
    {
      ArrayList<Point2D.Double> points = getGCPoints(c[2],c[0],ra0,dec0,nPointsPerEdge);
      for(Point2D.Double p:points){
        xMin = Math.min(p.x,xMin);
        xMax = Math.max(p.x,xMax);
        yMin = Math.min(p.y,yMin);
        yMax = Math.max(p.y,yMax);
        polygon[i0++] = p.x;
        polygon[i0++] = p.y;
      }
    }
    // minMax keeps any area it already covered, so repeated calls grow one shared bounding box.
    minMax.x = xMin;
    minMax.y = yMin;
    minMax.width = xMax - xMin;
    minMax.height = yMax - yMin;
    XYPolygonAnnotation retval = new XYPolygonAnnotation(polygon,stroke,paint);
    return retval;
  }

  /**
   * Returns nPoints projected points from p1 toward p2, excluding p2 itself, so that chained edges
   * do not repeat corners. Separation is used in degrees. With separation 10 and nPoints 100, the
   * offsets from p1 run 0, 0.1, ..., 9.9.
   */
  public static ArrayList<Point2D.Double> getGCPoints(final Vector3d p1,final Vector3d p2,final double ra0,final double dec0,final int nPoints){
    double ra1=p1.ra();
    double dec1=p1.dec();
    double cosDec0=Math.cos(Math.toRadians(dec0));
    // Rotates a copy of p2 by rotZ(-ra1) then rotY(dec1-90). Its ra then gives the direction from
    // p1 toward p2 as seen from the pole frame. Each sample is rotated back through the inverse
    // steps in reverse order.
    Vector3d p2Temp = new Vector3d(p2);
    p2Temp.rotZ(-ra1);
    p2Temp.rotY(dec1-90);
    double ra2Rotated=p2Temp.ra();
    ArrayList<Point2D.Double> retval = new ArrayList<Point2D.Double>();
    double separation=p1.separation(p2);
    for(int i=0;i<nPoints;i++){
      // Starts at dec 90 and steps down along that direction, so sample i lies
      // separation*i/nPoints from the pole.
      double decTemp=90-separation*i/nPoints;
      Vector3d temp = new Vector3d(0,decTemp);
      temp.rotZ(ra2Rotated);
      temp.rotY(90-dec1);
      temp.rotZ(ra1);
      double tempRa=temp.ra();
      // Keeps points that straddle ra 0 contiguous by keeping them within 180 of the center.
      // Example: ra0=2 and tempRa=359 gives -1, an offset of -3 rather than 357. The shift is made
      // in either direction.
      if(tempRa - ra0 > 180.0){
        tempRa -= 360.0;
      }else if(tempRa - ra0 < -180.0){
        tempRa += 360.0;
      }
      double x=cosDec0*(tempRa-ra0);
      double y=temp.dec()-dec0;
      retval.add(new Point2D.Double(x,y));
    }
    return retval;
  }

  /**
   * A single constraint is drawn as its full circle. Otherwise each pair of consecutive corners is
   * joined by a great-circle edge, with the last corner wrapping to corner 0. All points widen
   * minMax as in getTriangleAnnotation.
   */
  public static XYAnnotation getConvexRegionAnnotation(final ConvexRegion region,final Vector3d center,final int nPointsPerConstraint,final BasicStroke stroke,final Paint paint,final Rectangle2D.Double minMax){
    double ra0=center.ra();
    double dec0=center.dec();
    double xMin=minMax.x;
    double xMax=minMax.x+minMax.width;
    double yMin=minMax.y;
    double yMax=minMax.y+minMax.height;
    // Sized for one edge of nPointsPerConstraint points per constraint. It fills exactly only when
    // the region has as many corners as constraints.
    double polygon[]= new double[2*nPointsPerConstraint*region.getNumberOfConstraints()];
    int i0=0;
    if(region.getNumberOfConstraints()==1){
      Constraint c = region.getConstraint(0);
      ArrayList<Point2D.Double> points = getConstraintPoints(c,ra0,dec0,nPointsPerConstraint);
      for(Point2D.Double p:points){
        xMin = Math.min(p.x,xMin);
        xMax = Math.max(p.x,xMax);
        yMin = Math.min(p.y,yMin);
        yMax = Math.max(p.y,yMax);
        polygon[i0++] = p.x;
        polygon[i0++] = p.y;
      }
    }else{
      for(int i=0;i<region.getNumberOfConstraints();i++){
        Vector3d c0 = region.getCorner(i);
        Vector3d c1;
        // getCorner(i+1) throwing on the last index is what closes the polygon back to corner 0.
        try{
          c1 = region.getCorner(i+1);
        }catch(IndexOutOfBoundsException e){
          c1 = region.getCorner(0);
        }
        ArrayList<Point2D.Double> points = getGCPoints(c0,c1,ra0,dec0,nPointsPerConstraint);
        for(Point2D.Double p:points){
          xMin = Math.min(p.x,xMin);
          xMax = Math.max(p.x,xMax);
          yMin = Math.min(p.y,yMin);
          yMax = Math.max(p.y,yMax);
          polygon[i0++] = p.x;
          polygon[i0++] = p.y;
        }
      }
    }
    minMax.x = xMin;
    minMax.y = yMin;
    minMax.width = xMax - xMin;
    minMax.height = yMax - yMin;
    XYPolygonAnnotation retval = new XYPolygonAnnotation(polygon,stroke,paint);
    return retval;
  }

  /**
   * Samples the constraint's circle, whose angular radius is getAngle converted from radians to
   * degrees. Points are placed on a ring at dec 90-radius around the pole, then rotated so that
   * the pole lands on the constraint's direction.
   */
  private static ArrayList<Point2D.Double> getConstraintPoints(final Constraint c,final double ra0,final double dec0,final int pointsPerConstraint){
    double cosDec0=Math.cos(Math.toRadians(dec0));
    ArrayList<Point2D.Double> retval = new ArrayList<Point2D.Double>();
    Vector3d direction = c.getDirection();
    double raDirection=direction.ra();
    double decDirection=direction.dec();
    double radius=Math.toDegrees(c.getAngle());
    for(int i=0;i<pointsPerConstraint;i++){
      // Evenly spaced, excluding 360; with 4 points the ra values are 0, 90, 180 and 270.
      double ra=360.0*i/pointsPerConstraint;
      Vector3d temp = new Vector3d(ra,90 - radius);
      temp.rotY(90-decDirection);
      temp.rotZ(raDirection);
      double tempRa=temp.ra();
      if(tempRa - ra0 > 180.0){
        tempRa -= 360.0;
      }else if(tempRa - ra0 < -180.0){
        tempRa += 360.0;
      }
      double x=cosDec0*(tempRa-ra0);
      double y=temp.dec()-dec0;
      retval.add(new Point2D.Double(x,y));
    }
    return retval;
  }

  /**
   * Centers the view on the triangle's own center point. It draws the triangle in red and the
   * region in blue. The empty dataset exists only to give the chart its axes. IOException from
   * saving is passed on to the caller.
   */
  public static void plotOverlap(final ConvexRegion convexRegion,final long htmid,final String fileName) throws IOException{
    Vector3d center=HTMfunc.idToVector3d(htmid);
    double ra0=center.ra();
    double dec0=center.dec();
    XYSeriesCollection xysc=new XYSeriesCollection();
    JFreeChart chart = ChartFactory.createScatterPlot(
        "plotOverlap htmid=" + HTMfunc.idToName(htmid),
        "ra-"+ra0,
        "dec-"+dec0,
        xysc,
        PlotOrientation.VERTICAL,
        true,
        true,
        true
    );
    // Starts as (0,0,0,0), so the box always contains the origin, which is the center point.
    Rectangle2D.Double minMax=new Rectangle2D.Double();
    {
      //Annotate triangle
      XYAnnotation an = getTriangleAnnotation(htmid,center,100,new BasicStroke(),Color.red,minMax);
      chart.getXYPlot().addAnnotation(an);
    }
    {
      //Annotate region
      XYAnnotation an = getConvexRegionAnnotation(convexRegion,center,100,new BasicStroke(),Color.blue,minMax);
      chart.getXYPlot().addAnnotation(an);
    }
    //Add a 5% margin on each side
    chart.getXYPlot().getDomainAxis().setRange(minMax.x - 0.05 * minMax.width,minMax.x + 1.05 * minMax.width);
    chart.getXYPlot().getRangeAxis().setRange(minMax.y - 0.05 * minMax.height,minMax.y + 1.05 * minMax.height);

    ChartUtilities.saveChartAsPNG(new File(fileName),chart,500,500);
  }
  
  /**
   * Takes annotate before fileName, unlike the overload it calls, and passes a null plotMinMax so
   * the computed bounds are used.
   */
  public static void plotConvexRegionRange(ConvexRegion cr,HTMrange range,final Vector3d center,final String title,boolean annotate,final String fileName){
    plotConvexRegionRange(cr,range,center,title,fileName,annotate,null);
  }
  
  /**
   * Iterating range visits every HTMid in every pair, drawing one red triangle each. With annotate
   * set, each triangle also gets a label with its name. The region is drawn last in blue.
   */
  public static void plotConvexRegionRange(ConvexRegion cr, HTMrange range,final Vector3d center,final String title,final String fileName,boolean annotate,Rectangle2D.Double plotMinMax){
    double ra0=center.ra();
    double dec0=center.dec();
    XYSeriesCollection xysc=new XYSeriesCollection();
    JFreeChart chart = ChartFactory.createScatterPlot(
        title,
        "ra-"+ra0,
        "dec-"+dec0,
        xysc,
        PlotOrientation.VERTICAL,
        true,
        true,
        true
    );
    Rectangle2D.Double minMax=new Rectangle2D.Double();
    for(Long htmid:range){
      //Annotate triangle
      XYAnnotation an = getTriangleAnnotation(htmid,center,100,new BasicStroke(),Color.red,minMax);
      chart.getXYPlot().addAnnotation(an);
      if(annotate){
        an = getTriangleTextAnnotation(htmid,center,Color.red,true);
        chart.getXYPlot().addAnnotation(an);
      }
    }
    {
      //Annotate region
      XYAnnotation an = getConvexRegionAnnotation(cr,center,100,new BasicStroke(),Color.blue,minMax);
      chart.getXYPlot().addAnnotation(an);
    }
    // A caller-given box replaces the computed one for the axes; it is not changed here.
    if(plotMinMax != null){
      minMax=plotMinMax;
    }
    //Add a 5% margin on each side
    chart.getXYPlot().getDomainAxis().setRange(minMax.x - 0.05 * minMax.width,minMax.x + 1.05 * minMax.width);
    chart.getXYPlot().getRangeAxis().setRange(minMax.y - 0.05 * minMax.height,minMax.y + 1.05 * minMax.height);

    try {
      ChartUtilities.saveChartAsPNG(new File(fileName),chart,500,500);
    } catch (IOException e) {
      // Saving failures are rethrown as an unchecked Error, so this method declares no
      // IOException.
      throw new Error(e);
    }
  }

  /**
   * Places the label at the triangle's center point, using the same wrap and projection as the
   * polygons. asName chooses the name from idToName; otherwise the decimal id is used.
   */
  public static XYAnnotation getTriangleTextAnnotation(final Long htmid,final Vector3d center,Color textColor,boolean asName){
    double ra0=center.ra();
    double dec0=center.dec();
    double cosDec0 = Math.cos(Math.toRadians(dec0));
    Vector3d direction = HTMfunc.idToVector3d(htmid);
    double tempRa=direction.ra();
    if(tempRa - ra0 > 180.0){
      tempRa -= 360.0;
    }else if(tempRa - ra0 < -180.0){
      tempRa += 360.0;
    }
    double x = cosDec0*(tempRa - ra0);
    double y = direction.dec() - dec0;
    String text;
    if(asName){
      text=HTMfunc.idToName(htmid);
    }else{
      text=htmid.toString();
    }
    XYTextAnnotation retval = new XYTextAnnotation(text,x,y);
    retval.setPaint(textColor);
    return retval;
  }
}
