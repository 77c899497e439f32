package gov.velvetro.eag.util.astronomy;

/**
 * Resamples an image onto another grid by area overlap (drizzling). Source pixel [row][col]
 * covers col..col+1 in x and row..row+1 in y; its flux is dropped evenly on a square of side
 * drizzle (a fraction of the pixel) about the pixel centre. A destination pixel is the
 * quadrilateral of four corners given in source coordinates, and it gains each source pixel's
 * flux times the part of the drop that it covers, so the flux is kept wherever the destination
 * covers the drops.
 */
public class PolySamp2 {
	private final double[][] src;
	private final double drizzle;
	private final boolean verbose;

	/**
	 * @param src source pixels [row][col]
	 * @param drizzle side of the drop as a fraction of the source pixel, in (0,1]
	 * @param verbose print the flux added by each polySampIncrement
	 */
	public PolySamp2(double[][] src, double drizzle, boolean verbose) {
		this.src = src;
		this.drizzle = drizzle;
		this.verbose = verbose;
	}

	/**
	 * Adds to dest[row][col] the flux inside the quadrilateral with corners (x,y)[row][col],
	 * [row][col+1], [row+1][col+1], [row+1][col]; x and y have one more row and column than dest.
	 */
	public void polySampIncrement(double[][] x, double[][] y, double[][] dest) {
		double total = 0;
		double dropArea = drizzle * drizzle;
		double margin = (1 - drizzle) / 2;
		for (int row = 0; row + 1 < x.length && row < dest.length; row++) {
			for (int col = 0; col + 1 < x[row].length && col < dest[row].length; col++) {
				double[] px = {x[row][col], x[row][col + 1], x[row + 1][col + 1], x[row + 1][col]};
				double[] py = {y[row][col], y[row][col + 1], y[row + 1][col + 1], y[row + 1][col]};
				int col0 = Math.max(0, (int) Math.floor(Math.min(Math.min(px[0], px[1]), Math.min(px[2], px[3]))));
				int col1 = Math.min(src[0].length - 1, (int) Math.floor(Math.max(Math.max(px[0], px[1]), Math.max(px[2], px[3]))));
				int row0 = Math.max(0, (int) Math.floor(Math.min(Math.min(py[0], py[1]), Math.min(py[2], py[3]))));
				int row1 = Math.min(src.length - 1, (int) Math.floor(Math.max(Math.max(py[0], py[1]), Math.max(py[2], py[3]))));
				double sum = 0;
				for (int i = row0; i <= row1; i++) {
					for (int j = col0; j <= col1; j++) {
						double area = overlap(px, py, j + margin, j + 1 - margin, i + margin, i + 1 - margin);
						sum += src[i][j] * area / dropArea;
					}
				}
				dest[row][col] += sum;
				total += sum;
			}
		}
		if (verbose) {
			System.out.println("PolySamp2: flux added=" + total);
		}
	}

	/**
	 * Area of the polygon (px,py) inside the box, by clipping it at each side of the box.
	 */
	static double overlap(double[] px, double[] py, double xMin, double xMax, double yMin, double yMax) {
		double[][] poly = {px, py};
		poly = clip(poly, 0, xMin, true);
		poly = clip(poly, 0, xMax, false);
		poly = clip(poly, 1, yMin, true);
		poly = clip(poly, 1, yMax, false);
		double[] cx = poly[0];
		double[] cy = poly[1];
		double twiceArea = 0;
		for (int k = 0; k < cx.length; k++) {
			int next = (k + 1) % cx.length;
			twiceArea += cx[k] * cy[next] - cx[next] * cy[k];
		}
		return Math.abs(twiceArea) / 2;
	}

	/**
	 * Keeps the part of the polygon where coordinate axis is above (or below) the limit.
	 */
	private static double[][] clip(double[][] poly, int axis, double limit, boolean keepAbove) {
		int n = poly[0].length;
		double[] outX = new double[2 * n];
		double[] outY = new double[2 * n];
		int m = 0;
		for (int k = 0; k < n; k++) {
			int next = (k + 1) % n;
			double a = poly[axis][k] - limit;
			double b = poly[axis][next] - limit;
			boolean aIn = keepAbove ? a >= 0 : a <= 0;
			boolean bIn = keepAbove ? b >= 0 : b <= 0;
			if (aIn) {
				outX[m] = poly[0][k];
				outY[m++] = poly[1][k];
			}
			if (aIn != bIn) {
				double t = a / (a - b);
				outX[m] = poly[0][k] + t * (poly[0][next] - poly[0][k]);
				outY[m++] = poly[1][k] + t * (poly[1][next] - poly[1][k]);
			}
		}
		return new double[][] {java.util.Arrays.copyOf(outX, m), java.util.Arrays.copyOf(outY, m)};
	}
}
