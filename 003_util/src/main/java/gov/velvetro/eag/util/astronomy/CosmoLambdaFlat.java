package gov.velvetro.eag.util.astronomy;

/** Flat cosmology with a constant, non-zero cosmological parameter;  assumes r can be ignored.<br>
 *
 */
public class CosmoLambdaFlat extends Cosmo {

	/** WL--fraction of critical mass density attributed to cosmological parameter */
	private double wl;
	
	/** Default cosmology has wl = 0.7 */
	public CosmoLambdaFlat() {
		// Flat, so the matter fraction is 1-wl = 0.3.
		this(0.7);
	}
	
	/** Create cosmology with cosmological parameter lambda = wl */
	public CosmoLambdaFlat(double lambda) {
		this.wl = lambda;
	}

	/** Return angularDistance(z) in units of C*H0^-1
	 *
	 */
	public double angularDistance(double z) {
		// Integrate function
		SimpleFunction func1 = new SimpleFunction() {
		    // Integrand 1/E(x), the same expression as expansion(), with matter fraction 1-wl so
		    // that the two fractions sum to 1.
		    public double f(double x) { return 1/Math.sqrt((1-wl)*Math.pow(1+x,3)+wl); }
		};
		
		double integral = Integrate.qRomb(func1,0,z,1.e-9);

		// Dividing by 1+z turns the comoving distance into the angular diameter distance; e.g. z=1
		// halves it.
		double retval = integral/(1+z);
		return retval;
	}

	public double dVdz(double z) {
		return getdVdzFunc().f(z);
	}
	
	public SimpleFunction getdVdzFunc() {
		SimpleFunction func = new SimpleFunction() {
			public double f(double z) {
				// Full-sky comoving volume per unit redshift, 4*pi*D_C^2/E(z), in units of
				// (c/H0)^3.
				double retval = 4*Math.PI*Math.pow(dC(z),2)/expansion(z);
				return retval;
			}
		};
		return func;
	}
	
	/** Return sqrt(WL + (1-WL)*(1+z)^3 ) */
	private double expansion(double z) {
		return Math.sqrt( (1-wl)*Math.pow(1+z,3)+wl );
	}
	
	/** Return comoving line-of-sight distance for object with redshift z */
	private double dC(double z) {
		return morph(z , 0);
	}
	
	/** Return morphed distance */
	private double morph(double zmax, final double g) {
		SimpleFunction func = new SimpleFunction() {
			public double f(double z) {
				// The weight (1+z)^g changes the integrand; g=0 gives the plain comoving distance.
				return Math.pow(1+z,g)/expansion(z); 
			}
		};
		return Integrate.qRomb(func,0,zmax,1.e-10);
	}

	public Cosmo copy() {
		CosmoLambdaFlat retval = new CosmoLambdaFlat(this.wl);
		retval.hubbleConstant = this.hubbleConstant;
		return retval;
	}
	
	public boolean equals(Cosmo that) {
		// Compares wl exactly as doubles, so values that differ only by rounding are not equal.
		if ( (that instanceof CosmoLambdaFlat) && (this.wl == ((CosmoLambdaFlat)that).wl)) {
			return true;
		} else {
			return false;
		}
	}
}
