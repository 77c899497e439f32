package gov.velvetro.eag.util.astronomy;

/** Return a value x such that function.f(x)=y, where
 * function must be an increasing function over the
 * interval in which it is called.<br>
 * Returns -1 if y lies outside the range of the function on the interval.
 *
 */
public class ReverseFinder {

	private SimpleFunction function;
	private double tolerance;
	/**
	 * Default search interval is [0,100]; call setMin/setMax before getX to change it.
	 */
	private double min = 0;
	private double max = 100;
	
	/**
	 * Create ReverseFinder 
	 * @param function Function of one variable that is valid for all values of x--must be increasing
	 */
	public ReverseFinder(SimpleFunction function) {
		this(function, .001);
	}
	
	public ReverseFinder (SimpleFunction function, double tolerance) {
		this.function = function;
		this.tolerance = tolerance;
	}
	
	public void setMin(double min) {
		this.min = min;
	}
	
	public void setMax(double max) {
		this.max = max;
	}
	
	/** Get x value */
	public double getX(double y) {
		
		double x1 = min;
		double x2 = max;
		
		// This only primes the loop; the do-while body always runs at least once.
		double difference = 100*tolerance;
		double finalX;
		
		do {
			double lowerEstimate = function.f(x1);
			double upperEstimate = function.f(x2);
			
			// Checked on every pass against the current bracket; returns -1 when y falls outside
			// [f(x1), f(x2)].
			if (!(y > upperEstimate || y < lowerEstimate)) {
				// Bisects, keeping the half whose end values bracket y.
				double middleX = (x2-x1)/2 + x1;
				double middleY = function.f(middleX);
				if (y > middleY) {
					x1 = middleX;
					// Picks the bracket end whose f is closer to y. The tolerance is therefore
					// measured in f, not in x.
					if (y - middleY > upperEstimate - y) {
						difference = upperEstimate - y;
						finalX = x2;
					} else {
						difference = y - middleY;
						finalX = middleX;
					}
				} else {
					x2 = middleX;
					if (y - lowerEstimate > middleY - y) {
						difference = middleY - y;
						finalX = middleX;
					} else {
						difference = y - lowerEstimate;
						finalX = x1;
					}
				}
			} else {
				return -1;
			}
		} while (difference > tolerance);
		
		
		return finalX;
	}
}
