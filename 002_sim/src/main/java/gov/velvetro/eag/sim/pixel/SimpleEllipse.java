/*
 * Outlines an ellipse centred on a (column, row) location. The semi-major axis is scale, the
 * semi-minor axis comes from ellipticity, and the shape is turned by a position angle in degrees
 * about its own centre.
 */
package gov.velvetro.eag.sim.pixel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

public class SimpleEllipse extends ImageGlyph {
    
    private static final Color DEFAULT_ELLIPSE_COLOR = Color.MAGENTA;
    
    double scale;
    double ellipticity;
    double positionAngle;
    
    public SimpleEllipse(double row, double col, double scale, double ellipticity, double positionAngle) {
        setLocation(new Point2D.Double(col, row));
        this.scale = scale;
        this.ellipticity = ellipticity;
        this.positionAngle = positionAngle; // degrees
        setFgColor(DEFAULT_ELLIPSE_COLOR);
    }
 
    public void render(Graphics2D g2d) {
        g2d.setColor(getFgColor());
        double a = scale;
        // The minor semi-axis shrinks with ellipticity: scale 10 and ellipticity 0.3 give b = 7,
        // and ellipticity 0 gives a circle.
        double b = (1.0 - ellipticity) * a;
        double x = getLocation().x;
        double y = getLocation().y;
     System.out.println("SimpleEllipse.render a b x y " + a + " " + b + " " + x + " " + y);
        Ellipse2D.Double ellipse = new Ellipse2D.Double(x - a, y - b, 2.0 * a, 2.0 * b);
        // Below a sine of 0.01 (within about 0.6 degrees of 0 or 180) the ellipse is drawn
        // unrotated, since a half-turn maps it onto itself.
        if (Math.abs(Math.sin(Math.toRadians(positionAngle))) < 0.01) {
            g2d.draw(ellipse);
        } else {
            AffineTransform affineTransform = new AffineTransform();
            // Rotating about the centre turns the ellipse in place instead of swinging it around
            // the origin.
            affineTransform.rotate( positionAngle * Math.PI / 180., getLocation().x, getLocation().y);
            Area area = new Area(ellipse);
            Area rotatedEllipse = area.createTransformedArea(affineTransform);
            g2d.draw(rotatedEllipse);
        }
        
    }
}
