/*
 * Derives shape measurements of an object from its shapelet coefficients. The constructor runs
 * every sum once and stores the total flux, the row and column centroid, a flux-weighted gyration
 * radius and a two-component ellipticity. The getters only return those stored values. The
 * centroid and radius are divided by Flux and the ellipticity by q11+q22, so a zero denominator
 * gives infinite or NaN results.
 */
package gov.velvetro.eag.shapelets.functions;

public class ImageMoments {
	
	private double beta3 ;
	private static double sqrtPI = Math.sqrt(Math.PI) ;

	private double Flux ;                //! total flux 
	private double Yc ;                  //! row center of gravity
	private double Xc ;                  //! col center of gravity
	private double R2f ;                 //! flux weighted (squared) gyration radius
	private double[] ellipticity = new double[2] ;   //! ellipticity
	
	/**
	 * Constructor, computes from shapelet coefficients the first and second order moments 
	 * @param beta setup's beta
	 * @param fnm coefficients 
	 */
	public ImageMoments(double beta, double fnm[][]) {
		double q11 = 0 ;
		double q12 = 0. ;
		double q22 = 0. ;
		double termA = 0 ;
		double termB = 0 ;


		beta3 = beta*beta*beta ;

		// Caps the order at both the coefficient array size and the basis limit, so binom lookups
		// up to index nMax stay inside the tables.
		int nMax = Math.min(fnm.length-1,BasisFunction.nMaxBasis);

		// compute flux
		for( int n1=0; n1<=nMax; n1+=2 ) {
			for( int n2=0; n2<=nMax; n2+=2 ) {
				// Only even-even orders contribute. With only fnm[0][0] nonzero, the term is
				// 2^1*binom[0][0]*fnm[0][0], so Flux ends as 2*binom[0][0]*fnm[0][0]*sqrtPI*beta.
				Flux += Math.pow(2,(2-n1-n2) / 2.0) * Math.sqrt(BasisFunction.binom[n1][n1/2]) * Math.sqrt(BasisFunction.binom[n2][n2/2]) * fnm[n1][n2] ;
			}
		}
		Flux *= sqrtPI*beta ;

		// compute Yc
		for( int n1=1; n1<nMax; n1+=2 ) {
			for( int n2=0; n2<nMax; n2+=2 ) {
				Yc += Math.sqrt(n1+1.0) * Math.pow(2,(2-n1-n2) / 2.0) *Math.sqrt(BasisFunction.binom[n1+1][(n1+1)/2]) * Math.sqrt(BasisFunction.binom[n2][n2/2]) * fnm[n1][n2] ;
			}
		}
		Yc = Yc * sqrtPI*beta*beta / Flux ;

		// compute Xc
		for( int n2=1; n2<nMax; n2+=2 ) {
			for( int n1=0; n1<=nMax; n1+=2 ) {
				Xc += Math.sqrt(n2+1.0) * Math.pow(2,(2-n1-n2) / 2.0) *Math.sqrt(BasisFunction.binom[n2+1][(n2+1)/2]) * Math.sqrt(BasisFunction.binom[n1][n1/2]) * fnm[n1][n2] ;
			}
		}
		Xc = Xc * sqrtPI*beta*beta / Flux ;

		// compute R2f
		for( int n1=0; n1<=nMax; n1+=2 ) {
			for( int n2=0; n2<=nMax; n2+=2 ) {
				R2f += Math.pow(2,(4-n1-n2) / 2.0) * (1.+n1+n2) * Math.sqrt(BasisFunction.binom[n1][n1/2]) * Math.sqrt(BasisFunction.binom[n2][n2/2]) * fnm[n1][n2] ;
			}
		}
		// The square root means the field ends up holding a radius, not its square; a negative
		// normalised sum gives NaN.
		R2f = Math.sqrt(R2f * sqrtPI*beta*beta*beta / Flux) ;

		for( int n1=0; n1<=nMax; n1+=2 ) {
			for( int n2=0; n2<=nMax; n2+=2 ) {

				termA = Math.sqrt(Factorial.factorial[n1]*Factorial.factorial[n2]);
				termB = 1.0 / (Factorial.factorial[n1/2] * Factorial.factorial[n2/2]) ;
				q11 += Math.pow(2,(2-n1-n2) / 2.0) * (1.0+2*n1) * termA * termB * fnm[n1][n2] ;
				q22 += Math.pow(2,(2-n1-n2) / 2.0) * (1.0+2*n2) * termA * termB * fnm[n1][n2] ;

			}
		}


		// The cross term q12 takes only odd-odd pairs, while q11 and q22 above take only even-even
		// pairs.
		for( int n1=1; n1<=nMax; n1+=2 ) {
			for( int n2=1; n2<=nMax; n2+=2 ) {
				q12 += Math.pow(2,(2-n1-n2) / 2.0) * Math.sqrt((n1+1.)*(n2+1.)) * Math.sqrt(Factorial.factorial[n1+1]*Factorial.factorial[n2+1])
						/ (Factorial.factorial[(n1+1)/2]*Factorial.factorial[(n2+1)/2]) * fnm[n1][n2] ;

			}
		}

		q11 *= sqrtPI*beta3;
		q22 *= sqrtPI*beta3;
		q12 *= sqrtPI*beta3;

		ellipticity[0] = (q11-q22) / (q11+q22) ;
		ellipticity[1] = 2.0 * q12 / (q11+q22) ;


	}

	public double getFlux() {
		return Flux;
	}


	public double getYc() {
		return Yc;
	}

	public double getXc() {
		return Xc;
	}

	public double getR2() {
		return R2f;
	}

	public double[] getEll() {
		return ellipticity;
	}




} /* ImageMoments class end */
