/*
 * Draws a colour-scale legend in device space, on a background box two heights tall at yOffset.
 * The colour table's colours fill a strip across the middle 80% of the width. Below it are nTick
 * evenly spaced value ticks placed through the scale table's lookup, with labels written using
 * format.
 */
package gov.velvetro.eag.sim.pixel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

public class SimpleTableBar extends ImageGlyph {
    
    private static final Color DEFAULT_TABLE_BG_COLOR = Color.darkGray;
    private static final Color DEFAULT_TABLE_FG_COLOR = Color.yellow;
    
    private ScaleTable scaleTable;
    private ColorTable colorTable;
    private int yOffset;
    String format = "%.3f";
    public void setFormat(String format) {this.format = format;}
    int nTick = 5;
    
    private int height;
    
    public SimpleTableBar (ScaleTable scaleTable, ColorTable colorTable, int height) {
        this(scaleTable, colorTable, height, 0);
    }
    
    public SimpleTableBar(ScaleTable scaleTable, ColorTable colorTable, int height, int yOffset) {
        super();
        this.scaleTable = scaleTable;
        this.colorTable = colorTable;
        setBgColor(DEFAULT_TABLE_BG_COLOR);
        setFgColor(DEFAULT_TABLE_FG_COLOR);
        setHeight(height);
        this.yOffset = yOffset;
    }

    public void render(Graphics2D g2d) {
        AffineTransform original = g2d.getTransform();
        g2d.setTransform(new AffineTransform());
        int width = g2d.getDeviceConfiguration().getBounds().width;
        g2d.setColor(getBgColor());
        // The box is twice the height so the lower half holds the labels drawn at 1.8 × height.
        g2d.fillRect(0, yOffset, width, getHeight()*2);
        // colors
        for (int iColor=0; iColor<ColorTable.ncolor; ++iColor) {
            // With width 1000 and four colours, slice 0 covers x 100–300 and slice 3 covers
            // 700–900.
            int min = (int) (0.1 * width + iColor*(0.8*width)/ColorTable.ncolor);
            int max = (int) (0.1 * width + (iColor+1)*(0.8*width)/ColorTable.ncolor);
            g2d.setColor(colorTable.get(iColor));
            g2d.fillRect(min, yOffset, max-min, getHeight());
         }

        // floats
        double xMin = scaleTable.getXMin(); 
        double xMax = scaleTable.getXMax();
        // Five ticks split the range into four steps, at xMin, the quarter points and xMax.
        double dx = (xMax-xMin)/(nTick-1);
        for (int iTick=0; iTick<nTick; ++iTick) {
            double x = xMin + iTick * dx;
            int i = scaleTable.lookup(x);
            g2d.setColor(getFgColor());
            // The lookup index maps onto the same 10%–90% span as the colours, so index 0 sits at
            // 0.1 × width.
            int ix = (int) (0.1*width + i*width*0.8/scaleTable.getNLookup());
            g2d.draw(new Line2D.Double(ix, yOffset, ix, 0.1*getHeight() + yOffset));
            
            String label = String.format(format, x);
            // Each label starts 10 pixels left of its tick so it sits roughly under it.
            g2d.drawString(label, ix - 10, (int) (yOffset + 1.8*getHeight()));
        }
        g2d.setTransform(original);
    }

    public void setHeight(int height) {
        this.height = height;
    }
    public int getHeight() {
        return height;
    }

}
