package gov.velvetro.eag.util.htm;

import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Describe a contiguous region on the surface of a unit sphere bounded by
 * a group of arcs each corresponding to the intersection of the surface of
 * the sphere with a plane. 
 */
public class ConvexRegion {

    /**
     * When built from corners, constraint i is the edge from corner i to corner i+1 (the last one
     * wraps to corner 0); intersect relies on that index match.
     */
    List<Constraint> constraints_ = new ArrayList<Constraint>(); // these go parallel to each edge of the polygon 
    
    ArrayList<Vector3d> corners_ = new ArrayList<Vector3d>();  //these we give you ordered
    
    
    // we use this for a quick preliminary check
    Constraint boundingCircle_;   

    /**
     * An empty region has no constraints, so contains returns true for every point, while
     * getOverlap reports NoOverlap.
     */
    public ConvexRegion() {

         

    }
    
	
    private static ArrayList<Vector3d>  toArrayList(Vector3d [] vertices){
        ArrayList<Vector3d> retval = new ArrayList<Vector3d>();
        for(Vector3d v: vertices){
        	retval.add(v);
        }
        return retval;
    }
    /**
     * Describe a convex polygon with straight edges whose corners lie 
     * on the surface of the unit sphere.  There should only be a few 
     * corners.
     * @param vertices an array of vertices
     */
    
    public ConvexRegion(Vector3d[] vertices) {
          
       
        init(toArrayList(vertices));
          
    }
    
    public ConvexRegion(ArrayList<Vector3d> vertices){
        init(vertices);
    }
    
    
    /**
     * Describe a convex region.
     * @param direction the direction from the center of the unit 
     * sphere to the circle bounding this region.
     * @param openingAngle the angular size of the region in units of degrees 
     */
    
    public ConvexRegion(Vector3d direction, double openingAngle ) {
        // Degrees become the cosine that Constraint expects, e.g. 90 degrees gives distance 0, a
        // hemisphere.
        double distance = Math.cos( Math.toRadians( openingAngle));
        Constraint constraint = new Constraint( direction, distance);
        addConstraint( constraint );
        boundingCircle_ = constraint;
    }
    
    /**
     * Leaves boundingCircle_ pointing at the most recently added constraint.
     */
    private void addConstraint( Constraint c ){
        constraints_.add( c );
        boundingCircle_ = constraints_.get( constraints_.size()-1);
    }
    
    
    /**
     * Each edge becomes a great circle (distance 0) with normal v1 x v0, so the corner order fixes
     * which side counts as inside.
     */
    private void init(  ArrayList<Vector3d> allVertices ){
        
       
        corners_ = orderVerticies( allVertices);
        if( corners_.size() > 1 ){
            for( int i=0; i< corners_.size(); i++ ){
                Vector3d v0 = corners_.get( i );
                try{
                    Vector3d v1 = corners_.get( i + 1);
                    // pass through the origin 
                    addConstraint( new Constraint( v1.cross( v0 ), 0));
                }catch( IndexOutOfBoundsException e ){
                    // With only two corners no closing edge is added, leaving a single
                    // great-circle constraint.
                    if( corners_.size() > 2 ){
                        Vector3d v1 = corners_.get( 0 );
                        // pass through the origin 
                        addConstraint( new Constraint( v1.cross( v0 ), 0));
                    }
                }
            }
            boundingCircle_ = constraints_.get( 0 );
        }
        // Edges are included so the corners themselves pass contains, which intersect needs in
        // order to keep shared corners.
        setIncludeEdges( true );
    }
    
    public void setIncludeEdges( boolean includeEdges ){
        for( Constraint constraint: constraints_ ){
            constraint.setIncludeEdge( includeEdges);
        }
    }
    
