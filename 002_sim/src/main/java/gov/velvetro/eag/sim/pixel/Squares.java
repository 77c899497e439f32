package gov.velvetro.eag.sim.pixel;

/**
 * Precomputed pixel offsets for square rings around a centre, for walking outward one ring at a
 * time.
 */
public class Squares {

    /**
     * Ring radius cap. The tables are sized from it when the class loads.
     */
    public static int SQUARES_MAX_RADIUS = 200;

    // first entry is col offset, second entry is row offset
    public static int[][][] squares = new int[2][SQUARES_MAX_RADIUS][8*SQUARES_MAX_RADIUS];
    public static int[] nPixelsPerSquare = new int[SQUARES_MAX_RADIUS];

    // initializes the squares table: pixel offsets on the border of each square ring
    static {
        for (int iSquare=0; iSquare<SQUARES_MAX_RADIUS; ++iSquare) {
            int nPixel = 0;
            // Ring r is the border of a (2r+1)-wide square. It holds 1 pixel for r = 0 and 8r
            // otherwise, which fits the 8 * SQUARES_MAX_RADIUS slots.
            for (int row=-iSquare; row<=iSquare; ++row)
                for (int col=-iSquare; col<=iSquare; ++col)
                    if (Math.abs(row) == iSquare || Math.abs(col) == iSquare) {
                        squares[0][iSquare][nPixel] = col;
                        squares[1][iSquare][nPixel] = row;
                        ++nPixel;
                    }
            nPixelsPerSquare[iSquare] = nPixel;
        }
    }
    
    public static int[][][] getSquares() {return squares;}
    public static int[] getNPixelsPerSquare() {return nPixelsPerSquare;}
}
