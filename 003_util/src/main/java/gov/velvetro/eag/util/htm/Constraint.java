package gov.velvetro.eag.util.htm;

/**
 * This class is used to describe the constraints used to define a convex region.  
 */
public class Constraint {

    // a Constraint is all of the Vector3d v which satisfy the relation:
    //
    //     direction.mul(v) > distance
    //
    // If direction is a unit vector then distance is the cosine of the 
    // angle subtended by the constraint (i.e. the angle from the axis 
    // pointing in direction to the circle defining the edge of the constraint). 



    private Vector3d direction;       // an axis

    private double distance;     // cosine of the constraint angle

    private double angle;        // angle described by the constraint arc (radians)

    private boolean includeEdge; // if true then the edge is included in the region, 
                                 // if false it is excluded

    /**
     * Make a new constraint.
     * @param direction the direction from the center of the unit 
     * sphere to the circle which describes the oundary of the 
     * region.  Note that if direction is not normalized then the 
     * interpretation of distance changes (see below).
     * @param distance the distance from the center of the unit 
     * sphere to the plane of the constraint.  In general this is 
     * the cosine of the angle subtended by the constraint arc only 
     * if direction is normalized.
     */
    public Constraint(Vector3d direction, double distance) {
        this(direction, distance, /*all the way around*/ false);
    }

    /**
     * Make a new constraint.
     * @param direction the direction from the center of the unit 
     * sphere to the circle which describes the oundary of the 
     * region.  Note that if direction is not normalized then the 
     * interpretation of distance changes (see below).
     * @param distance the distance from the center of the unit 
     * sphere to the plane of the constraint.  In general this is 
     * the cosine of the angle subtended by the constraint arc only 
     * if direction is normalized.
     * @param includeEdge see getter.
     */
    public Constraint(Vector3d direction, double distance, boolean includeEdge) {
        this.direction = direction;
        setDistance(distance);
        // The stored direction is the caller's own object, not a copy, so the caller sees any
        // change made to it.
        this.direction.normalize();
        // Math.acos gives radians in [0, pi] and NaN when |distance| > 1; with a NaN angle
        // contains never returns true, because every comparison with NaN is false.
        angle = Math.acos(distance);
        this.includeEdge = includeEdge;
    }

    public Constraint(double x, double y, double z, double distance) {
        this(x, y, z, distance, /*all the way around*/ false);
    }

    public Constraint(double x, double y, double z, double distance, boolean includeEdge) {
        this(new Vector3d(x,y,z), distance, includeEdge);
    }

    /**
     * Copy constructor.
     * @param original the Constraint to copy.
     */
    public Constraint(Constraint original) {
        direction = original.direction;// this does not create a new Vector3d for the new constraint,  
        setDistance(original.distance);
        angle = original.angle;
        includeEdge = original.includeEdge;
    }

    /**
     * invert the direction (i.e. 180 degree rotation).  
     */
    public void invert() {
        // Negating both direction and distance yields the complementary cap, e.g. distance 0.5 (60
        // degrees) becomes -0.5 (120 degrees) about the opposite axis.
        direction = direction.mul( -1) ;
        setDistance( -distance);
        // The boundary belongs to exactly one of the two complementary caps, so the edge flag
        // flips.
        includeEdge = ! includeEdge;
    }

    /**
     * Check whether a point is included in the constraint.
     * @param vector the normalized vector
     * @return true if vector is included.
     */
    public boolean contains(Vector3d vector) {

        double dot = vector.mul(direction);
        // Expects a unit vector; rounding can push dot slightly past 1 or -1, which makes theta
        // NaN and the point is then reported as outside.
        double theta = Math.acos(dot);
        if (includeEdge) { // use equal as well
            if (theta <= angle) {
                return true;
            }
        } else {
            if (theta < angle) {
                return true;
            }
        }
        return false;  

    }

    /**
     * Return a printable version.
     */
    public String toString() {
        return "direction=" + direction.toString() + " distance=" + distance;
    }

    /**
     * Keeps angle consistent with distance; setAngle does the reverse, and the two must stay
     * paired.
     */
    public void setDistance(double d) {
        distance = d; 
        angle = Math.acos(distance);
    }

    public void setDirection(Vector3d direction){
        this.direction = direction;
    }

    public void setAngle(double angle){
        this.angle = angle;
        distance = Math.cos(angle);
    }

    public Vector3d getDirection() {
        return direction;
    }

    public double getAngle() {
        return angle;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * If true then the edge of the case is considered to be inside of the constraint.
     */
    public boolean isIncludeEdge() {
        return includeEdge;
    }

    /**
     * Set whether the edge is considered to be inside of the constraint.
     */
    public void setIncludeEdge(boolean includeEdge) {
        this.includeEdge = includeEdge;
    }

    /**
     * This overloads, not overrides, Object.equals, so collections and hash-based lookups keep
     * using identity. It compares angle, not distance, with exact double equality.
     */
    public boolean equals(Constraint that) {

        if (!this.direction.equals(that.direction)) {
            return false;
        }
        if (this.angle != that.angle) {
            return false;
        }
        if (this.includeEdge != that.includeEdge) {
            return false;
        }
        return true;

    }
}
