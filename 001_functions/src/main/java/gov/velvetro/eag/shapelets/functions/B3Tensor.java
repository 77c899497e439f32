/*
 * Builds a three-index tensor for three scales: the constructor fills Lt by a recurrence from
 * Lt[0][0][0]=1, fills a normalization P from factorials and scales, then stores their
 * element-wise product as Bt. All work happens in the constructor. The getters return the stored
 * arrays themselves, so changes made by callers affect this object.
 */
package gov.velvetro.eag.shapelets.functions;

/**
*<br>
*Creates B3Tensor for one value of the face.
*<br>
*/

public class B3Tensor extends Factorial {
	private static double sqrt2 = Math.sqrt(2);
	private double[][][] Bt;
	private double[][][] P;
	private double[][][] Lt;
	private static double sqrtPI = Math.sqrt(Math.PI);

	public B3Tensor(double alpha, double beta, double gamma, int nMax) {
		double a;
		double b;
		double c;
		double mu;
		double C1;
		double C2;
		double C3;
		// mu combines the three scales, and a, b and c are each scale's share of it. With
		// alpha=beta=gamma=1, mu=1/sqrt(3) and a=sqrt(2/3), so a*a-1=-1/3.
		mu =  1.0 / Math.sqrt(1.0/(alpha * alpha) + 1.0/(beta * beta) + 1.0/(gamma * gamma));
		a = sqrt2 * mu / alpha;
		b = sqrt2 * mu / beta;
		c = sqrt2 * mu / gamma;
		C1 = 0.;
		C2 = 0.;
		C3 = 0.;
		Lt = new double[nMax + 1][nMax + 1][nMax + 1];
		Bt = new double[nMax + 1][nMax + 1][nMax + 1];
		P = new double[nMax + 1][nMax + 1][nMax + 1];
		Lt[0][0][0] = 1;
		// recurrence on the largest of the three indexes
		for (int i = 0; i < nMax + 1; i++) {
			for (int l = 0; l <= i; l++) {
				for (int m = 0; m <= i; m++) {
					for (int n = 0; n <= i; n++) {
						// Each entry steps down the largest index. On ties the later branch resets
						// C1..C3 and wins, so n beats m and m beats l. A term whose index would go
						// negative stays zero. Only entries already filled are read, because l, m
						// and n each ascend.
						if (l >= m && l >= n) {
							C1 = 0.;
							C2 = 0.;
							C3 = 0.;
							if ((l - 1 >= 0) && (l - 2 >= 0)) {
								// With equal unit scales, Lt[2][0][0]=2*1*(-1/3)*1=-2/3.
								C1 = 2 * (l - 1) * (a*a - 1) * Lt[l - 2][m][n];
								
							}
							if((l - 1 >= 0) && (m - 1 >= 0))	{
								C2 = 2 * m * a * b * Lt[l - 1][m - 1][n];
								
							}
							if( (l - 1 >= 0) && (n - 1 >= 0)) {
								C3 = 2 * n * a * c * Lt[l - 1][m][n - 1];
								
							} 
						}
						if (m >= l && m >= n) {
							C1 = 0.;
							C2 = 0.;
							C3 = 0.;
							if ((m - 1 >= 0) && (m - 2 >= 0)) {
								C1 = 2 * (m - 1) * (b*b - 1) * Lt[l][m - 2][n];
								
							}
							if ((m - 1 >= 0) && (l - 1 >= 0)) {
								C2 =  2 * l * a * b * Lt[l - 1][m - 1][n];
								
							} 
							if ((m - 1 >= 0) && (n - 1 >= 0)) {
								C3 = 2 * n * b * c * Lt[l][m - 1][n - 1];
								
							} 
						}
						if (n >= l && n >= m) {
							C1 = 0.;
							C2 = 0.;
							C3 = 0.;
							if ((n - 1 >= 0) && (n - 2 >= 0)) {
								C1 = 2 * (n - 1) * (c*c - 1) * Lt[l][m][n - 2];
								
							}
							if ((n - 1 >= 0) && (l - 1 >= 0)) {
								C2 =  2 * l * a * c * Lt[l - 1][m][n - 1];
			
							} 
							if ((n - 1 >= 0) && (m - 1 >= 0)) {
								C3 = 2 * m * b * c * Lt[l][m - 1][n - 1];
					
							}
						}
						Lt[l][m][n] = C1 + C2 + C3;
						// The origin is reset to 1 because every term needs some index of at least
						// 1, so all three terms are zero there.
						if (l == 0 && m == 0 && n == 0) {
							
							Lt[l][m][n] = 1.0;
						}
						
						
					}
				}
			}
		}
		
		for (int i = 0; i < nMax + 1; i++) {
			for (int j = 0; j < nMax + 1; j++) {
				for (int k = 0; k < nMax + 1; k++) {
					// For i=j=k=0 this gives mu/sqrt(0.5*sqrtPI*alpha*beta*gamma). The inherited
					// factorial array must reach index nMax.
					P[i][j][k] = mu / Math.sqrt(Math.pow(2, i + j + k - 1) * sqrtPI * factorial[i] * factorial[j] * factorial[k]*alpha * beta * gamma);
				}
			}
		}	
		for (int l = 0; l < nMax + 1; l++) {
			for (int m = 0; m < nMax + 1; m++) {
				for (int n = 0; n < nMax + 1; n++) {
					Bt[l][m][n] = Lt[l][m][n] * P[l][m][n];

				}
			}
		}	
	}
	/**
	* Returns the B3Tensor
	* @return B3Tensor
	*/
	public double[][][] getBt() {
		return Bt;
	}
	/**
	* Returns the L3 tensor; the B3Tensor is this tensor times the normalization P.
	* @return L3Tensor
	*/
	
	public double[][][] getLt() {
		return Lt;
	}
}
