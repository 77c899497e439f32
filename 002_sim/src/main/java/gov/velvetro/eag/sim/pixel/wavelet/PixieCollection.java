/*
 * Builds and combines sets of pixel positions with values taken from a PixieImage. A collection is
 * made in one of four ways: thresholding the whole image in row-major order, region growing from a
 * seed, copying another collection, or reading another collection's in-range positions against an
 * image. Region growing marks cells in an int grid, moving out square ring by square ring around
 * the seed. Static helpers turn a collection into an image and zero a collection's positions in an
 * image's pixel array. They also concatenate two collections and subtract one from another.
 * findPixieCollections scans a copy of the image and grows a region from each pixel at or above
 * the threshold. It zeroes each region before the scan continues.
 */
package gov.velvetro.eag.sim.pixel.wavelet;

import gov.velvetro.eag.sim.pixie.PixieImage;

import java.util.ArrayList;

public class PixieCollection {

    /**
     * Every constructor here sets this equal to pixieArray's length.
     */
    int inumPixies;
    Pixie pixieArray[] = null;

    /**
     * Class Constructor.
     *
     * @param inumPixies
     */
    PixieCollection(int inumPixies) {

        // Fills the array with default Pixies at (0,0) with value 0; the callers shown then
        // overwrite the fields or replace the entries.
        this.inumPixies = inumPixies;
        this.pixieArray = new Pixie[this.inumPixies];

        for (int ii = 0; ii < this.inumPixies; ii++) {
            this.pixieArray[ii] = new Pixie();
        }
    }

    /**
     * Class Constructor.
     *
     * @param pseed
     * @param pimage
     * @param dthreshold
     * @param dmax_threshold
     * @param contiguous
     *
     */
    PixieCollection(Pixie pseed, PixieImage pimage, double dthreshold, double dmax_threshold, boolean contiguous) {

        double[][] dpix;
        PixieCollection pc = null;

        if (contiguous) {

            // Adopts the grown collection's count and array; with contiguous set, only pixels
            // connected to the seed are kept.
            pc = growPixieCollection(pseed, pimage, dthreshold, dmax_threshold);
            this.inumPixies = pc.inumPixies;
            this.pixieArray = pc.pixieArray;

        } else {

            // Two passes over the image: the first counts pixels whose value lies within both
            // bounds, inclusive. The second fills an array of exactly that size in row-major
            // order.
            dpix = pimage.getPix();

            this.inumPixies = 0;

            for (int ii = 0; ii < pimage.getRowCount(); ii++) {
                for (int ij = 0; ij < pimage.getColCount(); ij++) {
                    if ((dthreshold <= dpix[ii][ij]) && (dpix[ii][ij] <= dmax_threshold)) {
                        this.inumPixies++;
                    }
                }
            }

            this.pixieArray = new Pixie[this.inumPixies];

            this.inumPixies = 0;

            for (int ii = 0; ii < pimage.getRowCount(); ii++) {
                for (int ij = 0; ij < pimage.getColCount(); ij++) {
                    if ((dthreshold <= dpix[ii][ij]) && (dpix[ii][ij] <= dmax_threshold)) {
                        this.pixieArray[this.inumPixies] = new Pixie(ii, ij, dpix[ii][ij]);
                        this.inumPixies++;
                    }
                }
            }
        }
    }

    /**
     * Class Constructor.
     *
     * @param pc
     *
     *
     */
    PixieCollection(PixieCollection pc) {

        this.inumPixies = pc.inumPixies;
        this.pixieArray = new Pixie[this.inumPixies];

        for (int ii = 0; ii < this.inumPixies; ii++) {
            this.pixieArray[ii] = new Pixie(pc.pixieArray[ii]);
        }
    }

