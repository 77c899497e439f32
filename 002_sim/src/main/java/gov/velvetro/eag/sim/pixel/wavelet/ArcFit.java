/*
 * Fits a circular arc to a weighted set of pixels and derives its center, radius, angular extent,
 * length and widths. The constructor runs vCurveFit once. It takes the value-weighted centroid,
 * fits a straight line to set a rotated local frame, fits a polynomial in that frame, and
 * intersects two normals of the polynomial to get a first arc center and radius. The inherited
 * simplex optimizer then refines that center through fChiSquare, which writes each trial center
 * into m_darc_center and scores it with dRadiusFit. A final pass bins pixels by angle about the
 * center to find the arc's extent and measures the radial spread.
 */
package gov.velvetro.eag.sim.pixel.wavelet;

public class ArcFit extends SimplexOptimize{

	/**
	 * Value-weighted mean of pixel column (index 0) and row (index 1); it is the origin of the
	 * local frame.
	 */
	double [] m_dcenter_of_g = new double[2];
	/**
	 * Arc center in global column/row coordinates, set from the normal intersection and then
	 * overwritten by every fChiSquare call during optimization.
	 */
	double [] m_darc_center = new double[2];
	/**
	 * Cosine and sine of m_drot_angle; both coordinate transforms read them, so they must be set
	 * before either is called.
	 */
	private double [] m_dcos_sin_theta = new double[2];
	private PixieCollection pc = null;
	double m_drot_angle=0;
	double m_dlength=0;
	/**
	 * Spread between the largest and smallest radial residual, where a residual is the distance to
	 * the center minus the radius.
	 */
	double m_dmin_max_width=0;
	/**
	 * Twice the value-weighted RMS radial residual.
	 */
	double m_drms_width=0;
	double m_drad_curv=0;
	/**
	 * Angular extent of the arc in radians, measured as atan2(row, col) about m_darc_center;
	 * m_dtheta_stop may exceed 2π when the arc crosses angle zero.
	 */
	double m_dtheta_start;
	double m_dtheta_stop;

	/**
	 * All fitting happens inside this call, so the result fields are filled when construction
	 * returns.
	 */
	ArcFit(PixieCollection pixieCollection, int fitOrder){
		pc = pixieCollection;
		vCurveFit(fitOrder);
	}

        /**
         * Index 0 of the result is the distance along the fitted direction and index 1 the offset
         * across it; e.g. with a 90° rotation, a point one column right of the centroid maps to
         * (0, -1).
         */
        void vLocalCoords(double [] dlocal_coord, double [] dglobal_coord){
//        ; Convert global coordinates to local coordinates,
//        ; rotated by the fit angle about the center of gravity.
//        ; Global coordinates
//        ;        dglobal_coord(0)= x-coord
//        ;        dglobal_coord(1)= y-coord
        dlocal_coord[0] =  m_dcos_sin_theta[0] * (dglobal_coord[0] - m_dcenter_of_g[0])
                          +m_dcos_sin_theta[1] * (dglobal_coord[1] - m_dcenter_of_g[1]);
        dlocal_coord[1] = -m_dcos_sin_theta[1] * (dglobal_coord[0] - m_dcenter_of_g[0])
                          +m_dcos_sin_theta[0] * (dglobal_coord[1] - m_dcenter_of_g[1]);
        return;
    }

    /**
     * Applies the transposed rotation and then adds m_dcenter_of_g back, so a point sent through
     * vLocalCoords and then this method comes back unchanged.
     */
    void vGlobalCoords(double [] dlocal_coord, double [] dglobal_coord){
//;       Invert transformation of vLocalCoords.
//        ; Global coordinates
//        ;        dglobal_coord(0)= x-coord
//        ;        dglobal_coord(1)= y-coord
        dglobal_coord[0] = (m_dcos_sin_theta[0] *  dlocal_coord[0])
                           -m_dcos_sin_theta[1] *  dlocal_coord[1]
                           +m_dcenter_of_g[0];
        dglobal_coord[1] =(m_dcos_sin_theta[1] *  dlocal_coord[0])
                        +  m_dcos_sin_theta[0] *  dlocal_coord[1]
                        +  m_dcenter_of_g[1];
        return;
    }

