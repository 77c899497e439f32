/*
 * Marks one pixel with an X in green. Its two diagonals span the unit square from (column, row) to
 * (column + 1, row + 1).
 */
package gov.velvetro.eag.sim.pixel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

public class SimplePixelMark extends ImageGlyph {
    
    private static final Color DEFAULT_COLOR = Color.green;
    
    private int row;
    private int col;
    
    public SimplePixelMark (int row, int col) {
        super();
        this.row = row;
        this.col = col;
        setFgColor(DEFAULT_COLOR);
    }
    
    public void render(Graphics2D g2d) {
        g2d.setColor(getFgColor());
        g2d.draw(new Line2D.Double(col, row, col + 1, row + 1));
        g2d.draw(new Line2D.Double(col, row + 1, col + 1, row));
    }
}