    /**
     * Take the positions of pc that lie inside the image and give them the
     * image's values.
     *
     * @param pc
     * @param pi
     */
    PixieCollection(PixieCollection pc, PixieImage pi) {

        // Positions at or past the image's row or column count are dropped; values come from pi,
        // not from pc.
        int irowMax = pi.getRowCount();
        int icolMax = pi.getColCount();

        double dpix[][] = pi.getPix();

        inumPixies = 0;

        for (int ii = 0; ii < pc.inumPixies; ii++) {
            if ((pc.pixieArray[ii].row < irowMax) && (pc.pixieArray[ii].col < icolMax)) {
                inumPixies++;
            }
        }

        this.pixieArray = new Pixie[this.inumPixies];

        inumPixies = 0;

        for (int ii = 0; ii < pc.inumPixies; ii++) {
            if ((pc.pixieArray[ii].row < irowMax) && (pc.pixieArray[ii].col < icolMax)) {
                this.pixieArray[this.inumPixies] = new Pixie(pc.pixieArray[ii].row, pc.pixieArray[ii].col,
                        dpix[pc.pixieArray[ii].row][pc.pixieArray[ii].col]);
                this.inumPixies++;
            }
        }
    }

    /**
     * A pmax with a negative row or column makes the size come from this collection's positions,
     * and pmax is updated in place.
     */
    public PixieImage makePixieImage(Pixie pmax) {
        PixieImage pi = makePixieImage(this, pmax);
        return pi;
    }

