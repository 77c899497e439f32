/*
 * Computes area-normalised central moments of a pixel set up to third order, then rotates them
 * onto the set's principal axis. vCalcRotatedMoments runs the steps in order. vCalcAreaAndMean
 * sets the area and centroid, and vCalcUnRotatedMoments fills m_dunrotated from them. dTheta reads
 * that table to get the axis angle, and dRotMom1 uses the angle to fill m_drotated. Callers must
 * set m_pixel, m_inum_pixels and m_iweight_on first.
 */
package gov.velvetro.eag.sim.pixel.wavelet;

public class Moment {
    
    /**
     * Number of m_pixel entries that every loop reads; the array must hold at least this many.
     */
    int m_inum_pixels;
    Pixie[] m_pixel = null;
    /**
     * When true, each pixel is weighted by its val; when false, each pixel counts as 1, so the
     * area becomes the pixel count.
     */
    boolean m_iweight_on;
    
    double m_darea;
    double m_drow_mean;
    double m_dcol_mean;
    /**
     * Indexed [column order][row order]; only entries with total order up to 3 are set, and the
     * others stay 0.
     */
    double[][] m_dunrotated = new double[4][4];
    double[][] m_drotated = new double[4][4];
    
    
    /**
     * Sums the weights into m_darea and the weighted row and column positions, then divides to get
     * the centroid. With no pixels, or weights summing to 0, the division gives NaN or infinity,
     * and every later moment inherits it.
     */
    void vCalcAreaAndMean() {
        
        m_darea = 0;
        m_drow_mean = 0;
        m_dcol_mean = 0;
        
        for (int ii = 0; ii < m_inum_pixels; ii++) {
            
            if (m_iweight_on) {
                m_darea += m_pixel[ii].val;
                m_drow_mean += m_pixel[ii].val * m_pixel[ii].row;
                m_dcol_mean += m_pixel[ii].val * m_pixel[ii].col;
                
            } else {
                m_darea += 1.0;
                m_drow_mean += m_pixel[ii].row;
                m_dcol_mean += m_pixel[ii].col;
            }
        }
        
        m_drow_mean /= m_darea;
        m_dcol_mean /= m_darea;
    }
    
    
    /**
     * Central moment of the given column and row order, scaled by the area.
     *
     * @param icol_order
     * @param irow_order
     * @return the scaled moment
     */
    double dCalcUnRotatedMoment(int icol_order, int irow_order) {
        
        double dx, dy;
        double dscale;
        double dmoment = 0.0;
        
        for (int ii = 0; ii < m_inum_pixels; ii++) {
            
            dx = dPow(m_pixel[ii].col - m_dcol_mean, icol_order);
            dy = dPow(m_pixel[ii].row - m_drow_mean, irow_order);
            
            if (m_iweight_on) {
                dmoment += m_pixel[ii].val * dx * dy;
            } else {
                dmoment += dx * dy;
            }
        }
        
        // Dividing by sqrt(area) to the power p+q+2 is dividing by area^((p+q)/2+1), which makes
        // the moment independent of scale; for order (2,0) the divisor is area squared.
        dscale = dPow(Math.sqrt(m_darea), icol_order + irow_order + 2);
        
        dmoment /= dscale;
        
        return dmoment;		
    }
    
    
    void vCalcUnRotatedMoments() {
        
        for (int ii = 0; ii < 4; ii++) {
            for (int ij = 0; ij < 4; ij++) {
                m_dunrotated[ii][ij] = 0.0;
            }
        }
        
        /* scale invariant moments */
        
        m_dunrotated[0][0] = 1.0;
        // The zeroth order moment is area over area, and first order central moments vanish about
        // the centroid, so neither needs a sum.
        m_dunrotated[1][0] = 0.0;
        m_dunrotated[0][1] = 0.0;
        
        m_dunrotated[1][1] = dCalcUnRotatedMoment(1,1);
        m_dunrotated[2][0] = dCalcUnRotatedMoment(2,0);
        m_dunrotated[0][2] = dCalcUnRotatedMoment(0,2);
        m_dunrotated[2][1] = dCalcUnRotatedMoment(2,1);
        m_dunrotated[1][2] = dCalcUnRotatedMoment(1,2);
        m_dunrotated[3][0] = dCalcUnRotatedMoment(3,0);
        m_dunrotated[0][3] = dCalcUnRotatedMoment(0,3);
    }
    
    
     /**
      * Needs vCalcUnRotatedMoments first. Both (t1, 2b) and (2b, -t2) are eigenvectors for the
      * larger eigenvalue (a+c+r)/2; the one built from the larger of |t1| and |t2| is kept so it
      * cannot shrink to zero. Example: a=2, b=0, c=1 gives r=1, t1=2, t2=0, vectmax=(2,0) and an
      * angle of 0.
      */
     double dTheta() {
    	 
    	 double vectmin[] = new double[2];
    	 double vectmax[] = new double[2];
    	 double PI = 3.141592654;
    	 double PI2 = 2.0 * PI;
    	 double r, t1, t2;
    	 
    	 double a = m_dunrotated[2][0];
    	 double b = m_dunrotated[1][1];
    	 double c = m_dunrotated[0][2];
    	 
    	 /*
    	  *  we compute the principal axes by diagonalizing the 2 x 2 matrix
    		 [a b] 
    		 [b c]
    		so that rotations of the image are measured quantitatively
    		*/
    	 
    	 r = Math.sqrt( (a-c) * (a-c) + 4*b*b);
    	 t1 = a - c + r;
    	 t2 = a - c - r;
    	 
    	 if (Math.abs(t1) >= Math.abs(t2) ) {
    		 vectmax[0] = t1;
    		 vectmax[1] = 2 * b;
    		 vectmin[0] = 2 * b;
    		 vectmin[1] = -t1;
    	 } else {
    		 vectmax[0] = 2 * b;
    		 vectmax[1] = -t2;
    		 vectmin[0] = t2;
    		 vectmin[1] = 2 * b;
    	 }
    	 
    	 // The 1e-33 keeps the x argument nonzero when vectmax[0] is exactly 0.
    	 double dtheta = Math.atan2( vectmax[1], (vectmax[0]+1e-33));
    	 
    	 /* flip the direction when the third order moment is negative */
    	 if( m_dunrotated[3][0] < 0.0) dtheta += PI;
    	 
    	 /* put theta back in to the range -PI to PI */
    	 
    	 if( dtheta > PI) dtheta = dtheta - PI2;
    	 
    	 // atan2 gives at most PI, and the optional PI flip can push the angle up to 2PI; the wrap
    	 // above brings it back to at most PI.
    	 return dtheta;
    	 
    	 
     }
     
