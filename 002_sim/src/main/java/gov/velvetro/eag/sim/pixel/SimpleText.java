/*
 * Draws a string whose anchor at (column, row) follows the current view transform, while the
 * glyphs themselves are drawn unscaled and unrotated.
 */
package gov.velvetro.eag.sim.pixel;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class SimpleText extends ImageGlyph {
    
    private String text;
    private Font  font;
    
    public SimpleText(String text, double row, double col, Font font) {
        super();
        this.text = text;
        setLocation(new Point2D.Double(col, row));
        this.font = font;
    }
    
    public void render(Graphics2D g2d) {
        if (font != null) {
            g2d.setFont(font);
        }
        
        AffineTransform original = g2d.getTransform();
        
        // The anchor is converted to device coordinates before the identity transform is set. The
        // original transform is restored afterwards, but a font set above stays on the graphics.
        Point2D tmp = original.transform(getLocation(), null);
        g2d.setTransform(new AffineTransform());
        g2d.setColor(getFgColor());
        g2d.drawString(text, (float) tmp.getX(), (float) tmp.getY());
        g2d.setTransform(original);
    }
}
