// Part of the replacement of STIL's cross-match package uk.ac.starlink.table.join (not in the
// served STIL jar). A small replacement written for this project.
package uk.ac.starlink.table.join;

/**
 * Sky match by angular separation. A tuple is {ra, dec} in radians; two rows match when they lie
 * no further apart than the separation, and the score is their separation. A row goes into every
 * pixel of a sky pixelization that comes within half the separation of it, so two matching rows
 * share the pixel that holds the point half way between them.
 */
abstract class SkyMatchEngine implements MatchEngine {
    final double separation;

    SkyMatchEngine(double separation) {
        this.separation = separation;
    }

    /**
     * @return the pixels that come within radius (radians) of the unit vector p
     */
    abstract long[] pixels(double[] p, double radius);

    public Object[] getBins(Object[] tuple) {
        long[] pixels = pixels(unitVector(tuple), separation / 2);
        Object[] bins = new Object[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            bins[i] = Long.valueOf(pixels[i]);
        }
        return bins;
    }

    public double matchScore(Object[] tuple1, Object[] tuple2) {
        double distance = angle(unitVector(tuple1), unitVector(tuple2));
        return distance <= separation ? distance : -1;
    }

    static double[] unitVector(Object[] tuple) {
        double ra = ((Number) tuple[0]).doubleValue();
        double dec = ((Number) tuple[1]).doubleValue();
        return new double[] {Math.cos(dec) * Math.cos(ra), Math.cos(dec) * Math.sin(ra), Math.sin(dec)};
    }

    /**
     * @return angle in radians between two directions of any length
     */
    static double angle(double[] a, double[] b) {
        double cx = a[1] * b[2] - a[2] * b[1];
        double cy = a[2] * b[0] - a[0] * b[2];
        double cz = a[0] * b[1] - a[1] * b[0];
        return Math.atan2(Math.sqrt(cx * cx + cy * cy + cz * cz), a[0] * b[0] + a[1] * b[1] + a[2] * b[2]);
    }
}
