package gov.velvetro.eag.wcs;

/**
 * A mutable point in a plane, such as a pixel position: x is the column, y the row.
 */
public class Coordinate {
	private double x;
	private double y;

	public Coordinate(double x, double y){
		this.x = x;
		this.y = y;
	}

	public double getX(){
		return x;
	}

	public double getY(){
		return y;
	}

	public void setX(double x){
		this.x = x;
	}

	public void setY(double y){
		this.y = y;
	}

	/**
	 * @return the Euclidean distance between this point and that one
	 */
	public double linearSeparation(Coordinate that){
		return Math.hypot(this.x - that.x, this.y - that.y);
	}

	public String toString(){
		return "(" + x + ", " + y + ")";
	}
}