     /**
      * Integer power by repeated multiplication; a power of 0 or below returns 1.
      */
     double dPow(double base, int power) {
    	
    	double result = 1.0;
    	 
    	while (power-- > 0) result *= base;
    	 
    	return result;
    }
     
     /**
      * Binomial coefficient n over m.
      *
      * @param n
      * @param m
      * @return
      */
      int ibinom( int n, int m) {
    	 
    	int ii, prod, den;
    	 
    	prod = 1;
    	den = 1;
    	 
    	// Multiplies m falling factors of n and divides by m!, so m of 0 gives 1. Here n is at
    	// most 3, so the int products stay small.
    	for (ii = m; ii > 0; ii--) {
    		  prod *= n--;
    		  den *= m--;
    	}
    	 
    	return (prod / den);	  
     }
      
      
      /**
       * Moment of order (p, q) after rotating the moments m by theta.
       *
       * @param p
       * @param q
       * @param m
       * @param theta
       * @return
       */
       double dRotMom1( int p, int q, double[][] m, double theta) {
    	 
    	int r, s, itest;
    	double ct, st, sgn, sum;
    	
    	sgn = -1.0;
    	 
    	sum = 0.0;
    	 
    	ct = Math.cos(theta);
    	st = Math.sin(theta);
    	 
    	// Double sum over r and s. The sign is + when q-s is even, and each term reads the
    	// unrotated moment of column order p+q-r-s and row order r+s, so the total order stays
    	// p+q. For (2,0) this is ct²·m[2][0] + 2·ct·st·m[1][1] + st²·m[0][2].
    	for (r = 0; r <= p; r++) {
    		for( s = 0; s <= q; s++) {
    			// Halving and then doubling with integer division gives back q-s only when q-s is
    			// even.
    			itest = (q - s) / 2;
    			itest = 2 * itest;
    			if ( itest != q - s) {
    				sgn = -1.0;
    			} else {
    				sgn = 1.0;
    			}
    			sum += sgn * ibinom(p, r) * ibinom(q, s) 
    			* dPow( ct, p-r+s) * dPow(st, q-s+r) * m[p+q-r-s][r+s];
    		}
    	}
    	return sum;
       }
       
       
       void vCalcRotatedMoments() {
    	   
    	   double dtheta;
    	   
    	   // Order matters: the means feed the central moments, the moments feed dTheta, and the
    	   // angle feeds the rotation.
    	   vCalcAreaAndMean();
    	   
    	   vCalcUnRotatedMoments();
    	   
    	   dtheta = dTheta();
    	   
    	   for (int ii = 0; ii < 4; ii++) {
    		   for (int ij = 0; ij < 4; ij++) {
    			   m_drotated[ii][ij] = 0.0;
    		   }
    	   }
    	   
    	   m_drotated[0][0] = 1.0;
    	   m_drotated[1][0] = 0.0;
    	   m_drotated[0][1] = 0.0;
    	   
    	   m_drotated[2][0] = dRotMom1(2,0,m_dunrotated,dtheta);
    	   m_drotated[1][1] = dRotMom1(1,1,m_dunrotated,dtheta);
    	   m_drotated[0][2] = dRotMom1(0,2,m_dunrotated,dtheta);
    	   m_drotated[3][0] = dRotMom1(3,0,m_dunrotated,dtheta);
    	   m_drotated[2][1] = dRotMom1(2,1,m_dunrotated,dtheta);
    	   m_drotated[1][2] = dRotMom1(1,2,m_dunrotated,dtheta);
    	   m_drotated[0][3] = dRotMom1(0,3,m_dunrotated,dtheta);
       }
    
  
    
    
// end of class Moment
}
