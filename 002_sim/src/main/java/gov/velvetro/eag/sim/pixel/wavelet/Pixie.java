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
     * Class constructor.
     */
    Pixie() {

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

}
