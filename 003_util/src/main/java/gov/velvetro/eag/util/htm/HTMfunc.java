package gov.velvetro.eag.util.htm;

/**
 * Hierarchical Triangular Mesh ids. The sphere is cut into eight spherical triangles (trixels),
 * S0..S3 with ids 8..11 and N0..N3 with ids 12..15; each level splits a trixel into four at its
 * edge midpoints and appends two bits to the id: child k of id is 4*id+k, where child 0, 1 and 2
 * hold the parent's corners 0, 1 and 2 and child 3 is the middle one. Corners go round counter
 * clockwise seen from outside the sphere.
 */
public class HTMfunc {

    /** Tolerance for comparing unit vectors. */
    public static final double Epsilon = 1.0E-15;

    private static final Vector3d[] baseCorners = {
        new Vector3d(0, 0, 1), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0),
        new Vector3d(-1, 0, 0), new Vector3d(0, -1, 0), new Vector3d(0, 0, -1)
    };

    private static final Base[] bases = {
        new Base("S0", 8, 1, 5, 2), new Base("S1", 9, 2, 5, 3),
        new Base("S2", 10, 3, 5, 4), new Base("S3", 11, 4, 5, 1),
        new Base("N0", 12, 1, 0, 4), new Base("N1", 13, 4, 0, 3),
        new Base("N2", 14, 3, 0, 2), new Base("N3", 15, 2, 0, 1)
    };

    /**
     * @return the level of the id, 0 for 8..15
     * @throws IllegalArgumentException for ids below 8 or with an odd number of bits
     */
    public static int idLevel(long htmId) {
        int bits = 64 - Long.numberOfLeadingZeros(htmId);
        if (htmId < 8 || bits % 2 != 0) {
            throw new IllegalArgumentException("not an HTM id: " + htmId);
        }
        return (bits - 4) / 2;
    }

    /**
     * @return the three corners of the trixel, new vectors on every call
     */
    public static Vector3d[] idToTriangle(long htmId) {
        int level = idLevel(htmId);
        Base base = bases[(int) (htmId >> (2 * level)) - 8];
        Vector3d[] v = {
            new Vector3d(baseCorners[base.v1]),
            new Vector3d(baseCorners[base.v2]),
            new Vector3d(baseCorners[base.v3])
        };
        for (int shift = 2 * (level - 1); shift >= 0; shift -= 2) {
            v = child(v, (int) ((htmId >> shift) & 3));
        }
        return v;
    }

    private static Vector3d[] child(Vector3d[] v, int k) {
        Vector3d w0 = midpoint(v[1], v[2]);
        Vector3d w1 = midpoint(v[0], v[2]);
        Vector3d w2 = midpoint(v[0], v[1]);
        switch (k) {
            case 0:
                return new Vector3d[] {v[0], w2, w1};
            case 1:
                return new Vector3d[] {v[1], w0, w2};
            case 2:
                return new Vector3d[] {v[2], w1, w0};
            default:
                return new Vector3d[] {w0, w1, w2};
        }
    }

    private static Vector3d midpoint(Vector3d a, Vector3d b) {
        Vector3d m = new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z);
        m.normalize();
        return m;
    }

    private static boolean isInside(Vector3d p, Vector3d[] v) {
        return v[0].cross(v[1]).mul(p) >= -Epsilon
            && v[1].cross(v[2]).mul(p) >= -Epsilon
            && v[2].cross(v[0]).mul(p) >= -Epsilon;
    }

    /**
     * @return the id at the given depth of the trixel holding the direction v
     */
    public static long lookupid(Vector3d v, int depth) {
        Vector3d p = new Vector3d(v);
        p.normalize();
        long id = 0;
        Vector3d[] corners = null;
        for (Base base : bases) {
            corners = new Vector3d[] {baseCorners[base.v1], baseCorners[base.v2], baseCorners[base.v3]};
            if (isInside(p, corners)) {
                id = base.ID;
                break;
            }
        }
        for (int level = 0; level < depth; level++) {
            int k = 0;
            Vector3d[] childCorners = child(corners, k);
            while (k < 3 && !isInside(p, childCorners)) {
                childCorners = child(corners, ++k);
            }
            corners = childCorners;
            id = 4 * id + k;
        }
        return id;
    }

    public static long lookupId(double ra, double dec, int depth) {
        return lookupid(new Vector3d(ra, dec), depth);
    }

    public static long[] getChildren(long htmId) {
        return new long[] {4 * htmId, 4 * htmId + 1, 4 * htmId + 2, 4 * htmId + 3};
    }

    /**
     * @return the unit vector at the centre of the trixel
     */
    public static Vector3d idToVector3d(long htmId) {
        Vector3d[] v = idToTriangle(htmId);
        Vector3d centre = new Vector3d(v[0].x + v[1].x + v[2].x, v[0].y + v[1].y + v[2].y,
            v[0].z + v[1].z + v[2].z);
        centre.normalize();
        return centre;
    }

    /**
     * @return the name, e.g. "N31" for id 61: the base name, then one digit per level
     */
    public static String idToName(long htmId) {
        int level = idLevel(htmId);
        StringBuilder name = new StringBuilder(bases[(int) (htmId >> (2 * level)) - 8].name);
        for (int shift = 2 * (level - 1); shift >= 0; shift -= 2) {
            name.append((htmId >> shift) & 3);
        }
        return name.toString();
    }

    /**
     * @return the solid angle of the trixel
     */
    public static double steradians(long htmId) {
        return Vector3d.getArea(idToTriangle(htmId));
    }

    /**
     * @return a non-negative int made from the id (for seeding random numbers)
     */
    public static int indexFromHtm(long htmId) {
        return (int) (htmId & Integer.MAX_VALUE);
    }
}
