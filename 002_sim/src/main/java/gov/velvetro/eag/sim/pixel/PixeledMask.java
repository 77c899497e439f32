/*
 * Stores a 2-D grid of arbitrary-width bit masks as BigInteger cells, with per-cell and whole-area
 * set, AND, OR, copy, checksum and comparison. Callers address cells in frame coordinates.
 * row0/col0 give the frame position of the first valid cell and i0/j0 its position in the backing
 * array, so every access uses storage = frame - row0 + i0. Crops hold their own copy and keep a
 * parent reference for copyBack, andBack and orBack, while subPixeledMask returns a view sharing
 * the backing array. Reads outside the backing array give zero and writes there are dropped.
 */
package gov.velvetro.eag.sim.pixel;

import java.math.BigInteger;

import nom.tam.fits.Header;

/**
 * class to hold a pixel mask.
 */
public class PixeledMask {

    /**
     * When true, equals prints both masks' offsets and the first differing cell before returning
     * false.
     */
    public static boolean verbose = false;

    private int row0 = 0, col0 = 0;
    private BigInteger[][] pix;
    /**
     * Set by the cropping constructor and copied by the copy constructor; copyBack, andBack and
     * orBack write into it and throw a NullPointerException when it is null.
     */
    public PixeledMask parent = null;
    public Header header = new Header();
    int i0 = 0, j0 = 0;
    /**
     * Size of the valid area; for a view from subPixeledMask these are smaller than the backing
     * array's dimensions.
     */
    int rowCount, columnCount;