    public ConvexRegion(Vector3d v1, Vector3d v2, Vector3d v3) {
    	this(new Vector3d[]{v1, v2, v3});
    }
    /**
     * Convenience constructor for creating a convex region from four vertices.
     * @param v1 a vertex
     * @param v2 a vertex
     * @param v3 a vertex
     * @param v4 a vertex
     */
    public ConvexRegion(Vector3d v1, Vector3d v2, Vector3d v3, Vector3d v4) {
    	this(new Vector3d[]{v1, v2, v3, v4});
    }
    
    
    /**
     * Describe a rectangular sky region.
     * @param min the minimum bounds of the rectangular region
     * @param max the max bounds of the rectangular region
     */
    public ConvexRegion(SphericalCoordinate min, SphericalCoordinate max) {
    	// All four edges become great circles, so the sides at constant latitude are not followed
    	// exactly. The order given here is replaced by orderVerticies.
    	ArrayList<Vector3d> al = new ArrayList<Vector3d>();
    	al.add(new Vector3d(min.getLongitude(), min.getLatitude()));
    	al.add(new Vector3d(max.getLongitude(), min.getLatitude()));
    	al.add(new Vector3d(max.getLongitude(), max.getLatitude()));
    	al.add(new Vector3d(min.getLongitude(), max.getLatitude()));
    	init(al);
    }
    
    /**
     * Drop duplicate and redundant vertices and return the rest ordered around the boundary.
     */
    public static  ArrayList<Vector3d> orderVerticies( ArrayList<Vector3d> verticiesOriginal){
        
        // Two vertices count as the same when their dot product exceeds 1 - Epsilon (this assumes
        // unit vectors); the first one seen is kept.
        ArrayList<Vector3d> verticies = new ArrayList<Vector3d>();
        
        for(Vector3d originalVertex: verticiesOriginal){
            // make sure the original vertex is unique
            boolean isUnique = true;
            for(Vector3d savedVertex: verticies){
                if(originalVertex.mul( savedVertex) > (1-HTMfunc.Epsilon)){
                    isUnique = false;
                }
            }
            
            if(isUnique){
                verticies.add(originalVertex);    
            }
        }
        
                
        // Seeks a pair (i, j) with no other vertex having theta above 180, i.e. a boundary edge,
        // then walks the boundary from it. Any removal restarts the search because the indices
        // have shifted.
        while(verticies.size() > 2){  // it takes at least three points to define an area
            boolean vertexRemoved = false;
        
            // There is no upper bound on i. The loop ends only by returning or removing a vertex;
            // otherwise get(i) throws IndexOutOfBoundsException.
            for(int i=0; ; i++){
                Vector3d vi = verticies.get(i);
                for(int j=i+1; j<verticies.size(); j++){
                    Vector3d vj = verticies.get(j);
                    boolean allOnTheRight = true;
                    for(int k=0; k<verticies.size(); k++){
                        if(k == i || k==j){
                            continue;
                        }
                        Vector3d vk = verticies.get(k);
                        
                        double theta = Vector3d.getDirection( vi, vj, vk);
                        // A sine near zero means vk lies on the great circle through vi and vj;
                        // theta then decides which of the three lies between the others and is
                        // dropped.
                        if( Math.abs( Math.sin(Math.toRadians(theta))) < HTMfunc.Epsilon){  // redundant vertex
                            
                            if( Math.abs( theta ) < 10 * HTMfunc.Epsilon ){
                                // remove j
                                vertexRemoved = true;
                                verticies.remove(j);
   
                            }
                            else if( Math.abs( theta + 180 )< 10 * HTMfunc.Epsilon ){
                                // remove k
                                vertexRemoved = true;
                                verticies.remove(k);
  
                                
                            }
                            else{                                        //remove i
                                vertexRemoved = true;
                                verticies.remove(i);
                                
                            }
                            
                            // Leaves the inner scan after a removal; the outer checks then restart
                            // the whole search.
                            break;
                        }
                        else if(theta > 180){
                            allOnTheRight  = false;
                            break;
                        }
                    }
                    if(vertexRemoved){
                        break;
                    }
                    if(allOnTheRight){
                        ArrayList<Vector3d> retval = new ArrayList<Vector3d> ();
                        retval.add( vi);
                        retval.add( vj );
                        verticies.remove( j );
                        
                        boolean moreToDo = true;
                        do{ 
                            // Starting at 180 means only candidates with theta below 180 can be
                            // chosen next.
                            double minTheta = 180;
                            Vector3d vMin = vi;
                            for( int k =0; k<verticies.size(); k++){
                                Vector3d vk = verticies.get(k);
                                // The start vertex stays in verticies, so it can be picked again;
                                // picking it closes the loop.
                                if( vk != vi ){
                                    double theta = Vector3d.getDirection( vi, vj, vk );
                                    if( theta < minTheta ) {
                                        minTheta = theta;
                                        vMin = vk;
                                    }   
                                }
                            }
                            if( vMin == retval.get( 0 ) ){
                                moreToDo = false;
                            }
                            else {
                                retval.add( vMin );
                                verticies.remove( vMin );
                                vi = retval.get( retval.size() - 2);
                                vj = retval.get( retval.size() - 1);
                            }
                        }while(moreToDo);
                            	
                        // Vertices never picked by the walk lie inside the boundary and are
                        // dropped.
                        return retval;
                    }    
                }
                if(vertexRemoved){
                    break;
                }
                    
            }
            
        }
        // Two antipodal points do not fix a single great circle, so the list is emptied and the
        // region gets no constraints. Zero or one vertex is returned unchanged.
        if( verticies.size() == 2 ){
            double dot = verticies.get(0).mul( verticies.get( 1 ) );
            if(dot < -1 + HTMfunc.Epsilon ){    // if they are at the same point there is an overlap but  we want no overlap
                verticies.clear();
            }
        }
        return verticies;
    }
    