    void vCurveFit(int fitOrder){

	double dsum;
	double dyp;
	double [][] da=null;
	double [][] db=null;
	double [] dxp=null ;
	double dwp;
	double []du = new double[3];
	double []dv = new double[3];
	double []dulimits = new double[2] ;
	double []dvlimits = new double[2] ;
	double [] dlocal_coord = new double[2] ;
	double [] dglobal_coord = new double[2] ;
	double []dm = new double[2] ;
	double []dr = new double[2] ;
	int itheta_slice,inum_theta_slices;
	int [] itheta_count= new int[401] ;
	double PI2 = 6.283185308 ;
	int iorder_linear=1;
	double [] fitCoef= new double[ fitOrder+1] ;
	int ik;

//;     center of gravity
        dsum = 0.0;
        m_dcenter_of_g[0] = 0.0d;
        m_dcenter_of_g[1] = 0.0d;

//;   Get Center of gravity
	int ip;
	// Pixel values act as weights, and dsum is reused later to normalize m_drms_width.
	for (ip=0;ip< pc.inumPixies;ip++){
            dwp = pc.pixieArray[ip].val ;
            dsum += dwp;
            m_dcenter_of_g[0] += pc.pixieArray[ip].col * dwp;
            m_dcenter_of_g[1] += pc.pixieArray[ip].row * dwp;
		} 

        m_dcenter_of_g [0] = m_dcenter_of_g [0] / dsum;
        m_dcenter_of_g [1] = m_dcenter_of_g [1] / dsum;

//;   too few pixels for the fit
    if(pc.inumPixies < 2*(fitOrder+1)) {
        m_dcos_sin_theta [0] = 1.0d;
        m_dcos_sin_theta [1] = 0.0d;
		m_drot_angle = 0.0;
		m_dlength = 0.0;
		m_dmin_max_width = 0.0;
		m_drms_width = 0.0;
		m_drad_curv = 0.0;
        return;
       }

    // The normal-equation matrices are indexed from 1, so row and column 0 stay unused; dxp holds
    // the powers 0..2*fitOrder needed for the sums of x^(i+j).
    da = new double[fitOrder+1+1][ fitOrder+1+1] ;
    db = new double[fitOrder+1+1 ][3];
    dxp = new double[ 2*fitOrder+1]  ;

//;   For a linear fit.

	int ii, ij;
	for (ii= 0; ii<=fitOrder;ii++){
        db[ii+1][1] = 0.0d;
		for (ij= 0;ij<= fitOrder;ij++){
            da[ii+1][ij+1] = 0.0d;
		} 
	} 

        // Weighted least squares of row offset against column offset, both taken about the
        // centroid: da[i][j] accumulates w·x^(i+j) and db[i] accumulates w·x^i·y, for i and j in
        // 0..1.
        for (ip=0;ip< pc.inumPixies;ip++){

            dxp [0] = 1.0d;
	        for (ik = 1;ik <= 2*iorder_linear;ik++){
                dxp [ik] = dxp [ik-1] * (pc.pixieArray[ip].col - m_dcenter_of_g[0]);
			} 

            dyp = pc.pixieArray[ip].row -m_dcenter_of_g[1] ;
            dwp = pc.pixieArray[ip].val;

		for (ii= 0; ii<=iorder_linear;ii++){
                    db[ii+1][1] += dwp * dxp [ii] * dyp;
		    for (ij=0;ij<=iorder_linear;ij++){
                        da[ii+1][ij+1] += dwp * dxp[ii+ij];

			}  
	        }
	}

        // Solves the 2x2 system; the code then reads intercept and slope back from column 1 of db.
        boolean istatus = NR.gaussj(da,iorder_linear+1,db,1);

	for (ii=0 ;ii <= iorder_linear;ii++){
            fitCoef[ii] = db[ii+1][1];
	}


// Use linear fit
	if (istatus) m_drot_angle = Math.atan(fitCoef[1]);
	else m_drot_angle = 0.5 * Math.PI;
	// Taking atan of the slope puts the angle in (-π/2, π/2); when gaussj returns false the frame
	// is set to vertical, π/2.
	m_dcos_sin_theta[0]= Math.cos(m_drot_angle);
	m_dcos_sin_theta[1]= Math.sin(m_drot_angle);

//;   reset matrices for the polynomial fit

        for (ii= 0 ;ii<= fitOrder;ii++){
            db[ii+1][1] = 0.0d;
		for (ij= 0;ij<= fitOrder;ij++){
               da [ii+1][ij+1] = 0.0d;
		} 
       }

//;     now find along track coordinates
        for (ip= 0 ;ip< pc.inumPixies;ip++){
            dglobal_coord[0] = (double) pc.pixieArray[ip].col;
            dglobal_coord[1] = (double) pc.pixieArray[ip].row;
	    vLocalCoords(dlocal_coord,dglobal_coord);
            dxp[0] = 1.0d;
	    for (ik=1;ik<=2*fitOrder;ik++){
                dxp[ik] = dxp[ik-1] * dlocal_coord[0];
		} 

            dyp = dlocal_coord[1];
            dwp = pc.pixieArray[ip].val;

	    for (ii=0 ;ii<= fitOrder ;ii++){
                db[ii+1][1] += dwp * dxp[ii] * dyp;
		for (ij= 0;ij<=fitOrder;ij++){
                    da [ii+1][ij+1] += dwp * dxp[ii + ij];
		} 

	}
    }

    istatus = NR.gaussj( da, fitOrder+1, db,1);

    fitCoef[0] = 0.0d;
    fitCoef[1] = 0.0d;
    for (ii= 0 ;ii <= fitOrder;ii++){
        fitCoef [ii] = db [ii+1][1];
	}

        // Index 0 starts at -1e33 and tracks the maximum, index 1 starts at 1e33 and tracks the
        // minimum; dulimits spans the pixels' u, and dvlimits spans v after the polynomial is
        // subtracted.
        dulimits[0] = -1e33;
        dulimits[1] = 1e33;
        dvlimits[0] = -1e33;
        dvlimits[1] = 1e33;

        for (ip= 0 ;ip < pc.inumPixies;ip++){
            dglobal_coord[0] = (double)pc.pixieArray[ip].col;
            dglobal_coord[1] = (double)pc.pixieArray[ip].row;
            vLocalCoords(dlocal_coord,dglobal_coord);
		if(dlocal_coord[0] > dulimits[0])dulimits[0] = dlocal_coord[0];
		if(dlocal_coord[0] < dulimits[1])dulimits[1] = dlocal_coord[0];

//       subtract fitted curve

            dlocal_coord[1] = dlocal_coord[1] -
                			  dPoly(dlocal_coord[0] , fitCoef, fitOrder);

			if(dlocal_coord[1] > dvlimits[0])dvlimits[0] = dlocal_coord[1];
			if(dlocal_coord[1] < dvlimits[1])dvlimits[1] = dlocal_coord[1];
		} 

//;find initial center of curvature.. three point circle fit
        du[0] = dulimits[0] + 0.33 * (dulimits[1] - dulimits[0]);
        du[1] = dulimits[0] + 0.67 * (dulimits[1] - dulimits[0]);
        dv[0] = dPoly(du[0] , fitCoef, fitOrder);
        dv[1] = dPoly(du[1] , fitCoef, fitOrder);
//;    1st derivative of poly fit

        dm[0] = -1.0 / dPoly1stDeriv(du[0] , fitCoef, fitOrder);
        dm[1] = -1.0 / dPoly1stDeriv(du[1] , fitCoef, fitOrder);

        // Intersects the two normal lines v = dm·u + (dv - dm·du); on a circle both normals pass
        // through its center, so this point is the first center estimate, and its distances to the
        // two curve points are averaged into the radius.
        du[2] = (dv[0] - dm[0] * du[0] - (dv[1] - dm[1] * du[1])) / (dm[1] - dm[0]);
        dv[2] = (dm[1] * (dv[0] - dm[0] * du[0]) - dm[0] * (dv[1] - dm[1] * du[1])) / (dm[1] - dm[0]);
        dr[0] = (du[0] - du[2]) * (du[0] - du[2]) + (dv[0] - dv[2]) * (dv[0] - dv[2]);
        dr[0] = Math.sqrt(dr[0]);
        dr[1] = (du[1] - du[2]) * (du[1] - du[2]) + (dv[1] - dv[2]) * (dv[1] - dv[2]);
        dr[1] = Math.sqrt(dr[1]);

	m_drad_curv = 0.5 * (dr[0] + dr[1]);

        dlocal_coord[0] = du[2];
        dlocal_coord[1] = dv[2];
        // Converts the local center back to column/row, the coordinates the optimizer and the
        // angle pass work in.
        vGlobalCoords(dlocal_coord , m_darc_center);

//;  Start optimization

        setupOptimization();

	// Refines m_darc_center by minimizing the unweighted RMS radial spread; each evaluation also
	// rewrites m_drad_curv, so after this call it holds the mean radius for the last evaluated
	// center.
	Optimize(0.001);


        for (ii=0;ii<=400;ii++){
        itheta_count[ii] = 0;
	}       

        m_dmin_max_width = 0.0;
        m_drms_width = 0.0;
        double dmax=-1e33;
        double dmin=1e33;


//;     find optimum number of theta slices
//;     (slices no narrower than about one degree)

        double ddelta_theta_slice = 1.5 / m_drad_curv;
        if (ddelta_theta_slice < 0.0175)ddelta_theta_slice = 0.0175;

        inum_theta_slices =(int) Math.floor(PI2 / ddelta_theta_slice);
        if (inum_theta_slices < 1) inum_theta_slices = 1;
        // The width is recomputed so the slices tile PI2 exactly; since every angle is below PI2,
        // the slice index stays in 0..inum_theta_slices-1.
        ddelta_theta_slice = PI2 / inum_theta_slices;

	for (ip= 0 ; ip<pc.inumPixies;ip++){

            dglobal_coord[0] = (double) pc.pixieArray[ip].col - m_darc_center[0];
            dglobal_coord[1] = (double) pc.pixieArray[ip].row - m_darc_center[1];
            double dtheta = Math.atan2( dglobal_coord[1], (dglobal_coord[0]+1.0e-10));

			// atan2 returns values in (-π, π], and shifting the negative ones keeps every angle in
			// [0, PI2).
			if (dtheta < 0.0) dtheta += PI2;
            itheta_slice =(int) Math.floor(dtheta / ddelta_theta_slice);
            itheta_count[itheta_slice] = itheta_count[itheta_slice] + 1;

            dwp = dglobal_coord[0] * dglobal_coord[0] + dglobal_coord[1] * dglobal_coord[1];
            dwp = Math.sqrt(dwp);
            dwp = dwp - m_drad_curv;

	    if (dwp > dmax) dmax = dwp;
	    if (dwp < dmin) dmin = dwp;
            // Squared residual weighted by pixel value; it is divided below by dsum, the same
            // total weight used for the centroid.
            m_drms_width = m_drms_width + dwp * dwp * pc.pixieArray[ip].val;

	}  


        m_dmin_max_width = dmax - dmin;
        m_drms_width = 2.0 * Math.sqrt(m_drms_width / dsum);

        m_dlength = m_drad_curv * (m_dtheta_stop - m_dtheta_start);



//; Get largest gap in theta

        int itheta_gap_start =0;
        int itheta_gap_stop  =0;
        istatus= false;

	// Scans up from slice 0 for the first empty slice; istatus is reused here to mean that a gap
	// exists.
	while (!istatus && itheta_gap_start < inum_theta_slices){

            if (itheta_count[itheta_gap_start] ==0) istatus = true;
            else itheta_gap_start++;
	} 

	// No empty slice means pixels surround the center, so the arc is taken as a full circle.
	if (!istatus) {
		m_dtheta_start=0.0;
		m_dtheta_stop=PI2;
	    }
	else {
//;     back up over thetas with zero count

	   		while (itheta_count[itheta_gap_start] == 0){

                // Walks backward, with wraparound, to the last occupied slice; this loop and the
                // next one end because at least two pixels passed the size check, so some slice is
                // occupied.
                itheta_gap_start--;
	                if (itheta_gap_start < 0) itheta_gap_start = inum_theta_slices-1;
			}  

   			//;            step forward to the first empty slice
                itheta_gap_start = itheta_gap_start + 1;
		if (itheta_gap_start > (inum_theta_slices-1)) itheta_gap_start = 0;
//   			now find stop of gap
                itheta_gap_stop = itheta_gap_start;
		// Example with 100 slices and counts only in 10..29: the scan stops at 0, backing up
		// reaches 29, stepping forward gives gap start 30, this loop runs to 10, and the decrement
		// leaves gap stop 9.
		while (itheta_count[itheta_gap_stop] ==0) {
			itheta_gap_stop++;
            if (itheta_gap_stop > (inum_theta_slices-1)) itheta_gap_stop = 0;
		} 
		itheta_gap_stop--;
		if (itheta_gap_stop < 0 ) itheta_gap_stop = inum_theta_slices-1;
	}

	if (istatus) {
        // The arc runs from the middle of slice itheta_gap_stop to the middle of the slice just
        // before the gap. In the example that is 9.5 to 29.5 slice widths, so the length is 20
        // widths times the radius. A gap crossing slice 0 makes stop smaller than start, hence the
        // 2π shift.
        m_dtheta_start =  (itheta_gap_stop  + 0.5) * ddelta_theta_slice;
        m_dtheta_stop  =  (itheta_gap_start - 0.5) * ddelta_theta_slice;
	if ( m_dtheta_stop < m_dtheta_start ) m_dtheta_stop=m_dtheta_stop + PI2;
	}
        m_dlength = (m_dtheta_stop - m_dtheta_start) * m_drad_curv;

        da = null ;
        db = null   ;
        dxp = null ;

    } 