    public PixeledMask(int nrow, int ncol) {
        BigInteger[][] temp = new BigInteger[nrow][ncol];

        // setPix must run before the fill loop because it sets rowCount and columnCount, which
        // bound the loop; it reads pix[0].length, so nrow of zero throws.
        setPix(temp);

        BigInteger zero = BigInteger.ZERO;

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                temp[row][col] = zero;
            }
        }
    }

    // make mask from input image
    public PixeledMask(PixeledImage pi) {
        this(pi.getRowCount(), pi.getColumnCount());

        // largest pixel value kept, before shifting by the PIXMASK header value
        final int sixteenBits = (int) (Math.pow(2, 16) - 1);
        // Each cell is shifted left by the PIXMASK header value, putting the 16-bit pixel in its
        // own bit field: a pixel of 5 with PIXMASK 16 becomes 5 × 65536 = 327680.
        int bitsToShift = pi.header.getIntValue("PIXMASK");

        // The offsets must be set before the loop, because setByRowCol subtracts them from the
        // image's frame coordinates.
        setRow0Col0(pi.getRow0(), pi.getCol0());

        for (int row = pi.getRowMin(); row < pi.getRowMax(); row++) {
            for (int col = pi.getColumnMin(); col < pi.getColumnMax(); col++) {
                int value = (int) pi.getByRowCol(row, col);

                // truncate if outside the range of values
                value = Math.max(0, value);
                // Example: -3 becomes 0 and 70000 becomes 65535.
                value = Math.min(sixteenBits, value);

                BigInteger biValue = new BigInteger(String.format("%d", value)).shiftLeft(bitsToShift);
                setByRowCol(row, col, biValue);
            }
        }
    }

    public void setPix(BigInteger[][] pix) {
        this.pix = pix;
        rowCount = pix.length;
        // The grid is taken as rectangular from its first row, and the array is kept as given, not
        // copied.
        columnCount = pix[0].length;
    }

    public PixeledMask(BigInteger[][] pixIn) {
        BigInteger[][] tempPix = new BigInteger[pixIn.length][pixIn[0].length];
        setPix(tempPix);

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                // Each value is rebuilt from its bytes so this mask does not hold pixIn's
                // elements; the offsets stay at zero.
                BigInteger temp = new BigInteger(pixIn[row][col].toByteArray());
                pix[row][col] = temp;
            }
        }
    }

    public PixeledMask() {
        this(100, 100);
    }

    public PixeledMask(PixeledMask pm) {
        // The whole backing array is copied, so for a view from subPixeledMask the copy's counts
        // are the backing array's dimensions while i0 and j0 still point at the view's corner; the
        // header is not copied and parent is shared.
        this(pm.pix);
        row0 = pm.row0;
        col0 = pm.col0;
        this.parent = pm.parent;
        this.i0 = pm.i0;
        this.j0 = pm.j0;
    }

    /**
     * Make a new PixeledMask by cropping a PixeledMask. The row0 and col0 of the cropped mask correspond to the
     * offset. The start of the crop region with respect to the parent frame
     */
    public PixeledMask(PixeledMask pm, int nrow, int ncol, int row0, int col0) {
        this(nrow, ncol);

        this.row0 = row0;
        this.col0 = col0;
        this.i0 = 0;
        this.j0 = 0;

        parent = pm;

        for (int row = 0; row < nrow; row++) {
            // Cells beyond the parent's extent are zero-filled: cropping a 10-row parent whose i0
            // is 0 with nrow 5 at row0 8 copies its storage rows 8 and 9 into rows 0 and 1 and
            // zeros rows 2 to 4.
            boolean goodRow = row < pm.getRowCount() - row0;

            for (int col = 0; col < ncol; col++) {
                boolean goodCol = col < pm.getColumnCount() - col0;

                if (goodRow && goodCol) {
                    // row0 and col0 index the parent's storage directly, shifted by its i0/j0,
                    // without going through the parent's own row0/col0.
                    pix[row][col] = new BigInteger(pm.pix[row + row0 + pm.i0][col + col0 + pm.j0].toByteArray());
                } else {
                    pix[row][col] = BigInteger.ZERO;
                }
            }
        }
    }

    public BigInteger getByRowCol(int row, int col) {
        return getByRowColNoOffset(row - row0, col - col0);
    }

    public BigInteger getByRowCol(double row, double col) {
        // The offset is subtracted before flooring, so row 2.7 with row0 1 reads storage row 1.
        return getByRowColNoOffset((int) Math.floor(row - row0), (int) Math.floor(col - col0));
    }

    public BigInteger getByRowColNoOffset(int row, int col) {
        try {
            // Bounds are those of the backing array, not rowCount/columnCount, so a view can read
            // cells outside its own area; only indices past the array return zero.
            return pix[row + i0][col + j0];
        } catch (ArrayIndexOutOfBoundsException e) {
            return BigInteger.ZERO;
        }
    }

    public BigInteger getByRowColNoOffset(double row, double col) {
        return getByRowColNoOffset((int) Math.floor(row), (int) Math.floor(col));
    }

    public void setByRowCol(int row, int col, BigInteger value) {
        setByRowColNoOffset(row - row0, col - col0, value);
    }

    public void andByRowCol(int row, int col, BigInteger value) {
        andByRowColNoOffset(row - row0, col - col0, value);
    }

    public void orByRowCol(int row, int col, BigInteger value) {
        orByRowColNoOffset(row - row0, col - col0, value);
    }

    public void setByRowCol(double row, double col, BigInteger value) {
        setByRowCol((int) Math.floor(row), (int) Math.floor(col), value);
    }

    public void setByRowColNoOffset(int row, int col, BigInteger value) {
        try {
            // Writes outside the backing array are silently ignored.
            pix[row + i0][col + j0] = value;
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    public void andByRowColNoOffset(int row, int col, BigInteger value) {
        try {
            pix[row + i0][col + j0] = pix[row + i0][col + j0].and(value);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    public void orByRowColNoOffset(int row, int col, BigInteger value) {
        try {
            pix[row + i0][col + j0] = pix[row + i0][col + j0].or(value);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    public void setByRowColNoOffset(double row, double col, BigInteger value) {
        // The cast truncates toward zero, so -0.5 becomes 0, whereas the double getters floor it
        // to -1.
        setByRowColNoOffset((int) row, (int) col, value);
    }

    public void setScalar(BigInteger scalar) {
        // Loops cover the valid area in frame coordinates, from row0 up to the exclusive
        // getRowMax, giving each cell the same scalar.
        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                this.setByRowCol(row, col, scalar);
            }
        }
    }

    public void andScalar(BigInteger scalar) {
        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                this.andByRowCol(row, col, scalar);
            }
        }
    }

    public void orScalar(BigInteger scalar) {
        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                this.orByRowCol(row, col, scalar);
            }
        }
    }

    public void and(PixeledMask pm) {
        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                // Cells of pm outside its backing array read as zero, so and() clears those cells
                // of this mask while or() leaves them unchanged.
                BigInteger newValue = this.getByRowCol(row, col).and(pm.getByRowCol(row, col));
                setByRowCol(row, col, newValue);
            }
        }
    }

    public void or(PixeledMask pm) {
        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                BigInteger newValue = this.getByRowCol(row, col).or(pm.getByRowCol(row, col));
                setByRowCol(row, col, newValue);
            }
        }
    }

    public void copy(PixeledMask pm) {
        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                // Where pm has no cell, zero is written.
                BigInteger newValue = pm.getByRowCol(row, col);
                setByRowCol(row, col, newValue);
            }
        }
    }

    public void copyBack() {
        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                BigInteger newValue = this.getByRowCol(row, col);
                // Coordinates stay in this crop's frame and the parent converts them with its own
                // row0/col0; cells beyond the parent are dropped.
                parent.setByRowCol(row, col, newValue);
            }
        }
    }

    public void andBack() {
        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                // Only bits set in both the parent and this crop survive in the parent.
                BigInteger newValue = parent.getByRowCol(row, col).and(this.getByRowCol(row, col));
                parent.setByRowCol(row, col, newValue);
            }
        }
    }

    public void orBack() {
        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                BigInteger newValue = parent.getByRowCol(row, col).or(this.getByRowCol(row, col));
                parent.setByRowCol(row, col, newValue);
            }
        }
    }

    public BigInteger checkSum() {
        BigInteger retval = BigInteger.ZERO;

        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                // XOR makes the result order-independent and cancels equal pairs: cells 3, 5 and 6
                // give 0.
                retval = retval.xor(getByRowCol(row, col));
            }
        }

        return retval;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections do not use it. Only this
     * mask's area is compared, with pm cells outside pm's array counted as zero, so a larger pm
     * can match on the overlap.
     */
    public boolean equals(PixeledMask pm) {
        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                BigInteger thatValue = pm.getByRowCol(row, col);
                BigInteger thisValue = this.getByRowCol(row, col);

                if (thisValue.compareTo(thatValue) != 0) {
                    if (verbose) {
                        System.out.println("row0=" + row0 + " col0=" + col0 + " pm.row0=" + pm.row0 + " pm.col0="
                                + pm.col0);
                        System.out.println("PixeledMask.equal:  row=" + row + " col=" + col + " thisValue=" + thisValue
                                + " thatValue=" + thatValue);
                    }
                    return false;
                }
            }
        }

        return true;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getRow0() {
        return row0;
    }

    public int getRowMax() {
        // Exclusive upper bound in frame coordinates.
        return row0 + this.getRowCount();
    }

    public int getCol0() {
        return col0;
    }

    public int getColumnMin() {
        return this.getCol0();
    }

    public int getColumnMax() {
        return col0 + this.getColumnCount();
    }

    public int getMinByteLength() {
        int minByteLength = 0;

        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                BigInteger newValue = this.getByRowCol(row, col);
                // toByteArray includes a sign bit, so 255 needs 2 bytes and zero needs 1; the
                // result is the largest length over the area, at least 1.
                minByteLength = Math.max(minByteLength, newValue.toByteArray().length);
            }
        }

        return minByteLength;
    }

    /**
     * Get the rectangular crop of pixels with the same dimensions as the valid area, as a BigInteger[][].
     */
    public Object getPix() {
        // The array is new, but its elements are the mask's own BigInteger objects; index 0 is
        // frame row row0.
        BigInteger[][] retval = new BigInteger[this.getRowCount()][this.getColumnCount()];

        for (int row = row0; row < this.getRowMax(); row++) {
            for (int col = col0; col < this.getColumnMax(); col++) {
                BigInteger newValue = this.getByRowCol(row, col);
                retval[row - row0][col - col0] = newValue;
            }
        }
        return retval;
    }

    public PixeledMask subPixeledMask(int nRow, int nCol, int r0, int c0) {
        // Storage row of frame row r0; with row0 0 and i0 0, r0 3 gives 3.
        int i0Sub = r0 - row0 + i0;
        int j0Sub = c0 - col0 + j0;

        // Checked against this mask's rowCount, so a view of a view stays inside its source's
        // area.
        if (i0Sub + nRow > rowCount) {
            throw new IllegalArgumentException("row0=" + row0 + " nRow=" + nRow + " rowCount=" + rowCount);
        }

        if (j0Sub + nCol > columnCount) {
            throw new IllegalArgumentException("col0=" + col0 + " nCol=" + nCol + " columnCount=" + columnCount);
        }

        PixeledMask retval = new PixeledMask(1, 1);
        // The view shares the backing array, so writes through it appear in this mask and vice
        // versa; the 1×1 array made above is discarded.
        retval.pix = pix;

        retval.i0 = i0Sub;
        retval.j0 = j0Sub;

        retval.rowCount = nRow;
        retval.columnCount = nCol;

        // The view keeps this mask's row0/col0, so its frame row row0 reads what this mask holds
        // at frame row r0; parent is left null.
        retval.setRow0Col0(row0, col0);

        return retval;
    }

    public void setRow0Col0(int row0, int col0) {
        this.row0 = row0;
        this.col0 = col0;
    }
}