    /**
     *
     * @param pseed
     * @param pimage
     * @param dthreshold
     * @param dmax_threshold
     * @return pixieCollection
     */
    static public PixieCollection growPixieCollection(Pixie pseed, PixieImage pimage, double dthreshold,
            double dmax_threshold) {

        Pixie pi = new Pixie();
        Pixie po = new Pixie();
        Pixie pp = new Pixie();
        Pixie pm = new Pixie();

        // pmax holds the largest valid row and column index, so the grid is (pmax.row+1) by
        // (pmax.col+1), and 1 marks a cell in the region.
        Pixie pmax = pimage.getMaxPixie();

        int inum_pixels_added;
        int iradius, ij, ik, il, is, it;
        int inum_pixels_added_ring;
        int[][] iregion_array = new int[pmax.row + 1][pmax.col + 1]; // row major

        for (int ii = 0; ii <= pmax.row; ii++) {
            for (int ij1 = 0; ij1 <= pmax.col; ij1++) {
                iregion_array[ii][ij1] = 0;
            }
        }

        // the region grows outward from the seed
        if (iValidCoord(pseed, pmax)) {
            // The seed is marked without testing its value against the thresholds. An out-of-range
            // seed leaves the grid empty, so nothing can grow and an empty collection results.
            iregion_array[pseed.row][pseed.col] = 1;
        }

        iradius = 0;
        // Starts at 1 so the outer loop runs at least once.
        inum_pixels_added = 1;

        // Each pass handles the square ring at distance iradius from the seed. A new cell needs a
        // marked neighbour on the ring inside it, so a ring that adds nothing ends the growth.
        while (inum_pixels_added > 0) {

            iradius++;

            inum_pixels_added = 0;

            // Corners: each outer corner po is tested against its diagonal neighbour pi one step
            // toward the seed. For iradius 1, is -1 and it 1: po is (seed.row-1, seed.col+1) and
            // pi is the seed.
            for (is = -1; is <= 1; is = is + 2) {
                po.row = pseed.row + iradius * is;
                pi.row = po.row - is;
                for (it = -1; it <= 1; it = it + 2) {
                    po.col = pseed.col + iradius * it;
                    pi.col = po.col - it;

                    if (iCheckAdjPix(po, pi, pimage, iregion_array, dthreshold, dmax_threshold)) {
                        iregion_array[po.row][po.col] = 1;
                        inum_pixels_added++;
                    }
                }
            }

            // Top and bottom edges without the corners: each cell tests its three inner-ring
            // neighbours at columns ij-1 to ij+1, clamped to the inner span -iradius+1 to
            // iradius-1. For iradius 1, only ij=0 runs, and all three tests clamp to the seed
            // column.
            for (is = -1; is <= 1; is = is + 2) {
                po.row = pseed.row + iradius * is;
                pi.row = po.row - is;
                for (ij = -iradius + 1; ij <= iradius - 1; ij++) {
                    po.col = pseed.col + ij;
                    for (ik = -1; ik <= 1; ik++) {
                        il = ij + ik;
                        if (il < (-iradius + 1)) {
                            il = -iradius + 1;
                        }
                        if (il > (iradius - 1)) {
                            il = iradius - 1;
                        }
                        pi.col = pseed.col + il;
                        if (iCheckAdjPix(po, pi, pimage, iregion_array, dthreshold, dmax_threshold)) {
                            iregion_array[po.row][po.col] = 1;
                            inum_pixels_added++;
                        }
                    }
                }
            }

            // Left and right edges, the same scheme with rows and columns swapped.
            for (it = -1; it <= 1; it = it + 2) {
                po.col = pseed.col + iradius * it;
                pi.col = po.col - it;
                for (ij = -iradius + 1; ij <= iradius - 1; ij++) {
                    po.row = pseed.row + ij;
                    for (ik = -1; ik <= 1; ik++) {
                        il = ij + ik;
                        if (il < (-iradius + 1)) {
                            il = -iradius + 1;
                        }
                        if (il > (iradius - 1)) {
                            il = iradius - 1;
                        }
                        pi.row = pseed.row + il;
                        if (iCheckAdjPix(po, pi, pimage, iregion_array, dthreshold, dmax_threshold)) {
                            iregion_array[po.row][po.col] = 1;
                            inum_pixels_added++;
                        }
                    }
                }
            }

            // start at 1 so the ring loop runs at least once
            inum_pixels_added_ring = 1;
            // Repeats sideways growth along the current ring until a sweep adds nothing. Ring
            // cells reachable only through other ring cells are then marked before the next
            // radius.
            while (inum_pixels_added_ring > 0) {
                inum_pixels_added_ring = 0;

                /*
                 grow along the ring itself: corners first, then the row and
                 column edges, until nothing more is added
                */

                for (is = -1; is <= 1; is = is + 2) {
                    po.row = pseed.row + iradius * is;
                    // At a corner, pp is the ring neighbour in the same column one row toward the
                    // seed, and pm is the ring neighbour in the same row one column toward the
                    // seed.
                    pp.row = po.row - is;
                    pm.row = po.row;
                    for (it = -1; it <= 1; it = it + 2) {
                        po.col = pseed.col + iradius * it;
                        pp.col = po.col;
                        pm.col = po.col - it;
                        if (iCheckAdjPix(po, pp, pimage, iregion_array, dthreshold, dmax_threshold)) {
                            iregion_array[po.row][po.col] = 1;
                            inum_pixels_added++;
                            inum_pixels_added_ring++;
                        }
                        if (iCheckAdjPix(po, pm, pimage, iregion_array, dthreshold, dmax_threshold)) {
                            iregion_array[po.row][po.col] = 1;
                            inum_pixels_added++;
                            inum_pixels_added_ring++;
                        }
                    }
                }

                for (is = -1; is <= 1; is = is + 2) {
                    po.row = pseed.row + iradius * is;
                    pp.row = po.row;
                    pm.row = po.row;
                    for (ij = -iradius + 1; ij <= iradius - 1; ij++) {
                        po.col = pseed.col + ij;
                        // At the ends of an edge, pp or pm lands on a corner cell of the same
                        // ring.
                        pp.col = po.col + 1;
                        pm.col = po.col - 1;
                        if (iCheckAdjPix(po, pp, pimage, iregion_array, dthreshold, dmax_threshold)) {
                            iregion_array[po.row][po.col] = 1;
                            inum_pixels_added++;
                            inum_pixels_added_ring++;
                        }
                        if (iCheckAdjPix(po, pm, pimage, iregion_array, dthreshold, dmax_threshold)) {
                            iregion_array[po.row][po.col] = 1;
                            inum_pixels_added++;
                            inum_pixels_added_ring++;
                        }
                    }
                }

                for (it = -1; it <= 1; it = it + 2) {
                    po.col = pseed.col + iradius * it;
                    pp.col = po.col;
                    pm.col = po.col;
                    for (ij = -iradius + 1; ij <= iradius - 1; ij++) {
                        po.row = pseed.row + ij;
                        pp.row = po.row + 1;
                        pm.row = po.row - 1;
                        if (iCheckAdjPix(po, pp, pimage, iregion_array, dthreshold, dmax_threshold)) {
                            iregion_array[po.row][po.col] = 1;
                            inum_pixels_added++;
                            inum_pixels_added_ring++;
                        }
                        if (iCheckAdjPix(po, pm, pimage, iregion_array, dthreshold, dmax_threshold)) {
                            iregion_array[po.row][po.col] = 1;
                            inum_pixels_added++;
                            inum_pixels_added_ring++;
                        }
                    }
                }
            }
        }

        // Two passes again: count the marked cells, then copy them out in row-major order with
        // their image values.
        int numPixels = 0;
        for (int ii = 0; ii <= pmax.row; ii++) {
            for (int ij1 = 0; ij1 <= pmax.col; ij1++) {
                if (iregion_array[ii][ij1] > 0) {
                    numPixels++;
                }
            }
        }

        PixieCollection pixieCollection = new PixieCollection(numPixels);

        int ik1 = 0;
        for (int ii = 0; ii <= pmax.row; ii++) {
            for (int ij1 = 0; ij1 <= pmax.col; ij1++) {
                if (iregion_array[ii][ij1] > 0) {
                    pixieCollection.pixieArray[ik1].row = ii;
                    pixieCollection.pixieArray[ik1].col = ij1;

                    pixieCollection.pixieArray[ik1].val = pimage.getPix()[ii][ij1];

                    ik1++;
                }
            }
        }

        iregion_array = null;
        return pixieCollection;
    }