    /**
     * Keeps dx^ii in dxp and adds one term per order; e.g. coefficients {1,2,3} at dx=2 give
     * 1+4+12=17.
     */
    private double dPoly(double dx, double [] dfit_coef, int iorder){
//;       Evaluate a polynomial at dx
        double dy,dxp;
        dxp=1.0d;
        dy = dfit_coef[0];
	for(int ii=1; ii<=iorder;ii++) {
            dxp = dxp * dx;
            dy = dy + dxp * dfit_coef[ii];
	}
	return dy;

    } 

//;     find 1st derivative

    private double dPoly1stDeriv(double dx, double [] dfit_coef, int iorder){

        if(iorder < 1)return 1.e-33d;
        double dy = dfit_coef[1];
        if(iorder < 2)return dy + 1.e-33d;
        double dxp=1.0d;
	 for(int ii=2;ii<=iorder;ii++){
            dxp *= dx;
            dy  += dxp * dfit_coef[ii]*ii;
	}
        return dy + 1.e-33d;
	 } 

    /**
     * Sums ii(ii-1)·c[ii]·dx^(ii-2), and returns zero below order 2; e.g. {1,2,3,4} at dx=1 gives
     * 6+24=30.
     */
    double dPoly2ndDeriv(double dx, double [] dfit_coef, int iorder){

        if(iorder <  2) return 0.0d;
        double dy = dfit_coef[2] * 2.0d;
        if(iorder < 3) return dy;
        double dxp = 1.0d;
        for(int ii=3; ii<=iorder;ii++){
            dxp = dxp * dx;
            dy = dy + dxp * dfit_coef[ii] * ii * (ii-1);
	}

	return dy;
	}  

/**
 * Stores the mean distance of the pixels from m_darc_center in m_drad_curv, then returns the RMS
 * of those distances about that mean. With iuse_pixel_value each pixel is weighted by its value;
 * otherwise each counts once. E.g. unweighted distances 9 and 11 give radius 10 and a result of 1.
 */
double dRadiusFit(boolean iuse_pixel_value){

    double dr,dsigma,dsum;

    m_drad_curv = 0.0;
    dsum = 0.0;
    dsigma = 0.0;
	int ipixel;
	for (ipixel=0; ipixel<pc.inumPixies;ipixel++){
        dr =	(pc.pixieArray[ipixel].col -m_darc_center[0])*(pc.pixieArray[ipixel].col -m_darc_center[0])
        		+
                (pc.pixieArray[ipixel].row -m_darc_center[1])*(pc.pixieArray[ipixel].row -m_darc_center[1]);
	dr = Math.sqrt(dr);

            if(iuse_pixel_value){
			dsum += pc.pixieArray[ipixel].val;
            m_drad_curv = m_drad_curv + dr * pc.pixieArray[ipixel].val;
		}
   		else {
			dsum++;
                m_drad_curv = m_drad_curv + dr;}
	}  
        m_drad_curv = m_drad_curv / dsum;
//find sigma
	for (ipixel=0; ipixel<pc.inumPixies;ipixel++){
        dr =	(pc.pixieArray[ipixel].col -m_darc_center[0])*(pc.pixieArray[ipixel].col -m_darc_center[0])
        		+
                (pc.pixieArray[ipixel].row -m_darc_center[1])*(pc.pixieArray[ipixel].row -m_darc_center[1]);

            dr = Math.sqrt(dr);
            dr = (dr - m_drad_curv) * (dr - m_drad_curv);

        if(iuse_pixel_value)
                dsigma = dsigma + dr * pc.pixieArray[ipixel].val;
        else
                dsigma = dsigma + dr    ;

		}  

        dsigma = Math.sqrt(dsigma / dsum);

	return dsigma;
	}

