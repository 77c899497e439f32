package gov.velvetro.eag.sim.pixel;

/**
 * Abstract base class for pixel and DN lookup tables
 */
public abstract class LookupTable {
    /**
     * Fractional electrons to an integer number
     * @param electrons
     */
    public abstract int compress(double electrons);
    /**
     * Number of bits used for data DNs.
     */
    public abstract int getNBits();
    /**
     * Reproduces fractional electrons from integers. Typically, this
     * returns the most probable electron count for a given integer DN.
     * @param compressed
     */
    public abstract double restore(int compressed);
    /**
     * Returns the maximum pixel depth of the associated integer DN
     * @param compressed
     */
    public abstract int nValues(int compressed);
    /**
     * Compress, then restore, a pixeled image.
     * @param pi
     */
    public void compressDecompress(PixeledImage pi) {
        // Overwrites each pixel in place with restore(compress(value)); getRowMax and getColumnMax
        // are exclusive bounds.
        for(int row=pi.getRowMin();row<pi.getRowMax();++row) {
            for(int col=pi.getColumnMin();col<pi.getColumnMax();++col) {
                double value=pi.getByRowCol(row,col);
                int compressed=compress(value);
                double restored=restore(compressed);
                pi.setByRowCol(row, col, restored);
            }
        }
    }
}
