/*
 * Abstract base for items drawn on an image. It holds foreground and background colours (white and
 * black by default), a location, and a flag saying whether that location is in pixel coordinates.
 * Drawing is left to subclasses through render.
 */
package gov.velvetro.eag.sim.pixel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public abstract class ImageGlyph {
    private static final Color DEFAULT_FG_COLOR = Color.white;
    private static final Color DEFAULT_BG_COLOR = Color.black;

    // ------------------------------------------------------------------------
    // These are properties which the client should set.
    // ------------------------------------------------------------------------
    private Color fgColor = DEFAULT_FG_COLOR;
    private Color bgColor = DEFAULT_BG_COLOR;
    /**
     * Null until setLocation is called; nothing here checks it before render.
     */
    private Point2D.Double location;
    /**
     * Only stored here; how pixel versus world coordinates are applied is up to each render
     * implementation.
     */
    private boolean pixelCoordinates = true;

    // ------------------------------------------------------------------------
    // Color setting/getting
    // ------------------------------------------------------------------------
    public Color getBgColor() {
        return bgColor;
    }
    /**
     * Each setter returns this so calls can be chained, as in
     * glyph.setFgColor(Color.red).setLocation(p).
     */
    public ImageGlyph setBgColor(Color bgColor) {
        this.bgColor = bgColor;
        return this;
    }
    public Color getFgColor() {
        return fgColor;
    }
    public ImageGlyph setFgColor(Color fgColor) {
        this.fgColor = fgColor;
        return this;
    }

    // ------------------------------------------------------------------------
    // Location setting/getting
    // ------------------------------------------------------------------------
    public Point2D.Double getLocation() {
        return location;
    }
    public ImageGlyph setLocation(Point2D.Double location) {
        this.location = location;
        return this;
    }

    // ------------------------------------------------------------------------
    // Pixel/world coordinate setting/getting
    // ------------------------------------------------------------------------
    public boolean isPixelCoordinates() {
        return pixelCoordinates;
    }
    public ImageGlyph setPixelCoordinates(boolean pixelCoordinates) {
        this.pixelCoordinates = pixelCoordinates;
        return this;
    }

    //-----------------------------------------------------------------------------
    // render                                                                  
    //-----------------------------------------------------------------------------
    /**
     * Render this object.
     * @param g
     */
    public abstract void render(Graphics2D g);
}
