// Replaces HTMMatchEngine of STIL's cross-match package uk.ac.starlink.table.join, which the
// served STIL jar no longer holds. A small replacement written for this project.
package uk.ac.starlink.table.join;

import java.util.ArrayList;

/**
 * Sky match binned on the Hierarchical Triangular Mesh: bins are the ids of the trixels (8..15
 * at level 0, child k of id is 4*id+k) at the level whose trixels are about as large as the
 * separation.
 */
public class HTMMatchEngine extends SkyMatchEngine {
    private static final double[][] CORNERS = {
        {0, 0, 1}, {1, 0, 0}, {0, 1, 0}, {-1, 0, 0}, {0, -1, 0}, {0, 0, -1}};
    /** corners of the level-0 trixels with ids 8..15 */
    private static final int[][] BASES = {
        {1, 5, 2}, {2, 5, 3}, {3, 5, 4}, {4, 5, 1}, {1, 0, 4}, {4, 0, 3}, {3, 0, 2}, {2, 0, 1}};

    private final int level;

    /**
     * @param separation largest separation of a match, radians
     * @param useErrors kept for the callers' form; per-row errors are not read
     */
    public HTMMatchEngine(double separation, boolean useErrors) {
        super(separation);
        int l = 0;
        // trixel sides at level l are about (pi/2)/2^l
        while (l < 20 && Math.PI / 2 / Math.pow(2, l + 1) >= separation) {
            l++;
        }
        level = l;
    }

    long[] pixels(double[] p, double radius) {
        ArrayList<Long> found = new ArrayList<Long>();
        for (int i = 0; i < BASES.length; i++) {
            double[][] v = {CORNERS[BASES[i][0]], CORNERS[BASES[i][1]], CORNERS[BASES[i][2]]};
            descend(8 + i, v, 0, p, radius, found);
        }
        long[] retval = new long[found.size()];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = found.get(i);
        }
        return retval;
    }

    /**
     * Keeps the trixel when its centre lies within radius plus the trixel's own radius of p.
     */
    private void descend(long id, double[][] v, int l, double[] p, double radius, ArrayList<Long> found) {
        double[] centre = unit(new double[] {v[0][0] + v[1][0] + v[2][0], v[0][1] + v[1][1] + v[2][1],
            v[0][2] + v[1][2] + v[2][2]});
        double size = Math.max(angle(centre, v[0]), Math.max(angle(centre, v[1]), angle(centre, v[2])));
        if (angle(centre, p) > radius + size) {
            return;
        }
        if (l == level) {
            found.add(id);
            return;
        }
        double[] w0 = mid(v[1], v[2]);
        double[] w1 = mid(v[0], v[2]);
        double[] w2 = mid(v[0], v[1]);
        descend(4 * id, new double[][] {v[0], w2, w1}, l + 1, p, radius, found);
        descend(4 * id + 1, new double[][] {v[1], w0, w2}, l + 1, p, radius, found);
        descend(4 * id + 2, new double[][] {v[2], w1, w0}, l + 1, p, radius, found);
        descend(4 * id + 3, new double[][] {w0, w1, w2}, l + 1, p, radius, found);
    }

    private static double[] mid(double[] a, double[] b) {
        return unit(new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]});
    }

    private static double[] unit(double[] a) {
        double length = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        return new double[] {a[0] / length, a[1] / length, a[2] / length};
    }
}