    public enum Overlap {ConvexRegionContainsHTMId, NoOverlap, HTMIdContainsConvexRegion, PartialOverlap}
    
    /**
     * determine if the trixels with the given HTMId lies within the ConvexRegion or not
     * @param HTMId trixel 
     * @return the kind of overlap between the trixel and this region
     */
   public Overlap getOverlap( long HTMId ){
       
       
       
       // With no constraints contains would accept everything, so this case is answered first.
       if( constraints_.size() == 0 ){
           return Overlap.NoOverlap;
       }
        Vector3d [] triangleCorners = HTMfunc.idToTriangle( HTMId );
        int nCornersInConvexRegion = 0;
        for( Vector3d corner: triangleCorners){
            if( contains( corner )){
                nCornersInConvexRegion++;
            }
        }
        
        // A convex region holding all three corners of a spherical triangle holds the whole
        // trixel.
        if( nCornersInConvexRegion == 3 ){
            return Overlap.ConvexRegionContainsHTMId;       // the all of the trixel is within this convex region
        }
        int depth = HTMfunc.idLevel(  HTMId ) ;
        // Taken for the circle constructor and also for a two-corner region, whose single great
        // circle has an angle of 90 degrees.
        if( constraints_.size() == 1 ){
            
            Constraint constraint = constraints_.get( 0 );
            // Converted to degrees to compare with the separations computed below.
            double constraintAngle = Math.toDegrees(constraint.getAngle());
            Vector3d direction = constraint.getDirection();
            // The common circle case used in defining HTM ranges
            // check line segments against point
            Vector3d [] corners = HTMfunc.idToTriangle( HTMId );
            double distance;
           
            // For each trixel edge the corners and the axis are rotated together, so their
            // relative geometry is kept while the minimum distance from axis to edge is measured.
            for( int i=0; i<3; i++){
                
                /*
                 * 1) rotate HTM id corner _a onto the pole
                 * 2) rotate HTM id corner _b onto the equator
                 * 3) rotate DIR accordingly
                 */
                Vector3d gc0 = new Vector3d( corners[i] );
                Vector3d gc1;
                try{
                   gc1 = new Vector3d( corners[i+1]);
                }catch(ArrayIndexOutOfBoundsException e ){
                   gc1 = new Vector3d( corners[0] );
                }
                                
                Vector3d point = new Vector3d(direction);
                double t;
                
                
                t = -gc0.ra() ;
                gc0.rotZ( t );
                gc1.rotZ( t );
                point.rotZ( t );
                
                t = gc0.dec()-90;
                gc0.rotY(t);
                gc1.rotY(t);
                point.rotY(t);
                
                
                t = -gc1.ra();
                gc0.rotZ( t );
                gc1.rotZ( t );
                point.rotZ(t);
                
                t = -90;
                gc0.rotX( t );
                gc1.rotX( t );
                point.rotX(t);
                
 
                
                if( point.ra() > gc0.ra() && point.ra() < 225 ){
                    distance = gc0.separation( point );
                }else if( point.ra() > gc1.ra() && point.ra() < gc0.ra() ){
                    distance = Math.abs( point.dec());
                }else{
                    distance = gc1.separation( point );
                }
                
                // we now have the minimum distance from the line to the direction of the circle ... ANGLE
                if( distance < constraintAngle ){
                    return Overlap.PartialOverlap;  // if the minimum distance of this line segment (HTM id tringle corner ) is less than the distance then the contraint
                        // and this HTM triangle must overlap 
                }
         
            } 
            // if we get to here then none of the trixel lines intersect the constraint therefore either no overlap or the 
            // trixel surrounds the constraint
            long tempHTMid = HTMfunc.lookupid( direction, depth );
            if( tempHTMid == HTMId ){
                return  Overlap.HTMIdContainsConvexRegion;
            }else{
                return Overlap.NoOverlap;
            }
            
        } else {
            
            
            // Counts the region's corners that fall in this trixel at the trixel's own depth.
            int nCornersInTriangle = 0;
            for( Vector3d corner: corners_){
                long cornerHTMId = HTMfunc.lookupid( corner, depth );
                if( cornerHTMId == HTMId ){
                    nCornersInTriangle++;
                }
            }
         
            if( nCornersInTriangle == corners_.size() ){ 
                // if all of the corners lie in the trixel then the convex region lies within the trixel
                return Overlap.HTMIdContainsConvexRegion;
            }
            else if( nCornersInTriangle == 0 && nCornersInConvexRegion == 0) {
                // iterate over all segments, to find a common intersection
                for( int iTriangleCorner = 0; iTriangleCorner < 3; iTriangleCorner++ ){
                    Vector3d tca = triangleCorners[iTriangleCorner];
                    Vector3d tcb;
                    try{
                        tcb = triangleCorners[iTriangleCorner+1];
                    }catch( IndexOutOfBoundsException e){
                        tcb = triangleCorners[0];
                    }
                    
                    Vector3d tcaxb = tca.cross( tcb );
                        
                    double tcSeparation = tca.separation( tcb );
                    
                    for(int iConvexRegionCorner = 0; iConvexRegionCorner < corners_.size(); iConvexRegionCorner++ ){
                        
                        Vector3d cra = corners_.get( iConvexRegionCorner );
                        Vector3d crb;
                        try{
                            crb = corners_.get( iConvexRegionCorner + 1 );
                        }catch(  IndexOutOfBoundsException e ){
                            crb = corners_.get(0);
                        }
                        Vector3d craxb = cra.cross( crb );
                        
                        double crSeparation = cra.separation( crb );
                        
                        // Two great circles meet at two antipodal points; this cross product is
                        // one of them.
                        Vector3d intersectionPoint = tcaxb.cross( craxb );
                        // the two vectors one from origin to each of then two intersections should make an angle 
                        // of 180 degrees. Each of the tc (triange corners) points should be no further 
                        // from their corners than they are to the other triangle corner
                        for( int i=0; i<2; i++ ){
                            
                            double tcaIntersectionSeparation = intersectionPoint.separation( tca );
                            // A crossing lies on both arcs only if it is nearer to each endpoint
                            // of an arc than that arc's length.
                            if( tcaIntersectionSeparation  < tcSeparation ){
                                double tcbIntersectionSeparation = intersectionPoint.separation( tcb );
                                if( tcbIntersectionSeparation < tcSeparation  ){
                                    double craIntersectionSeparation = intersectionPoint.separation( cra );
                                    if( craIntersectionSeparation < crSeparation ){
                                        double crbIntersectionSeparation = intersectionPoint.separation( crb );
                                        if( crbIntersectionSeparation < crSeparation ){
                                            return Overlap.PartialOverlap;
                                        }
                                    }
                                }
                            }
                            intersectionPoint.mul( -1);
                        }
                           
                        
                        
                    }
                    
                
                }
                
                return Overlap.NoOverlap;
                
            }else{ 
                // Some corners are inside but not all, so the shapes overlap partly.
                return Overlap.PartialOverlap;
            }
       
        }
        
       
   }
   
    
    
    
    
    
    /**
     * Rotates the edge onto a reference frame and estimates the angular offset of p as |ra *
     * cos(dec)|, which is compared with angle in the same units as ra.
     */
    public static boolean edgeConstraintIntersect(Vector3d c0, Vector3d c1, Vector3d p, double angle) {
        Vector3d corner0 = new Vector3d(c0);
        Vector3d corner1 = new Vector3d(c1);
        Vector3d point = new Vector3d(p);
        double degrees;
        degrees = -corner0.ra() ;
        corner0.rotZ(degrees);
        corner1.rotZ(degrees);
        point.rotZ(degrees);
        
        degrees = -90;
        corner0.rotY(degrees);
        corner1.rotY(degrees);
        point.rotY(degrees);
        
        
        // they are still in the same plane
        if( point.dec() < corner1.dec()){
            return false;
        }
        
        degrees = -corner1.ra();
        corner0.rotZ(degrees);
        corner1.rotZ(degrees);
        point.rotZ(degrees);
        
        double pointRa = point.ra();
        // Moves ra into (-180, 180] so the offset is measured on the short side, e.g. 350 becomes
        // -10.
        if(pointRa > 180){
            pointRa = pointRa - 360;
        }
        double cosDec = Math.cos(Math.toRadians(point.dec()));
        double distance = Math.abs(pointRa*cosDec);
        
        boolean retval = distance < angle;
        return retval;
    }

