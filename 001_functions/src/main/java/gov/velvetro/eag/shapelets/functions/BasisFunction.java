package gov.velvetro.eag.shapelets.functions;

import cern.jet.stat.Probability;

/**
*<br>
*The basis function gives 2-dimensional Hermite (shapelet) basis functions. The basic function is Phi(n)(x)*Phi(m)(y) .
*<br>
@see Phi
*/

public class BasisFunction extends Phi {
	public static int[][] ind;
	public static double[][] binom;
	protected static int nMaxBasis = nMaxPhi-4;//this to keep space for integration 
	/**
	 * These are shared scratch buffers. integrate, integrateAll and restore overwrite them, so
	 * their contents hold only until the next such call.
	 */
	protected static double[] XI = new double[nMaxBasis+3];
	protected static double[] YI = new double[nMaxBasis+3];
	private static double sqrtPI = Math.sqrt(Math.PI);
	private static double sqrt2 = Math.sqrt(2.0); 
	    static {
		// ind is built before binom. BinCoef fills binom only because it is still null at this
		// point.
		ind = makeSVect(nMaxBasis+3); 
		binom = BinCoef();             
    }
    /**
* Evaluates a Shapelet basis function. 
* @param ny y - index of the basis function
* @param nx x - index of the basis function
* @param y y - coordinate
* @param x x - coordinate
* @param beta Beta defines the characteristic dimension of the Shapelet population, sets the scale of the Hermite polynomials.
* @return Returns the value of the basis function.
*/
     public static double evaluate(int ny, int nx, double y, double x, double beta){
    	double phiNx	=	evaluatePhi(nx,x/beta); 
    	double phiNy	=	evaluatePhi(ny,y/beta);
     	return phiNx	*	phiNy	/beta;
    }
/**
* Integrates a Shapelet basis function. 
* @param ny y - index of the integrated basis function
* @param nx x - index of the integrated basis function
* @param y y - coordinate
* @param x x - coordinate
* @param dy dy integration interval
* @param dx dx integration interval
* @param beta Beta defines the characteristic dimension of the Shapelet population, sets the scale of the Hermite polynomials.
* @return Returns value of the integrated shapelet basis fuction.
*/
    public static double integrate(int ny, int nx, double y, double x, double beta, double dy, double dx)throws Error{ 
    	// Orders up to nMaxBasis+2 pass this check, two more than integrateAll allows. Negative
    	// orders are not checked and fail on the array access.
    	if(ny>YI.length-1) throw new Error("ny="+ny+" is too large for YI.length="+YI.length);
		if(nx>XI.length-1) throw new Error("nx="+nx+" is too large for XI.length="+XI.length);
   		double res   	= 0.;
		double fact1	= Math.sqrt(beta*sqrtPI/2);
		double fact2	= -1*Math.sqrt(2*beta);
		double xp		= x/beta;
		double dxp		= dx/beta;
		double yp		= y/beta;
		double dyp		= dy/beta;
   		// This integrates over [x-dx/2, x+dx/2] in scaled units. Orders 0 and 1 seed the two-step
   		// recurrence below, so both are set even when they are not asked for.
   		XI[0]			= fact1*(Probability.errorFunction((xp+dxp/2)/sqrt2)-Probability.errorFunction((xp-dxp/2)/sqrt2));
		YI[0]			= fact1*(Probability.errorFunction((yp+dyp/2)/sqrt2)-Probability.errorFunction((yp-dyp/2)/sqrt2)); 
		XI[1]			= fact2*(evaluatePhi(0,xp+dxp/2)-evaluatePhi(0,xp-dxp/2));
		YI[1]			= fact2*(evaluatePhi(0,yp+dyp/2)-evaluatePhi(0,yp-dyp/2));
		if(ny>=2) 
			for(int n=2; n<=ny; n++)	
				YI[n]=Math.sqrt((n-1.0)/n)*YI[n-2]-Math.sqrt(2*beta/n)*(evaluatePhi(n-1,yp+dyp/2)-evaluatePhi(n-1,yp-dyp/2));
		if(nx>=2) 
			for(int n=2; n<=nx; n++)
				XI[n]=Math.sqrt((n-1.0)/n)*XI[n-2]-Math.sqrt(2*beta/n)*(evaluatePhi(n-1,xp+dxp/2)-evaluatePhi(n-1,xp-dxp/2));
 	
	res =YI[ny] * XI[nx];
	return res;
}
/**
* Precomputes all integrated shapelet basis fuctions over a unit interval around the given coordinate. 
* @param nMax maximum index of the integrated shapelet functions
* @param x given coordinate
* @param beta Beta defines the characteristic dimension of the Shapelet population, sets the scale of the Hermite polynomials
* @return Returns the integrated shapelet basis fuctions for indexes 0 to nMax.
*/
public static double[] preIntegrate(int nMax, double x, double beta) {
	// This uses its own array instead of XI, with the interval width fixed at 1. The early returns
	// stop before writing past index nMax.
	double[] xi		= new double[nMax+1];
	double fact1	= Math.sqrt(beta*sqrtPI/2);
	double fact2	= -1*Math.sqrt(2*beta);
	double xp		= x/beta;
	double dxp		= 1/beta;
	xi[0]			= fact1*(Probability.errorFunction((xp+dxp/2)/sqrt2)-Probability.errorFunction((xp-dxp/2)/sqrt2)); 
	if(nMax==0) return xi;
	xi[1]			= fact2*(evaluatePhi(0,xp+dxp/2)-evaluatePhi(0,xp-dxp/2));
	if(nMax==1) return xi;
	for(int nx=2; nx<=nMax; nx++)
		xi[nx]=Math.sqrt((nx-1.0)/nx)*xi[nx-2]-Math.sqrt(2*beta/nx)*(evaluatePhi(nx-1,xp+dxp/2)-evaluatePhi(nx-1,xp-dxp/2));
	return xi;
}
/**
* Precomputes all integrated bidimensional shapelet basis fuctions. 
* @param nMax maximum index of the integrated shapelet functions
* @param y y - coordinate
* @param x x - coordinate
* @param beta Beta defines the characteristic dimension of the Shapelet population, sets the scale of the Hermite polynomials.
* @param dx dx integration interval in x
* @param dy dy integration interval in y
* @return Returns bidimensional array of integrated shapelet basis fuctions.
*/
public static double[][]  integrateAll(int nMax, double y, double x, double beta, double dy, double dx) {
	
	if(nMax>nMaxBasis) throw new IllegalArgumentException(" nMax > nMaxBasis");
	double[][] res= new double[nMax+1][nMax+1];
	double fact1	= Math.sqrt(beta*sqrtPI/2);
	double fact2	= -1*Math.sqrt(2*beta);
	double xp		= x/beta;
	double dxp		= dx/beta;
	double yp		= y/beta;
	double dyp		= dy/beta;
	XI[0]			= fact1*(Probability.errorFunction((xp+dxp/2)/sqrt2)-Probability.errorFunction((xp-dxp/2)/sqrt2));
	YI[0]			= fact1*(Probability.errorFunction((yp+dyp/2)/sqrt2)-Probability.errorFunction((yp-dyp/2)/sqrt2)); 
	XI[1]			= fact2*(evaluatePhi(0,xp+dxp/2)-evaluatePhi(0,xp-dxp/2));
	YI[1]			= fact2*(evaluatePhi(0,yp+dyp/2)-evaluatePhi(0,yp-dyp/2));
	if(nMax>=2) {
		for(int n=2; n<=nMax; n++)
			YI[n]=Math.sqrt((n-1.0)/n)*YI[n-2]-Math.sqrt(2*beta/n)*(evaluatePhi(n-1,yp+dyp/2)-evaluatePhi(n-1,yp-dyp/2));
		for(int n=2; n<=nMax; n++)
			XI[n]=	Math.sqrt((n-1.0)/n)*XI[n-2]-Math.sqrt(2*beta/n)*(evaluatePhi(n-1,xp+dxp/2)-evaluatePhi(n-1,xp-dxp/2));
	}
	for(int ny=0;ny<=nMax;ny++)
		for(int nx=0;nx<=nMax;nx++){
			res[ny][nx]=YI[ny]*XI[nx];
	}
	return res;
}


/**
 * This reads the triangle in order of total degree. For a 3x3 table the pairs are
 * (0,0),(1,0),(0,1),(2,0),(1,1),(0,2), and the other entries are ignored.
 */
public static double [] tab2Vector(double tab [][]){
  int size = lengthFromDimension(tab.length);
  double [] vector = new double[size];
  for(int i =0; i< size; i++)
  vector[i] = tab[ind[0][i]][ind[1][i]];
  return vector;
}


public static int lengthFromDimension(int length){
  int size = length*(length+1)/2;
  return size;
}
public static double [][] vector2Tab(double [] vector) {
  double [][] res = null;
  int size = vector.length;
   // Entries outside the triangle stay zero. A length that is not triangular throws.
   int n = dimensionFromLength(vector.length);
  res= new double[n][n];
  for(int i =0; i< size; i++)
  res[ind[0][i]][ind[1][i]]=vector[i];
  return res;
}

/**
 * Swaps the two index roles in place, so the (1,0) and (0,1) coefficients trade places.
 */
public static void flipVector(double [] vector) {
  int size = vector.length;
 double tab [][] = vector2Tab(vector);
 for(int i =0; i< size; i++){
  vector[i] =  tab[ind[1][i]][ind[0][i]];
 }
  return ;
}
/**
* Finds number of states of the system for given degrees of freedom.
* @param length Length of the vector initialized in the system
* @return Returns number of states of the system.
*/
public static int dimensionFromLength(int length){
  // For a triangular length L, 2L = d(d+1) lies between d² and (d+1)², so the floor is d. Length 6
  // gives sqrt(12) ≈ 3.46, so 3. Length 5 also gives 3, whose triangle is 6, so it throws.
  int dimension= (int) Math.sqrt(2*length);
  if(length!=lengthFromDimension(dimension)) 
  throw new IllegalArgumentException("illegal length="+length+
   "  for dimension="+dimension+"  length is "+lengthFromDimension(dimension));
  return dimension;
}


//Creates index vectors 
private static int[][] makeSVect(int nMax) {
		int nCoef = (nMax+1)*(nMax+2)/2;
		int n;
		int i =0;
		// This also assigns the static ind directly, before the initializer stores the same array.
		ind =new int[2][nCoef];
		for(n = 0; n < nMax+1; n++) 
			for(int n1i = 0; n1i < n+1; n1i++){
				ind[0][i] = n - n1i;
				ind[1][i] = n1i;
				i=i+1;
		}
	return ind;
}

/**
 * Only entries with j <= i are filled, and factorial must reach index nMaxBasis.
 */
private static double[][] BinCoef(){ 
	if ( binom == null)
	{
	 binom = new double[nMaxBasis+1][nMaxBasis+1];  
		for(int i=0;i<nMaxBasis+1;i++)
			for(int j=0;j<=i;j++) binom[i][j]=Factorial.factorial[i]/(Factorial.factorial[i-j]*Factorial.factorial[j]);
	}
	return binom;
}

public double restore(double Vnm[][], double y, double x, double beta, double dy, double dx){
  double res   	= 0.;
  double fact1	= Math.sqrt(beta*sqrtPI/2);
  double fact2	= -1*Math.sqrt(2*beta);
 double xp		= x/beta;
  double dxp		= dx/beta;
  double yp		= y/beta;
  double dyp		= dy/beta;
  // Sums orders 0 to nVal-1, while XI and YI are always filled up to nMaxBasis. Each used row of
  // Vnm needs at least nVal columns.
  int nVal=Math.min(nMaxBasis+1,Vnm.length);
   XI[0]			= fact1*(Probability.errorFunction((xp+dxp/2)/sqrt2)-Probability.errorFunction((xp-dxp/2)/sqrt2));
  YI[0]			= fact1*(Probability.errorFunction((yp+dyp/2)/sqrt2)-Probability.errorFunction((yp-dyp/2)/sqrt2)); 
  XI[1]			= fact2*(evaluatePhi(0,xp+dxp/2)-evaluatePhi(0,xp-dxp/2));
  YI[1]			= fact2*(evaluatePhi(0,yp+dyp/2)-evaluatePhi(0,yp-dyp/2));
  if( nMaxBasis>=2) {
     for(int n=2; n<nMaxBasis+1; n++)
      YI[n]=Math.sqrt((n-1.0)/n)*YI[n-2]-Math.sqrt(2*beta/n)*(evaluatePhi(n-1,yp+dyp/2)-evaluatePhi(n-1,yp-dyp/2));
    for(int n=2; n<nMaxBasis+1; n++)
      XI[n]=	Math.sqrt((n-1.0)/n)*XI[n-2]-Math.sqrt(2*beta/n)*(evaluatePhi(n-1,xp+dxp/2)-evaluatePhi(n-1,xp-dxp/2));
  }	
  for(int ny = 0; ny < nVal; ny++ )
    for(int nx = 0; nx < nVal; nx++){
      res+=Vnm[ny][nx]*YI[ny]*XI[nx];
    }
  return res;
}
/**
* Returns the maximum order of the basis functions.
* @return Returns the maximum order of the basis functions
*/
public static int getNMax() {
  return nMaxBasis;
}
/**
* Makes parameters of an image: flux, x centroid, y centroid and radius.
* @param beta scale of the Hermite polynomials
* @param fnm coefficients of the bidimensional shapelet expansion
* @return Returns parameters of an image as array: flux, x centroid, y centroid and radius.
*/
public static double[] ImageAnalyser(double beta, double[][] fnm) {
  // The first index of fnm is the y order, as in res[ny][nx]. Odd first indexes feed Yc and odd
  // second indexes feed Xc.
  int nMax	=   Math.min(nMaxBasis,fnm.length-1);
  double[] moments  = new double[4];
  double flux	= 0.0;    
  double Xc	= 0.0;
  double Yc	= 0.0;
  double R2f	= 0.0;
 for(int n1 = 0;n1<=nMax; n1+=2)
    for(int n2 = 0; n2<=nMax; n2+=2)
      flux	+=Math.pow(2.0,(2.0-n1-n2)/2.0)*Math.sqrt(binom[n1][n1/2])*Math.sqrt(binom[n2][n2/2])*fnm[n1][n2];
  // Only even orders contribute. With beta = 1 and only fnm[0][0] = 1, flux = 2·sqrtPI ≈ 3.545.
  flux 			*= sqrtPI*beta;
 // The loop stops below nMax because binom is read at n1+1, which must stay within nMaxBasis.
 for(int n1 = 1;n1<nMax; n1+=2)
    for(int n2 = 0; n2<nMax; n2+=2)
      Yc	+=Math.sqrt(n1+1.0)*Math.pow(2.0,(2.0-n1-n2)/2.0)*Math.sqrt(binom[n1+1][(n1+1)/2])*Math.sqrt(binom[n2][n2/2])*fnm[n1][n2];
  // A zero flux makes the centroids and radius NaN or infinite, and only Xc throws on NaN.
  Yc 			*= sqrtPI*beta*beta/flux;
  for(int n2 = 1; n2<nMax; n2+=2){
	double a	= Math.sqrt(n2+1.);
	double c	= Math.sqrt(binom[n2+1][(n2+1)/2]); 
	for(int n1 = 0;n1<=nMax; n1+=2){
		double b	= Math.pow(2.0,(2.0-n1-n2)/2.);
		double d	= Math.sqrt(binom[n1][n1/2])*fnm[n1][n2];
		Xc	+=a*b*c*d;
		if(Double.isNaN(Xc))
		throw new Error("n2="+n2+" n1="+n1+" nMax="+nMax+" a="+a+" b="+b+" c="+c+" d="+d);
		}
     }
  Xc 			*= sqrtPI*beta*beta/flux;
  for(int n1 = 0; n1<=nMax; n1+=2)
    for(int n2 = 0;n2<=nMax; n2+=2)
      R2f	+=Math.pow(2.0,(4.0-n1-n2)/2.0)*(1.0+n1+n2)*Math.sqrt(binom[n1][n1/2])*Math.sqrt(binom[n2][n2/2])*fnm[n1][n2];
  R2f			= Math.sqrt(R2f*sqrtPI*beta*beta*beta/flux);
  moments[0]	= flux;
  moments[1]	= Xc;
  moments[2]	= Yc;
  moments[3]	= R2f;
return moments;
}

}