	/**
	 * Sets up the optimization variables: the x and y coordinates
	 * of the arc center.
	 */
	@Override
	void setupOptimization(){
		/**
		 * #variables total and to be fitted (some maybe fixed)
		 *
		 */
		m_inum_total_variables =2;
		m_inum_opt_variables = 2;
		/**
		 * Define info for above variables
		 */
		m_variable = new COptimizeVariable[ m_inum_total_variables];
		m_ilookup = new int[m_inum_total_variables];

		for(int j=0;j<m_inum_total_variables;j++ ){
			m_variable[j] = new COptimizeVariable();
		}
		m_FwriteAmoebaText=null;

		
		// Both center coordinates are free; each starts at the current m_darc_center with step 0.2
		// and bounds ±1e6.
		int j=0;
		m_variable[j].finit_value = m_darc_center[j];
		m_variable[j].fmin = -1.0e6;
		m_variable[j].fmax = 1.0e6;
		m_variable[j].fstep = 0.2e0;
		m_variable[j].fvalue = m_darc_center[j]; /*  * Use default value	 */

		j++;
		m_variable[j].finit_value =m_darc_center[j];
		m_variable[j].fmin = -1.0e6;
		m_variable[j].fmax = 1.0e6;
		m_variable[j].fstep = 0.2e0;
		m_variable[j].fvalue =m_darc_center[j]; /*  * Use default value	 */

		// Maps each optimized slot to the variable of the same index.
		m_ilookup[0] =0;
		m_ilookup[1] =1;
		m_iopt_limit_type=1;
		m_fsim_limit = 100;

		return;
	} 

	/**
	 * Calculates the fChiSquare from the current variable values:
	 * FINIT_VALUE remains the original starting value,
	 * FVALUE is modified by the optimization.
	 * @return the spread of the pixel distances around the fitted radius
	 */
	@Override
	double fChiSquare(){
		// Writes the trial center into m_darc_center, so the field changes on every evaluation;
		// the unweighted spread ignores pixel values.
		m_darc_center[0] =m_variable[0].fvalue;
	 	m_darc_center[1] =m_variable[1].fvalue;
		return dRadiusFit(false) ;

	} 

}