    /**
     *
     * @param px
     * @param pi
     * @param pimage
     * @param iregion_array
     * @param dthreshold
     * @param dmax_threshold
     * @return iok
     */
    static boolean iCheckAdjPix(Pixie px, Pixie pi, PixieImage pimage, int[][] iregion_array, double dthreshold,
            double dmax_threshold) {

        // True only when both positions lie in the grid, pi is marked and px is not. px's value
        // must also be at or above dthreshold and either at or below dmax_threshold or below any
        // upper bound when dmax_threshold is negative. The px-unmarked test stops a cell being
        // counted twice.
        Pixie pmax = pimage.getMaxPixie();
        double dpix1[][] = pimage.getPix();

        boolean iok = false;

        if (iValidCoord(pi, pmax) && (iValidCoord(px, pmax))) {
            if ((iregion_array[pi.row][pi.col] == 1) && (iregion_array[px.row][px.col] == 0)) {
                if (dpix1[px.row][px.col] >= dthreshold) {
                    if (dmax_threshold < 0) {
                        iok = true;
                    } else if (dpix1[px.row][px.col] <= dmax_threshold) {
                        iok = true;
                    }
                }
            }
        }
        return iok;
    }

    /**
     *
     * @param pi
     * @param pmax
     * @return iok
     */
    static boolean iValidCoord(Pixie pi, Pixie pmax) {
        // Both bounds are inclusive: rows 0 to pmax.row and columns 0 to pmax.col.
        boolean iok = false;
        if (0 <= pi.row && pi.row <= pmax.row) {
            if (0 <= pi.col && pi.col <= pmax.col) {
                iok = true;
            }
        }
        return iok;
    }

    /**
     *
     * @param pc
     * @param pi
     */
    static public void removePixieCollectionFromPixieImage(PixieCollection pc, PixieImage pi) {
        // subtract pc from pi filling with zeros
        int irowMax = pi.getRowCount();
        // Sets the entries of pi's pixel array at the collection's positions to 0, skipping
        // positions at or past the row or column count.
        int icolMax = pi.getColCount();

        double dpix[][] = pi.getPix();
        for (int ii = 0; ii < pc.inumPixies; ii++) {
            if ((pc.pixieArray[ii].row < irowMax) && (pc.pixieArray[ii].col < icolMax)) {
                dpix[pc.pixieArray[ii].row][pc.pixieArray[ii].col] = 0;
            }
        }
    }

    /**
     * create a collection holding copies of the pixies of pc1 and pc2
     *
     * @param pc1
     * @param pc2
     * @return pcSum
     */
    static public PixieCollection addCollections(PixieCollection pc1, PixieCollection pc2) {

        // pc1's entries come first, then pc2's; positions in both are kept twice, and each entry
        // is a new copy.
        int inumPixiesSum = pc1.inumPixies + pc2.inumPixies;
        PixieCollection pcSum = new PixieCollection(inumPixiesSum);

        for (int ii = 0; ii < pc1.inumPixies; ii++) {
            pcSum.pixieArray[ii] = new Pixie(pc1.pixieArray[ii]);
        }

        for (int ii = 0; ii < pc2.inumPixies; ii++) {
            pcSum.pixieArray[ii + pc1.inumPixies] = new Pixie(pc2.pixieArray[ii]);
        }

        return pcSum;
    }

