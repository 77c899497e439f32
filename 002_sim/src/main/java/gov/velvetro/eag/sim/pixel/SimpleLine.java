/*
 * Draws a straight segment between two integer (row, column) endpoints in the foreground colour,
 * which is cyan unless one is given.
 */
package gov.velvetro.eag.sim.pixel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

public class SimpleLine extends ImageGlyph {
    
    private static final Color DEFAULT_COLOR = Color.cyan;
    
    private int row0;
    private int col0;
    private int row1;
    private int col1;
    
    public SimpleLine(int row0, int col0, int row1, int col1) {
        this(row0, col0, row1, col1, DEFAULT_COLOR);
    }
    
    public SimpleLine(int row0, int col0, int row1, int col1, Color color) {
        super();
        this.row0 = row0;
        this.col0 = col0;
        this.row1 = row1;
        this.col1 = col1;
        setFgColor(color);
    }
    
    public void render(Graphics2D g2d) {
        g2d.setColor(getFgColor());
        // Rows become y and columns become x, so the coordinate order is the reverse of the
        // constructor's.
        g2d.draw(new Line2D.Double(col0, row0, col1, row1));
    }
}
