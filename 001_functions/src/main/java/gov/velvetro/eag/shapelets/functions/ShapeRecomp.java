/*
 * Rebuilds an image from shapelet coefficients ev. Each pixel or point is offset from the image
 * centre and passed to the inherited integrateAll for the basis integrals Fnm. Those integrals are
 * then summed against ev over all orders whose n1+n2 is at most nMax.
 */
package gov.velvetro.eag.shapelets.functions;

public class ShapeRecomp extends BasisFunction {
	private int rpix, cpix;
	private double rc, cc, scale, fluxFactor, ev[][];
	private int nMax;

	public ShapeRecomp(int rpix, int cpix, double fluxFactor, double scale, double[][] ev, int nMax) {
		this.rpix = rpix;
		this.cpix = cpix;
		this.fluxFactor = fluxFactor;
		this.ev = ev;
		this.scale = scale;
		this.nMax = nMax;

		// The centre sits at half the size: for rpix=10, rc is 5.0, and row 0, sampled at its
		// middle i+0.5, gets dr=-4.5.
		rc = rpix / 2d;
		cc = cpix / 2d;

	}

	public ShapeRecomp(int rpix, int cpix, double fluxFactor, double scale, double[] ev, int nMax) throws Exception {
		this(rpix, cpix, fluxFactor, scale, vector2Tab(ev), nMax);
	}

	public int getRow() {
		return rpix;
	}

	public int getCol() {
		return cpix;
	}

	public double getFluxFactor() {
		return fluxFactor;
	}

	public double getFlux(double r, double c) {

		double flux = 0, dr, dc;
		dr = r - rc;
		dc = c - cc;
		double Fnm[][] = integrateAll(nMax, dr, dc, scale, 1.0, 1.0);
		for (int n1 = 0; n1 <= nMax; n1++)
			for (int n2 = nMax - n1; n2 >= 0; n2--)
				flux += ev[n1][n2] * Fnm[n1][n2];
		// Only getFlux applies fluxFactor; getImage returns the unscaled sums.
		return fluxFactor * flux;
	}

	public double[][] getImage() {
		double dr = 0;
		double dc = 0;
		double sum = 0;
		double[][] image;
		
			image = new double[rpix][cpix];
			for (int i = 0; i < rpix; i++) {
				for (int j = 0; j < cpix; j++) {
					image[i][j] = 0.0;
					dr = i + 0.5 - rc;
					dc = j + 0.5 - cc;
					sum = 0.0;
					double[][] Fnm = integrateAll(nMax, dr, dc, scale, 1.0, 1.0);
					for (int k = 0; k <= nMax; k++) {
						for (int l = nMax - k; l >= 0; l--) {
							sum += ev[k][l] * Fnm[k][l];
						}
					}
					image[i][j] = sum;
				}
			}

		return image;
	}

}