    /**
     * Look through the trixels which are entirely or partially contained in the ConvexRegion
     * and add the indices of those to a HTMrange. Adjacent ranges are combined.
     * @param htmRange the range to add the trixel indices to
     * @param maxLevel stop adding to the range above this level, ie store only full or pieces of trixels
     * @param includeIntersecting if true then trixels which partially overlap are included in the
     * range, otherwise only included if they are contained in the ConvexRegion
     */
    public void addToRange(HTMrange htmRange, int maxLevel, boolean includeIntersecting) {

        // Seeds the eight level-0 trixels by looking up the centre of each octant: ra 45, 135,
        // 225, 315 and dec +45 or -45.
        Stack<Long> todo = new Stack<Long>();
        for (int quad=0; quad<4; quad++) {
            for (int hemi=0; hemi<2; hemi++) {
                double ra=45+quad*90;
                double dec=45-hemi*90;
                long htmid = HTMfunc.lookupId(ra, dec, 0);
                todo.push(htmid);
            }
        }
        // Depth-first descent: contained trixels are added whole without descending, and disjoint
        // ones are dropped.
        while (todo.size() > 0) {
            long htmid = todo.pop().longValue();
            Overlap overlap = getOverlap(htmid);
            switch( overlap ){
              case ConvexRegionContainsHTMId:
                htmRange.add( htmid );
                break;
              case HTMIdContainsConvexRegion:
              case PartialOverlap:
                  // Both overlapping cases are split until maxLevel; there they are added only
                  // when includeIntersecting is true.
                  int level = HTMfunc.idLevel(htmid);
                  if (level == maxLevel) {
                      if (includeIntersecting) {
                          htmRange.add(htmid);
                      }
                  } else {
                      long[] children = HTMfunc.getChildren(htmid);
                      for (long child : children) {
                          todo.push(child);
                      }
                  }
                  break;
              default:
                break;
            }
        }
        // Merging is left until the end so that adjacent ids pushed in any order are combined.
        htmRange.merge();
    }

