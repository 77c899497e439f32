/*
 * Paints a horizontal bar across the full device width. The foreground part is proportional to
 * where value lies between min and max, and the background colour fills the rest. setValue changes
 * what the next render shows, and setHeight returns this so calls can be chained.
 */
package gov.velvetro.eag.sim.pixel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class SimpleProgressBar extends ImageGlyph{
    
    private static final Color DEFAULT_PROGRESS_BG_COLOR = Color.darkGray;
    private static final Color DEFAULT_PROGRESS_FG_COLOR = Color.yellow;
    
    private double min;
    private double max;
    private double value;
    private int yOffset;
    String format = "%.2f";
    
    private int height;
    
    public SimpleProgressBar (double min, double max, double value, int height) {
        this(min, max, value, height, 0);
    }
    
    public SimpleProgressBar (double min, double max, double value, int height, int yOffset) {
        super();
        this.min = min;
        this.max = max;
        this.value = value;
        setBgColor(DEFAULT_PROGRESS_BG_COLOR);
        setFgColor(DEFAULT_PROGRESS_FG_COLOR);
        setHeight(height);
        this.yOffset = yOffset;
    }

    public SimpleProgressBar setHeight(int height) {
        this.height = height;
        return this;
    }
    
    public int getHeight() {
        return height;
    }
    
    public void setValue(double value) {
        this.value = value;
    }
    
    public void render(Graphics2D g2d) {
        AffineTransform original = g2d.getTransform();
        // The identity transform places the bar in device pixels at yOffset whatever zoom or pan
        // the graphics carries; the original transform is put back at the end.
        g2d.setTransform(new AffineTransform());
        int width = g2d.getDeviceConfiguration().getBounds().width;
        // With width 800, min 0, max 10 and value 2.5, progress is 200, so the foreground covers x
        // 0–200 and the background covers 200–800.
        int progress = (int) (width * (value - min) / (max - min));
        g2d.setColor(getBgColor());
        g2d.fillRect(progress, yOffset, width - progress, getHeight());
        g2d.setColor(getFgColor());
        g2d.fillRect(0, yOffset, progress, getHeight());
        g2d.setTransform(original);
    }
}
