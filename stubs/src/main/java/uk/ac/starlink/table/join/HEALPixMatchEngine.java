// Replaces HEALPixMatchEngine of STIL's cross-match package uk.ac.starlink.table.join, which the
// served STIL jar no longer holds. A small replacement written for this project.
package uk.ac.starlink.table.join;

import java.util.ArrayList;

/**
 * Sky match binned on HEALPix: bins are RING-scheme pixel indices at the resolution whose pixels
 * are about as large as the separation.
 */
public class HEALPixMatchEngine extends SkyMatchEngine {
    private final long nside;
    /** no point of a pixel lies further than this (radians) from the pixel's centre */
    private final double maxPixelRadius;

    /**
     * @param separation largest separation of a match, radians
     * @param useErrors kept for the callers' form; per-row errors are not read
     */
    public HEALPixMatchEngine(double separation, boolean useErrors) {
        super(separation);
        long n = 1;
        // pixel sides are about sqrt(pi/3)/nside
        while (n < (1L << 20) && Math.sqrt(Math.PI / 3) / (2 * n) >= separation) {
            n *= 2;
        }
        nside = n;
        maxPixelRadius = 1.5 * Math.sqrt(Math.PI / 3) / n;
    }

    long[] pixels(double[] p, double radius) {
        double r = radius + maxPixelRadius;
        double z = p[2];
        double theta = Math.acos(z);
        double phi = Math.atan2(p[1], p[0]);
        long iMin = Math.max(1, (long) ring(Math.cos(Math.max(0, theta - r))) - 1);
        long iMax = Math.min(4 * nside - 1, (long) ring(Math.cos(Math.min(Math.PI, theta + r))) + 1);
        ArrayList<Long> found = new ArrayList<Long>();
        for (long i = iMin; i <= iMax; i++) {
            long nr;
            double zRing;
            long start;
            boolean halfShift = true;
            if (i < nside) {
                nr = 4 * i;
                zRing = 1 - (double) (i * i) / (3.0 * nside * nside);
                start = 2 * i * (i - 1);
            } else if (i <= 3 * nside) {
                nr = 4 * nside;
                zRing = (2.0 * nside - i) * 2 / (3.0 * nside);
                start = 2 * nside * (nside - 1) + (i - nside) * 4 * nside;
                halfShift = (i - nside) % 2 == 0;
            } else {
                long j = 4 * nside - i;
                nr = 4 * j;
                zRing = -(1 - (double) (j * j) / (3.0 * nside * nside));
                start = 12 * nside * nside - 2 * j * (j + 1);
            }
            double step = 2 * Math.PI / nr;
            double phase = halfShift ? step / 2 : 0;
            // angle between p and a point of the ring at azimuth difference dphi:
            // cos = z zRing + sin(theta) sin(thetaRing) cos(dphi)
            double denominator = Math.sqrt((1 - z * z) * (1 - zRing * zRing));
            double cosDphi = denominator > 0 ? (Math.cos(r) - z * zRing) / denominator
                : (Math.abs(Math.acos(zRing) - theta) <= r ? -1 : 2);
            if (cosDphi > 1) {
                continue;
            }
            long jMin = 0;
            long jMax = nr - 1;
            if (cosDphi > -1) {
                double dphi = Math.acos(cosDphi);
                jMin = (long) Math.ceil((phi - dphi - phase) / step);
                jMax = (long) Math.floor((phi + dphi - phase) / step);
                if (jMax - jMin + 1 >= nr) {
                    jMin = 0;
                    jMax = nr - 1;
                }
            }
            for (long j = jMin; j <= jMax; j++) {
                found.add(start + ((j % nr) + nr) % nr);
            }
        }
        long[] retval = new long[found.size()];
        for (int k = 0; k < retval.length; k++) {
            retval[k] = found.get(k);
        }
        return retval;
    }

    /**
     * @return the ring number (1 at the north pole, 4 nside - 1 at the south pole) at height z,
     * as a real number
     */
    private double ring(double z) {
        if (z > 2.0 / 3) {
            return nside * Math.sqrt(3 * (1 - z));
        }
        if (z < -2.0 / 3) {
            return 4 * nside - nside * Math.sqrt(3 * (1 + z));
        }
        return nside * (2 - 1.5 * z);
    }
}
