/*
 * Draws a plus-shaped crosshair. The constructors store the centre as an (x = column, y = row)
 * point plus a half-length, and render strokes one vertical and one horizontal line through that
 * centre in the foreground colour.
 */
package gov.velvetro.eag.sim.pixel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class SimpleCrosshair extends ImageGlyph {
    
    public static final Color DEFAULT_COLOR = Color.RED;
    
    private double radius;
    
    public SimpleCrosshair(double row, double col, double radius) {
        this(row, col, radius, DEFAULT_COLOR);
    }
    
    public SimpleCrosshair(double row, double col, double radius, Color color) {
        super();
        setLocation(new Point2D.Double(col, row));
        this.radius = radius;
        setFgColor(color);
    }
    
    public void render(Graphics2D g2d) {
        double x = getLocation().x;
        double y = getLocation().y;
        g2d.setColor(getFgColor());
        // Each arm spans 2 × radius, so radius 5 at (x 20, y 10) gives a vertical stroke from y 5
        // to y 15.
        g2d.draw(new Line2D.Double(x, y - radius, x, y + radius));
        g2d.draw(new Line2D.Double(x - radius, y, x + radius, y));
    }
}
