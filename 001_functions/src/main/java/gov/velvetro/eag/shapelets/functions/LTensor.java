package gov.velvetro.eag.shapelets.functions;

public class LTensor {
	 
	/**
	 * Returns Cartesian to Polar L Tensor 
	 * @param a x component of vector A
	 * @param b y component of vector A
	 * @param c z component of vector A
	 * @param nMax max order of polynomial
	 * @return L[l][m][n]
	 */
	static public double[][][] getLTensor(double a, double b, double c, int nMax) {
		// Each index runs from 0 to nMax; entries with an odd l+m+n are never written and stay 0.
		double[][][] lt = new double[nMax+1][nMax+1][nMax+1] ;    // L tensor
		boolean[][][] done = new boolean[nMax+1][nMax+1][nMax+1] ; // tells L tensor element was done 
		
		lt[0][0][0] = 1.0 ;
		done[0][0][0] = true ;
	
			// Ascending l, m, n means every entry a recurrence reads, with one index one or two
			// smaller, is already filled.
			for( int i=0; i< nMax+1; i++) {
				for( int l=0; l<=i; l++) {
			for( int m=0; m<=i; m++) {
				for( int n=0; n<=i; n++) {

					if( (l+m+n)%2 != 0 ||  done[l][m][n] ) {continue ;}

					double sum = 0.0 ;

					// The largest index is the one stepped down, so it is at least 1 here.
					// Example: lt[1][1][0] = 2ab and lt[2][0][0] = 2(a²-1).
					if( l>=m && l>=n ) { 
						if( l-2 >= 0 ) { sum += 2*(l-1) * (a*a -1.) * lt[l-2][m][n] ; }
						if( l-1 >= 0 && m-1 >= 0 ) { sum += 2.0 *  m * a*b * lt[l-1][m-1][n]  ; }
						if( l-1 >= 0 && n-1 >= 0 ) { sum += 2.0 *  n * a*c * lt[l-1][m][n-1]  ; }
						lt[l][m][n] = sum ;
					}
					else if ( m>=l && m>=n ) {
						if( m-1 >= 0 && m-2 >= 0 ) { sum += 2.0 * (m-1) * (b*b -1.) * lt[l][m-2][n]  ; }
						if( m-1 >= 0 && l-1 >= 0 ) { sum += 2.0 *  l    * a*b * lt[l-1][m-1][n]   ; }
						if( m-1 >= 0 && n-1 >= 0 ) { sum += 2.0 *  n    * b*c * lt[l][m-1][n-1]   ; }
						lt[l][m][n] = sum ;
					}
					else {
						if( n-1 >= 0 && n-2 >= 0 ) { sum += 2.0 * (n-1) * (c*c -1.) * lt[l][m][n-2]  ; }
						if( n-1 >= 0 && l-1 >= 0 ) { sum += 2.0 *  l    * a*c * lt[l-1][m][n-1]   ; }
						if( n-1 >= 0 && m-1 >= 0 ) { sum += 2.0 *  m    * b*c * lt[l][m-1][n-1]   ; }
						lt[l][m][n] = sum ;	  
						done[l][m][n] = true ;
					}
				}}}}
		return(lt);
		}
	}