    public Constraint getConstraint( int i ){
        return constraints_.get( i );
    }
    public int getNumberOfConstraints(){
        return constraints_.size();
    }
    public int getNumberOfCorners(){
        return corners_.size();
    }

    public Vector3d getCorner( int i ){
        return corners_.get( i );
    }
    
    /**
     * return a printable version for testing. 
     */
    public String toString() {
        // Output is a header, then the constraint count, then one constraint per line.
        String out = "#CONVEX\n" + constraints_.size() + "\n"; 
        for (int i=0; i< constraints_.size(); i++) {
            out += getConstraint(i).toString() + '\n';
        }
        return out;
    }
    
    /**
     * check to see if the vector is included
     * @param p the unit vector.
     */
    public boolean contains(Vector3d p) {
        // A point must satisfy every constraint; with none, this returns true.
        for (int c=0; c<constraints_.size(); c++) {
            if (!getConstraint(c).contains(p)) {
                return false;  // we want the point to be contained in all of the cconstraints are we simply return
                // as soon as any constraint is not satisfied
            }
        }
        return true;
    }

    /**
     * convenience method.
     */
    public boolean contains(SphericalCoordinate sc) {
        return contains(new Vector3d(sc));
    }
    
    /**
     * Return the ConvexRegion which describes where this ConvexRegion intersects that.
     */
    public ConvexRegion intersect(ConvexRegion that) {
        // Candidate corners are each region's corners that lie inside the other, plus every
        // crossing of their edges; the new constructor removes duplicates and orders them.
        ArrayList<Vector3d> newCorners = new ArrayList<Vector3d>();
        
        // check the corners of this ConvexRegion
        // if that is described or contained by the constraints of that ConvexRegion
        // then add it to the list of newCorners
        for( Vector3d  thisCorner: corners_){
            boolean contains = that.contains( thisCorner);
            if( contains ){
                newCorners.add( thisCorner );
            }
        }
        // check the corners of that ConvexRegion
        // if that is described or contained by the constraints of this ConvexRegion
        // then add it to the list of newCorners

        for( Vector3d  thatCorner: that.corners_){
            boolean contains = this.contains( thatCorner);
            if( contains ){
                newCorners.add( thatCorner );
            }
        }
        
        
        // check for intersection of this segment(sided by the two corner vertices) with the segment of that ConvexRegion
        // if they intersect add the intersection to the list of newCorners
        for( int iThis=0; iThis<corners_.size(); iThis++){
            Vector3d this0 = corners_.get( iThis );
            Vector3d this1 = corners_.get( (iThis+1)%corners_.size());
            // A two-corner region has a single constraint, so the index wraps onto it. A region
            // from the circle constructor has no corners, so it adds no corners or crossings here.
            boolean thisIncludeEnds = constraints_.get( iThis % constraints_.size() ).isIncludeEdge();
            for( int iThat=0; iThat < that.corners_.size(); iThat++){
                Vector3d that0 = that.corners_.get( iThat );
                Vector3d that1 = that.corners_.get( (iThat+1)%that.corners_.size()); 
                boolean thatIncludeEnds = that.constraints_.get( iThat % that.constraints_.size() ).isIncludeEdge();
                ArrayList<Vector3d> intersections = Vector3d.getIntersection( this0,this1,thisIncludeEnds,that0,that1,thatIncludeEnds );
                newCorners.addAll( intersections );
            }
        }
        
        // If fewer than two distinct candidates remain, the result has no constraints.
        ConvexRegion retval = new ConvexRegion( newCorners);
        
        return retval;
    }
    
    public double area(){
    	// A region from the circle constructor has no corners, so an empty array is passed to
    	// getArea.
    	Vector3d[] temp = new Vector3d[corners_.size()];
    	for(int i=0; i<temp.length; i++){
    		temp[i] = corners_.get(i);
    	}
    	
    	double retval = Vector3d.getArea(temp);
    	return retval;
    }
    
    
}
