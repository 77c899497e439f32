package gov.velvetro.eag.util.htm;

import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.util.ArrayList;

/**
 * A vector in 3-space, mostly a direction on the unit sphere. Angles are in degrees: ra is the
 * longitude in [0,360) measured from x towards y, dec the latitude towards z. Rotations turn the
 * vector itself (right-handed, about the fixed axes).
 */
public class Vector3d {
    double x;
    double y;
    double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Unit vector pointing at (ra, dec) in degrees.
     */
    public Vector3d(double ra, double dec) {
        double raRad = Math.toRadians(ra);
        double decRad = Math.toRadians(dec);
        double cosDec = Math.cos(decRad);
        x = cosDec * Math.cos(raRad);
        y = cosDec * Math.sin(raRad);
        z = Math.sin(decRad);
    }

    public Vector3d(Vector3d that) {
        this(that.x, that.y, that.z);
    }

    public Vector3d(SphericalCoordinate sc) {
        this(sc.getLongitude(), sc.getLatitude());
    }

    public void normalize() {
        double length = Math.sqrt(x * x + y * y + z * z);
        x /= length;
        y /= length;
        z /= length;
    }

    /**
     * @return the dot product
     */
    public double mul(Vector3d that) {
        return x * that.x + y * that.y + z * that.z;
    }

    /**
     * Scales this vector in place.
     * @return this vector
     */
    public Vector3d mul(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    /**
     * @return a new vector, this x that
     */
    public Vector3d cross(Vector3d that) {
        return new Vector3d(y * that.z - z * that.y, z * that.x - x * that.z, x * that.y - y * that.x);
    }

    /**
     * @return angle between the two directions in degrees
     */
    public double separation(Vector3d that) {
        Vector3d c = cross(that);
        return Math.toDegrees(Math.atan2(Math.sqrt(c.mul(c)), mul(that)));
    }

    public double ra() {
        double ra = Math.toDegrees(Math.atan2(y, x));
        if (ra < 0) {
            ra += 360.0;
        }
        return ra >= 360.0 ? 0.0 : ra;
    }

    public double dec() {
        return Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
    }

    public void rotX(double degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        double yNew = c * y - s * z;
        z = s * y + c * z;
        y = yNew;
    }

    public void rotY(double degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        double xNew = c * x + s * z;
        z = -s * x + c * z;
        x = xNew;
    }

    public void rotZ(double degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        double xNew = c * x - s * y;
        y = s * x + c * y;
        x = xNew;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Vector3d)) {
            return false;
        }
        Vector3d that = (Vector3d) o;
        return x == that.x && y == that.y && z == that.z;
    }

    public int hashCode() {
        return Double.hashCode(x) ^ Double.hashCode(y) * 31 ^ Double.hashCode(z) * 961;
    }

    public String toString() {
        return x + " " + y + " " + z;
    }

    /**
     * The turn at vj when going from vi through vj on to vk along great circles, in degrees in
     * [0,360): 0 is straight on, and turns to the right (seen from outside the sphere, the side
     * where (vi x vj).vk is negative) lie in (0,180).
     */
    public static double getDirection(Vector3d vi, Vector3d vj, Vector3d vk) {
        Vector3d heading = vi.cross(vj).cross(vj);
        Vector3d toK = vj.cross(vk).cross(vj);
        double sin = -heading.cross(toK).mul(vj) / Math.sqrt(vj.mul(vj));
        double theta = Math.toDegrees(Math.atan2(sin, heading.mul(toK)));
        if (theta < 0) {
            theta += 360.0;
        }
        return theta >= 360.0 ? 0.0 : theta;
    }

    /**
     * Where the great-circle arc a0-a1 crosses the arc b0-b1 (each the shorter arc). A crossing at
     * an end of an arc counts only if that arc's includeEnds is true.
     * @return the crossing, or an empty list when the arcs do not cross or lie on one circle
     */
    public static ArrayList<Vector3d> getIntersection(Vector3d a0, Vector3d a1, boolean aIncludeEnds,
            Vector3d b0, Vector3d b1, boolean bIncludeEnds) {
        ArrayList<Vector3d> retval = new ArrayList<Vector3d>();
        Vector3d candidate = a0.cross(a1).cross(b0.cross(b1));
        double length = Math.sqrt(candidate.mul(candidate));
        if (length < HTMfunc.Epsilon) {
            return retval;
        }
        candidate.mul(1 / length);
        for (int i = 0; i < 2; i++) {
            if (onArc(candidate, a0, a1, aIncludeEnds) && onArc(candidate, b0, b1, bIncludeEnds)) {
                retval.add(candidate);
                return retval;
            }
            candidate = new Vector3d(candidate).mul(-1);
        }
        return retval;
    }

    /**
     * p is on the circle through v0 and v1; it lies on the arc when the two parts add up to it.
     */
    private static boolean onArc(Vector3d p, Vector3d v0, Vector3d v1, boolean includeEnds) {
        double tolerance = 1e-9;
        double d0 = p.separation(v0);
        double d1 = p.separation(v1);
        if (Math.abs(d0 + d1 - v0.separation(v1)) > tolerance) {
            return false;
        }
        return includeEnds || (d0 > tolerance && d1 > tolerance);
    }

    /**
     * Area of the spherical polygon with these corners in order, in steradians (the sum of the
     * triangles of a fan from the first corner); 0 for fewer than three corners.
     */
    public static double getArea(Vector3d[] corners) {
        double area = 0;
        for (int i = 1; i + 1 < corners.length; i++) {
            Vector3d a = corners[0];
            Vector3d b = corners[i];
            Vector3d c = corners[i + 1];
            // tan(E/2) = |a.(b x c)| / (1 + a.b + b.c + c.a) for unit vectors
            double triple = Math.abs(a.mul(b.cross(c)));
            area += 2 * Math.atan2(triple, 1 + a.mul(b) + b.mul(c) + c.mul(a));
        }
        return area;
    }
}
