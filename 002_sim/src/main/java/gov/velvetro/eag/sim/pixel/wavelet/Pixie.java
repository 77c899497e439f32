package gov.velvetro.eag.sim.pixel.wavelet;

/**
 * This class represents a single pixie, a pixel position with its value.
 */
public class Pixie {

    /**
     * Row and column index into an image's pixel array; the collection code only accepts them from
     * 0 up to the image's max pixie.
     */
    int row = 0;
    int col = 0;

    double val = 0;

    /**
     * Class constructor. Public, as sim.pixie's PixieImage and PixieImageFilters use this class
     * through the accessors below.
     */
    public Pixie() {

        this.row = 0;
        this.col = 0;
        this.val = 0;
    }

    /**
     * Class constructor.
     *
     * @param row - Integer row position in an image.
     * @param col - Integer column position that goes with the row.
     * @param val - Pixel value which is double here.
     */
    Pixie(int row, int col, double val) {

        this.row = row;
        this.col = col;
        this.val = val;
    }

    /**
     * Class constructor.
     *
     * @param p Constructor from another Pixie.
     */
    Pixie(Pixie p) {

        this.row = p.row;
        this.col = p.col;
        this.val = p.val;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }
}
