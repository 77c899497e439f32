package gov.velvetro.eag.shapelets.functions;

/**
*<br>
* Builds the 2-dimensional product tensor from the CTensor,
*<br>
* for one value of the face.
*<br>
*/
public class CCTensor extends CTensor {
	
	private int[][] ind;
	private int aSize 	 = 0; 
	protected double [][][] CC;

/**
* Creates the product tensor over the 2-dimensional index pairs. The inherited constructor
* of CTensor makes the one-dimensional tensor.
* @param gamma first scale
* @param alpha second scale
* @param beta third scale
* @param nMax maximum order of the basis functions
*/
public CCTensor(double gamma, double alpha, double beta, int nMax) {
  super(gamma, alpha, beta, nMax); 
  ind = BasisFunction.ind;
  // This is the triangular count of index pairs, so nMax = 2 gives 6. ind must have at least that
  // many entries.
  aSize =  (nMax+1)*(nMax+2)/2;
  CC   =  new double [aSize+1][aSize+1][aSize+1];  
  for(int n = 0; n < aSize; n++)
    for( int m = 0; m < aSize; m++)
      for( int l = 0; l < aSize; l++)
      {
       CC[n][m][l]=0.;
       // ind splits each pair index into two orders, and the two one-dimensional factors are
       // multiplied.
       CC[n][m][l] = ct[ind[0][n]][ind[0][m]][ind[0][l]]*ct[ind[1][n]][ind[1][m]][ind[1][l]];
      }
   
}
}
