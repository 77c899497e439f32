package gov.velvetro.eag.shapelets.functions;

/**
*<br>
*Calculates the 3-index C tensor for one value of the face
*<br>
*from the B3Tensor. 
*
*<br>
*/
public class CTensor extends Factorial{
    private double[][][] Bt;
    protected double [][][] ct;
    private static double sqrt2 = Math.sqrt(2);
    private static double sqrtPI = Math.sqrt(Math.PI);
  
/**
* Creates the C tensor for one value of the face.
* @param gamma first scale
* @param alpha second scale
* @param beta third scale
* @param nMax maximum order of the basis functions
*/
public CTensor(double gamma, double alpha, double beta, int nMax) {
  // The scales go in as reciprocals, in the order gamma, alpha, beta.
  B3Tensor b3t = new  B3Tensor(1./gamma,1./alpha,  1./beta, nMax);
	Bt	 = b3t.getBt();
    ct	= new double[nMax+1][nMax+1][nMax+1];
    double f	 = 0.0;
	for(int i = 0; i<=nMax; i++)
		for( int j = 0; j<=nMax; j++)
			for( int k = 0; k<=nMax; k++)
			{
			 ct[i][j][k]=0.;
			// only even index sums are nonzero
			if(Math.IEEEremainder(i+j+k,2)==0) {
			// The sum is even here, so the halving is exact. (1,1,0) gives +1 and (0,1,1) gives
			// -1.
			f	= Math.pow(-1.,i+(i+j+k)/2);
			ct[i][j][k] = sqrt2*sqrtPI*f*Bt[i][j][k];}
			}


	
    }
	public double [][][] getCt() {
		return ct;}
}
