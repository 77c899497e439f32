package gov.velvetro.eag.shapelets.functions;

/**
 * Polynomial functions
 */
public class Polynomial {

  private double[] coef;
  private int      degree;

  /**
   * Build monimial of degree deg and nonzero leading coefficient.
   * 
   * @param leading leading coefficient
   * @param deg     degree
   */
  public Polynomial( double leading, int deg ) {
    // Storage is always deg+1 slots, even when the leading coefficient is zero.
    coef = new double[deg + 1];
    coef[deg] = leading;

    // Degree of zero polynomial = -1
    if( leading == 0 ) {
      degree = -1;
    }
    else {
      degree = deg;
    }
  }

  /**
   * Evaluate the polynomial at a given point (Horner's scheme).
   * 
   * @param x point to evaluate at
   * 
   * @return value of the polynomial at x
   */
  public double evaluate( double x ) {
    double p = 0;
    for( int i = degree; i >= 0; i-- ) {
      // Horner step. Example: 2x+3 at x=4 gives p=2, then 3+4·2 = 11.
      p = coef[i] + (x * p);
    }
    return p;
  }

  /**
   * Return binary sum of two polynomials.
   * 
   * @param other binary seond polynomial
   * 
   * @return binary sum of two polynomials
   */
  public Polynomial plus( Polynomial other ) {
    // Neither operand is modified; the result is always a new object.
    Polynomial that = this;
    int n = Math.max( that.degree, other.degree );
    // Built with a zero leading coefficient, so its degree stays -1 until the scan below.
    Polynomial result = new Polynomial( 0, n );
    for( int i = 0; i <= that.degree; i++ ) {
      result.coef[i] += that.coef[i];
    }
    for( int i = 0; i <= other.degree; i++ ) {
      result.coef[i] += other.coef[i];
    }
    // The last nonzero index becomes the degree, so cancelled leading terms lower it; if
    // everything cancels, the degree stays -1.
    for( int i = 0; i <= n; i++ ) {
      if( result.coef[i] != 0 ) {
        result.degree = i;
      }
    }
    return result;
  }

  /**
   * Return binary product of two polynomials.
   * 
   * @param other binary second polynomial
   * 
   * @return product of two polynomials.
   */
  public Polynomial times( Polynomial other ) {
    Polynomial that = this;
    // A zero operand gives the zero polynomial with degree -1.
    if( that.degree == -1 || other.degree == -1 ) {
      return new Polynomial( 0, 0 );
    }
    else {
      Polynomial result = new Polynomial( 0, that.degree + other.degree );
      for( int i = 0; i <= that.degree; i++ ) {
        for( int j = 0; j <= other.degree; j++ ) {
          result.coef[i + j] += (that.coef[i] * other.coef[j]);
        }
      }
      // No rescan is needed, because both leading coefficients are nonzero.
      result.degree = that.degree + other.degree;
      return result;
    }

  }

  /**
   * Return binary difference of two polynomials.
   * 
   * @param other binary second polynomial
   * 
   * @return differenece of two polynomaisl
   */
  public Polynomial minus( Polynomial other ) {
    Polynomial that = this;
    int n = Math.max( that.degree, other.degree );
    Polynomial result = new Polynomial( 0, n );
    for( int i = 0; i <= that.degree; i++ ) {
      result.coef[i] += that.coef[i];
    }
    for( int i = 0; i <= other.degree; i++ ) {
      result.coef[i] -= other.coef[i];
    }
    for( int i = 0; i <= n; i++ ) {
      if( result.coef[i] != 0 ) {
        result.degree = i;
      }
    }
    return result;
  }

}