    /**
     * subtracts the second from the first
     *
     * @param pc1
     * @param pc2
     * @return reducedPixieCollection
     */
    static public PixieCollection subtractCollections(PixieCollection pc1, PixieCollection pc2) {

        // A pmax of (-1,-1) makes makePixieImage size the image from pc1's positions.
        Pixie pmax = new Pixie(-1, -1, 0);
        PixieImage pi = makePixieImage(pc1, pmax);
        removePixieCollectionFromPixieImage(pc2, pi);

        Pixie pseed = new Pixie(-1, -1, 0);
        boolean contiguous = false;
        // The threshold scan keeps only cells still above 0.0001 after pc2 was zeroed. So pc1
        // pixels with values of 0.0001 or below are dropped too, and the result comes out in
        // row-major order. The seed is not read on this non-contiguous path.
        PixieCollection reducedPixieCollection = new PixieCollection(pseed, pi, 0.0001, 1e33, contiguous);

        return reducedPixieCollection;
    }

    /**
     * Make a pixie image from a pc.
     *
     * @param pc
     * @return pi
     */
    static public PixieImage makePixieImage(PixieCollection pc, Pixie pmax) {

        PixieImage pi;

        // Either index being negative starts the search; each coordinate can only rise. An empty
        // pc leaves the negative values, and pmax is changed in the caller's object.
        if (pmax.row < 0 || pmax.col < 0) { // calculate the
            // size
            for (int ii = 0; ii < pc.inumPixies; ii++) {
                if (pmax.row < pc.pixieArray[ii].row) {
                    pmax.row = pc.pixieArray[ii].row;
                }
                if (pmax.col < pc.pixieArray[ii].col) {
                    pmax.col = pc.pixieArray[ii].col;
                }
            }
        }

        pi = new PixieImage(pmax);
        double dpix[][] = pi.getPix();
        for (int ii = 0; ii < pc.inumPixies; ii++) {
            // Positions beyond pmax are not written.
            if ((pc.pixieArray[ii].row <= pmax.row) && (pc.pixieArray[ii].col <= pmax.col)) {
                dpix[pc.pixieArray[ii].row][pc.pixieArray[ii].col] = pc.pixieArray[ii].val;
            }
        }
        return pi;
    }

    /**
     * Search for all pixel regions in this PixieImage given a threshold and
     * return collections of these regions.
     *
     * @param pi an instance of PixieImage
     * @param dthreshold the threshold value for delimiting what pixel values
     * are to be considered.
     *
     *
     */
    static public ArrayList<PixieCollection> findPixieCollections(PixieImage pi, double dthreshold) {

        // The scan works on a copy, and removePixieCollectionFromPixieImage zeroes each found
        // region in it.
        PixieImage piCopy = new PixieImage(pi);

        double dpix1[][] = piCopy.getPix();
        Pixie pmax = piCopy.getMaxPixie();

        ArrayList<PixieCollection> pcList = new ArrayList<PixieCollection>();

        int pcListIndex = 0;
        PixieCollection pc = null;

        Pixie pseed = new Pixie();
        for (int ii = 0; ii <= pmax.row; ii++) {
            for (int ij = 0; ij <= pmax.col; ij++) {
                // Zeroed cells fail this test only when dthreshold is above 0.
                if (dpix1[ii][ij] >= dthreshold) {

                    pseed.row = ii;
                    pseed.col = ij;

                    // 1e33 is passed as the upper threshold, so the only limit applied is the
                    // lower one.
                    pc = growPixieCollection(pseed, piCopy, dthreshold, 1e33);

                    // List order follows the row-major seed scan.
                    pcList.add(pcListIndex, pc);

                    removePixieCollectionFromPixieImage(pc, piCopy);

                    pcListIndex++;
                }
            }
        }

        piCopy = null;

        return pcList;
    }

}
