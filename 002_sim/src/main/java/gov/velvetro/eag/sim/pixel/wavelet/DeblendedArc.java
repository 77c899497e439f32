package gov.velvetro.eag.sim.pixel.wavelet;

import gov.velvetro.eag.sim.pixie.PixieImage;

/**
 * Holds one arc candidate: its pixels, the fit results derived from them, and the cut thresholds
 * used by iPassedCuts.
 */
public class DeblendedArc {
	
	int m_inum_pixels=0;				
	Pixie m_pixel[]=null;					//Pixies in arc					
	double m_dfit_coef[]=null;				//Coef from poly fit to arc
	int m_ifit_order;						//Order of arc fit
	double m_dsum;							//Sum Pixel values in arc
	double m_dcenter_of_g[]=new double[2];	//CCD coordinates of center of gravity of arc
	double m_darc_center[]=new double[2];	//CCD coordinates of arc center
	double m_dcos_sin_theta[]=new double[2];
	double m_drot_angle;
	double m_dlength;			//arc length
	double m_dmin_max_width;	//width, min to max
	double m_drms_width;		//RMS width
	double m_drad_curv;			//arc radius of curvature
	double m_dtheta_start;		//start angle of arc (rad)
	double m_dtheta_stop;		//stop angle
	Pixie m_color_pixel[][] = new Pixie[3][];
	double m_davg_color[]=new double[3];	//Avg arcs three colors
	double m_dmedian_color[]=new double[3];	//Med     "
	int m_iobject_min_num_pix;			//Objects with fewer pixels are rejected
	double m_dobject_min_len;			//Objects shorter are rejected
	double m_dobject_min_l_w;			//Objects with smaller l/w ratio are rejected
	double m_dobject_max_curve;			//Max/Min curvature cuts
	double m_dobject_min_curve;
	double m_dmax_median_red_blue_color_ratio;	//Max ratio to be a arc object
	int m_isearch_radius;					//Pixels this far from center examined
	Moment m_Cmoment = new Moment();		//Class to determine rotated moments
		
	/**
	 * Constructor allocates all the structures used in object with specified number of  
	 * pixels in the object
	 * @param inum_pixels number of pixels in the object
	 */
	DeblendedArc(int inum_pixels){
		// Default cuts. With fit order 4, vCurveFit needs at least 2*(4+1)=10 pixels before it
		// fits anything.
		m_inum_pixels=inum_pixels;
		m_ifit_order=4;
		m_iobject_min_num_pix=40;
		m_dobject_min_len=10;
		m_dobject_min_l_w=0;
		m_dobject_max_curve=1000;
		m_dobject_min_curve=0;
		m_dmax_median_red_blue_color_ratio=1.5;
		m_isearch_radius=180;

		// Every slot gets its own Pixie, so callers fill the pixel arrays in place; their length
		// is fixed at inum_pixels.
		m_pixel=new Pixie[m_inum_pixels];
		for (int ii=0;ii<m_inum_pixels;ii++) m_pixel[ii]=new Pixie();
		for (int icolor=0;icolor<3;icolor++){
			m_color_pixel[icolor]=new Pixie[m_inum_pixels];
			for (int ii=0;ii<m_inum_pixels;ii++) m_color_pixel[icolor][ii]=new Pixie();
		}
		m_dfit_coef=new double[m_ifit_order+1];
	}

	/**
	 * Function converts ccd coordinates to those aligned with and centered on the fit arc
	 * @param dlocal_coord local coordinates
	 * @param dglobal_coord ccd coordinates
	 */
	void vLocalCoords(double[] dlocal_coord,double[] dglobal_coord){
		// Shift to the center of gravity, then rotate by -m_drot_angle. vGlobalCoords undoes this
		// only while cos^2+sin^2=1, which holds for the values vCurveFit sets.
		dlocal_coord[0]=m_dcos_sin_theta[0]*(dglobal_coord[0]-m_dcenter_of_g[0])+
				m_dcos_sin_theta[1]*(dglobal_coord[1]-m_dcenter_of_g[1]);
		dlocal_coord[1]=-m_dcos_sin_theta[1]*(dglobal_coord[0]-m_dcenter_of_g[0])+
				m_dcos_sin_theta[0]*(dglobal_coord[1]-m_dcenter_of_g[1]);
	}
	
	/**
	 * Function converts coordinates back to ccd
	 * @param dlocal_coord local coordinates
	 * @param dglobal_coord ccd coordinates
	 */
	void vGlobalCoords(double[] dlocal_coord,double[] dglobal_coord){
		dglobal_coord[0]=m_dcos_sin_theta[0]*dlocal_coord[0]-m_dcos_sin_theta[1]*dlocal_coord[1]+
				m_dcenter_of_g[0];
		dglobal_coord[1]=m_dcos_sin_theta[1]*dlocal_coord[0]+m_dcos_sin_theta[0]*dlocal_coord[1]+
				m_dcenter_of_g[1];
	}
	
	/**
	 * Function fit circle to arc and calculation of arc characteristics. 
	 * These include: Center coordinates, length, width, radius of curvature, start and stop angles 
	 */
	void vCurveFit(){
		double[][] da=null;	//C fit matrix
		double[][] db=null;	//C fit matrix vector
		double[]   dxp=null;//C fit vector of x data points
		double[]   du=new double[3];			//reference line projection on to curve
		double[]   dv=new double[3];			//perpendicular to reference line projection
		double[]   dulimits=new double[2];		//Min, Max along curve axis
		double[]   dvlimits=new double[2];		//Min, Max across   "
		double[]   dlocal_coord=new double[2];	//local coordinate system
		double[]   dglobal_coord=new double[2];	//CCD coordinate system
		double[]   dm=new double[2];			//Lines perpendicular to reference line
		double[]   dr=new double[2];			//Distance from circle center to pixel piont
		CircleFit  Cfit_circle=new CircleFit();	//Class to do circle fit
		boolean istatus;
		int[] itheta_count=new int[401];		//# of pixels vs angle to circle center
		int ii,ij,ik,ip;
		double dtheta,ddelta_theta_slice;
		double dwp,dmax,dmin;
		double dyp;
		int inum_theta_slices;
		final double PI2=6.283185308;
		int itheta_gap_start;
		int itheta_gap_stop;
		int iorder_linear=1;		//Linear component to remove in local coords

		m_dsum=0;
		m_dcenter_of_g[0]=0;
		m_dcenter_of_g[1]=0;
		for (ip=0;ip<m_inum_pixels;ip++){
        	dwp=m_pixel[ip].val;
			m_dsum+=dwp;
			m_dcenter_of_g[0]+=m_pixel[ip].col*dwp;
			m_dcenter_of_g[1]+=m_pixel[ip].row*dwp;
		}
		// If the pixel values sum to zero, this gives NaN or infinity and every later result
		// inherits it.
		m_dcenter_of_g[0]/=m_dsum;
		m_dcenter_of_g[1]/=m_dsum;
		//Not enough pixels to fit curve. Do setup and return
		if (m_inum_pixels<2*(m_ifit_order+1)) {
			m_dcos_sin_theta[0]=1;
			m_dcos_sin_theta[1]=0;
			m_drot_angle=0;
			m_dlength=0;
			m_dmin_max_width=0;
			m_drms_width=0;
			m_drad_curv=0;
			return;
		}
		// The fit arrays are filled from index 1; row and column 0 are never written, and results
		// are read from db column 1.
		da=new double[m_ifit_order+1+1][m_ifit_order+1+1];
		db=new double[m_ifit_order+1+1][3];
		// Holds powers 0..2n of x, since the normal-matrix entries need x^(i+j) with i and j up to
		// n.
		dxp=new double[2*m_ifit_order+1];
		//Initialize Matrix and vector
		for (ii=0;ii<=m_ifit_order;ii++){
			db[ii+1][1]=0;
			for (ij=0;ij<=m_ifit_order;ij++) da[ii+1][ij+1]=0;
		}
		//Calculate least square linear fit
		for (ip=0;ip<m_inum_pixels;ip++){
			dxp[0]=1;
			for (ik=1;ik<=2*iorder_linear;ik++) dxp[ik]=dxp[ik-1]*(m_pixel[ip].col-m_dcenter_of_g[0]);
			dyp=m_pixel[ip].row-m_dcenter_of_g[1];
        	dwp=m_pixel[ip].val;
			for (ii=0;ii<=iorder_linear;ii++){
				db[ii+1][1]+=dwp*dxp[ii]*dyp;
				for (ij=0;ij<=iorder_linear;ij++)
					da[ii+1][ij+1]+=dwp*dxp[ii+ij];
			}
		}
		istatus=NR.gaussj(da,iorder_linear+1,db,1);	
		for (ii=0;ii<=iorder_linear;ii++) m_dfit_coef[ii]=db[ii+1][1];
		//Rotate, find and remove linear component
		if (istatus) m_drot_angle=Math.atan(m_dfit_coef[1]);
		else         m_drot_angle=0.5*Math.PI;
		m_dcos_sin_theta[0]=Math.cos(m_drot_angle);
		m_dcos_sin_theta[1]=Math.sin(m_drot_angle);

		//Initialize Matrix and vector
		for (ii=0;ii<=m_ifit_order;ii++){
			db[ii+1][1]=0;
			for (ij=0;ij<=m_ifit_order;ij++) da[ii+1][ij+1]=0;
		}
		//Calculate least square fit to nth order polynomial
		for (ip=0;ip<m_inum_pixels;ip++){
			dglobal_coord[0]=m_pixel[ip].col;
			dglobal_coord[1]=m_pixel[ip].row;
			vLocalCoords(dlocal_coord,dglobal_coord);
			dxp[0]=1;
			for (ik=1;ik<=2*m_ifit_order;ik++) dxp[ik]=dxp[ik-1]*dlocal_coord[0];
			dyp=dlocal_coord[1];
        	dwp=m_pixel[ip].val;
			for (ii=0;ii<=m_ifit_order;ii++){
				db[ii+1][1]+=dwp*dxp[ii]*dyp;
				for (ij=0;ij<=m_ifit_order;ij++)
					da[ii+1][ij+1]+=dwp*dxp[ii+ij];
			}
		}
		istatus=NR.gaussj(da,m_ifit_order+1,db,1);	
		m_dfit_coef[0]=0;	//Relative to local coord system
		m_dfit_coef[1]=0;
		for (ii=0;ii<=m_ifit_order;ii++) m_dfit_coef[ii]=db[ii+1][1];

		//Remove linear component from all data points and scan for edges along curve
		dulimits[0]=-1.e33;
		dulimits[1]= 1.e33;
		dvlimits[0]=-1.e33;
		dvlimits[1]= 1.e33;
		for (ip=0;ip<m_inum_pixels;ip++){
			dglobal_coord[0]=m_pixel[ip].col;
			dglobal_coord[1]=m_pixel[ip].row;
			vLocalCoords(dlocal_coord,dglobal_coord);
			if (dlocal_coord[0]> dulimits[0]) dulimits[0]=dlocal_coord[0];			
			if (dlocal_coord[0]< dulimits[1]) dulimits[1]=dlocal_coord[0];			
			dlocal_coord[1]-=dPoly(dlocal_coord[0],m_dfit_coef,m_ifit_order);
			if (dlocal_coord[1]> dvlimits[0]) dvlimits[0]=dlocal_coord[1];			
			if (dlocal_coord[1]< dvlimits[1]) dvlimits[1]=dlocal_coord[1];			
		}
		//Two reference lines, u,v coordinates determined and m of perpendicular line (local coord)
		du[0]=dulimits[0]+.33*(dulimits[1]-dulimits[0]);
		du[1]=dulimits[0]+.67*(dulimits[1]-dulimits[0]);
		dv[0]=dPoly(du[0],m_dfit_coef,m_ifit_order);
		dv[1]=dPoly(du[1],m_dfit_coef,m_ifit_order);
		// Slopes of the normals to the fitted curve. The 1e-33 added in dPoly1stDeriv avoids
		// dividing by an exact zero.
		dm[0]=-1./dPoly1stDeriv(du[0],m_dfit_coef,m_ifit_order);
		dm[1]=-1./dPoly1stDeriv(du[1],m_dfit_coef,m_ifit_order);
		//Determine, u,v origin of arc (center of circle representing arc)
		//These local coordinates will be identical to those used before for all subsequent calculations.
		du[2]=(dv[0]-dm[0]*du[0]-(dv[1]-dm[1]*du[1]))/(dm[1]-dm[0]);
		dv[2]=(dm[1]*(dv[0]-dm[0]*du[0])-dm[0]*(dv[1]-dm[1]*du[1]))/(dm[1]-dm[0]);
		//To get radius of curvature. distances from two lines to origin 
		dr[0]=(du[0]-du[2])*(du[0]-du[2])+(dv[0]-dv[2])*(dv[0]-dv[2]);
		dr[0]=Math.sqrt(dr[0]);
		dr[1]=(du[1]-du[2])*(du[1]-du[2])+(dv[1]-dv[2])*(dv[1]-dv[2]);
		dr[1]=Math.sqrt(dr[1]);
		m_drad_curv=.5*(dr[0]+dr[1]);
		dlocal_coord[0]=du[2];
		dlocal_coord[1]=dv[2];
		// The center is converted to CCD coordinates because everything below works in CCD
		// coordinates.
		vGlobalCoords(dlocal_coord,m_darc_center);//CCD coordinates of center of circle
		//Fit circle to arc pixels
		Cfit_circle.m_pro=this;
		Cfit_circle.vFitCircle();
		
		//Check maximum spread of pixels about circle
		//make aray for angle vs pixel count
		for (ii=0;ii<=400;ii++){itheta_count[ii]=0;}		
		m_dmin_max_width=0;
		m_drms_width=0;
		dmax=-1.e33;
		dmin= 1.e33;
		//Find slignment axis and width
		ddelta_theta_slice=1.5/m_drad_curv;
		if (ddelta_theta_slice<0.0175)  ddelta_theta_slice=0.0175;
		inum_theta_slices=(int)Math.floor(PI2/ddelta_theta_slice);
		if (inum_theta_slices<1) inum_theta_slices=1;
		// The width is recomputed so the slices tile exactly one turn.
		ddelta_theta_slice=PI2/inum_theta_slices;
		for (ip=0;ip<m_inum_pixels;ip++){
			dglobal_coord[0]=m_pixel[ip].col-m_darc_center[0];
			dglobal_coord[1]=m_pixel[ip].row-m_darc_center[1];
			dtheta=Math.atan2(dglobal_coord[1],dglobal_coord[0]+1.e-10);
			if (dtheta<0) dtheta+=PI2;
			ii=(int)Math.floor(dtheta/ddelta_theta_slice);
			itheta_count[ii]++;
			dwp=dglobal_coord[0]*dglobal_coord[0]+dglobal_coord[1]*dglobal_coord[1];
			dwp=Math.sqrt(dwp);
			dwp-=m_drad_curv;
			if (dwp>dmax) dmax=dwp;
			if (dwp<dmin) dmin=dwp;
			m_drms_width+=dwp*dwp*m_pixel[ip].val;
		}
		m_dmin_max_width=dmax-dmin;
		// Twice the value-weighted RMS offset of the pixels from the fitted radius.
		m_drms_width=2*Math.sqrt(m_drms_width/m_dsum);
		m_dlength=m_drad_curv*(m_dtheta_stop-m_dtheta_start);

		//Check if entire circle is present
		itheta_gap_start=0;
		itheta_gap_stop=0;
		istatus=false;
		// istatus is reused here as "an empty slice was found".
		while (!istatus && itheta_gap_start<inum_theta_slices){
			if (itheta_count[itheta_gap_start]==0) istatus=true;
			else                                   itheta_gap_start++;
		}
		if (!istatus) {	//Full circle present
			m_dtheta_start=0;
			m_dtheta_stop=PI2;
		} else {
			//Back up to 1st pixel reverse direction
			while (itheta_count[itheta_gap_start]==0){
				itheta_gap_start--; 
				if (itheta_gap_start<0) itheta_gap_start=inum_theta_slices-1;
			}
			itheta_gap_start++;
			if (itheta_gap_start>inum_theta_slices-1) itheta_gap_start=0;
			itheta_gap_stop=itheta_gap_start;
			// Walks forward to the next occupied slice, then steps back, so the gap is
			// itheta_gap_start..itheta_gap_stop inclusive. With 10 slices and only slices 2..6
			// occupied, the gap is 7..1.
			while (itheta_count[itheta_gap_stop]==0){
				itheta_gap_stop++; 
				if (itheta_gap_stop>inum_theta_slices-1) itheta_gap_stop=0;
			}
			itheta_gap_stop--;
			if (itheta_gap_stop<0) itheta_gap_stop=inum_theta_slices-1;
		}
		//Stop angle is start of gap
		if (istatus) {
			m_dtheta_start=(itheta_gap_stop +.5)*ddelta_theta_slice;
			m_dtheta_stop =(itheta_gap_start-.5)*ddelta_theta_slice;
			//Start angle is greater than stop angle. Add 360 deg
			if (m_dtheta_stop<m_dtheta_start) m_dtheta_stop+=PI2;
		}
		m_dlength=(m_dtheta_stop-m_dtheta_start)*m_drad_curv;
		
		da=null;
		db=null;
		dxp=null;

		//Determine rotated moments about center of arc
		m_Cmoment.m_iweight_on=true;
		m_Cmoment.m_inum_pixels=m_inum_pixels;
		// The moment calculation gets the same pixel array, not a copy.
		m_Cmoment.m_pixel=m_pixel;
		m_Cmoment.vCalcRotatedMoments();
	}	
	
	/** 
	 * Function to Calculate nth order polynomial as defined by dfit_coef
	 * @param dx coordinate for which you want corresponding value of poly 
	 * @param dfit_coef arc fit coeficients
	 * @param iorder of poly
	 * @return value of poly at x
	 */
	private double dPoly(double dx,double[] dfit_coef,int iorder){
		double dxp,dy;
		int ii;
		dxp=1;
		dy=dfit_coef[0];
		for (ii=1;ii<=iorder;ii++){
				dxp*=dx;
				dy+=dxp*dfit_coef[ii];
		}
		return dy;
	}
	/** 
	 * Function to Calculate first order derivative of the nth order polynomial as defined by dfit_coef
	 * @param dx point for which you want corresponding value of the derivative 
	 * @param dfit_coef arc fit coeficients
	 * @param iorder of poly
	 * @return value of first derivative at x
	 */
	private double dPoly1stDeriv(double dx,double[] dfit_coef,int iorder){
		// The 1e-33 offset is also returned for order 0 and 1, so a caller dividing by the result
		// never hits an exact zero.
		if (iorder<1) return 1.e-33; 
		double dxp,dy;
		int ii;
		dy=dfit_coef[1];
		if (iorder<2) return dy+1.e-33; 
		dxp=1;
		for (ii=2;ii<=iorder;ii++){
				dxp*=dx;
				dy+=dxp*dfit_coef[ii]*ii;
		}
		return dy+1.e-33;
	}
	/** 
	 * Function to Calculate second order derivative of the nth order polynomial as defined by dfit_coef
	 * @param dx point for which you want corresponding value of the derivative 
	 * @param dfit_coef arc fit coeficients
	 * @param iorder of poly
	 * @return value of second derivative at x
	 */
	double dPoly2ndDeriv(double dx,double[] dfit_coef,int iorder){
		// No offset is added here. Orders below 2 return exactly 0.
		if (iorder<2) return 0; 
		double dxp,dy;
		int ii;
		dy=dfit_coef[2]*2;
		if (iorder<3) return dy; 
		dxp=1;
		for (ii=3;ii<=iorder;ii++){
				dxp*=dx;
				dy+=dxp*dfit_coef[ii]*ii*(ii-1);
		}
		return dy;
	}
	
	/**
	 * Function determines average and median(mid) RED, GREEN and BLUE content of an arc.  
	 */
	void vFindColorInObject(){
		int ii,icolor;
		double[] dpixel_value=null;
		
		// Values are stored from index 1. Index 0 is left unused.
		dpixel_value=new double[m_inum_pixels+1];
		for (icolor=0;icolor<3;icolor++){
			m_davg_color[icolor]=0;
			for (ii=0;ii<m_inum_pixels;ii++) {
				dpixel_value[ii+1]=m_color_pixel[icolor][ii].val;
				m_davg_color[icolor]+=dpixel_value[ii+1];
			}
			// Zero pixels gives NaN.
			m_davg_color[icolor]/=m_inum_pixels;
			// The rank passed is n/2+1, for example 21 for 40 pixels.
			m_dmedian_color[icolor]=NR.select(m_inum_pixels/2+1,m_inum_pixels,dpixel_value);
		}
		dpixel_value=null;
	}

	/**
	 * Function compares objects length/width, # of Pixels, curvature and median red/blue color 
	 * to thresholds values and return decision
	 * @return true if object passed cuts
	 */
	boolean iPassedCuts(){
		double dl_over_w;
		double dred_blue_color_ratio;
		
		// Zero width gives infinity, or NaN if the length is also zero. The comparisons below are
		// all false for NaN, so a NaN ratio passes its cut.
		dl_over_w=m_dlength/m_dmin_max_width;
		// Ratio of color index 2 to index 0. If the index-0 median is zero, this is infinity and
		// the object fails the ratio cut.
		dred_blue_color_ratio=m_dmedian_color[2]/m_dmedian_color[0];
		if (m_inum_pixels<m_iobject_min_num_pix) return false;
		if (m_dlength<m_dobject_min_len) return false;
		// With the default limits of 0, this cut and the minimum-curvature cut reject only
		// negative values.
		if (dl_over_w<m_dobject_min_l_w) return false;
		if (m_drad_curv>m_dobject_max_curve) return false;
		if (m_drad_curv<m_dobject_min_curve) return false;
		if (dred_blue_color_ratio>m_dmax_median_red_blue_color_ratio) return false;
		return true;
	}
	
	/**
	 * Function calculates radius of arc, using arc center and fit pixels.  This should be done 
	 * only after the arc center has been determined.
	 * @param iuse_pixel_value if true use pixel value as weight, else just get geometrical average.
	 * @return sigma about apparent radius of curvature
	 */
	double dRadiusFit(boolean iuse_pixel_value){		
		int ipixel;
		double dsigma; 
		double dr;
		double dsum;
		
		dsigma=0.;
		// This overwrites m_drad_curv with the mean distance from m_darc_center, weighted by value
		// or unweighted. A zero sum gives NaN.
		m_drad_curv=0.;
		dsum=0.;
		//Find radius which minimizes the variance about arc center
		for (ipixel=0;ipixel<m_inum_pixels;ipixel++){
			dr=(m_pixel[ipixel].col-m_darc_center[0])*(m_pixel[ipixel].col-m_darc_center[0])+
			   (m_pixel[ipixel].row-m_darc_center[1])*(m_pixel[ipixel].row-m_darc_center[1]);
			dr=Math.sqrt(dr);
			if (iuse_pixel_value) {
				dsum+=m_pixel[ipixel].val;
				m_drad_curv+=dr*m_pixel[ipixel].val;
			} else {
				dsum+=1;
				m_drad_curv+=dr;					
			}
		}
		m_drad_curv/=dsum;
		//Caculate variances: m_dsigma for best fit
		for (ipixel=0;ipixel<m_inum_pixels;ipixel++){
			dr=(m_pixel[ipixel].col-m_darc_center[0])*(m_pixel[ipixel].col-m_darc_center[0])+
			   (m_pixel[ipixel].row-m_darc_center[1])*(m_pixel[ipixel].row-m_darc_center[1]);
			dr=Math.sqrt(dr);
			dr=(dr-m_drad_curv);
			dr*=dr;
			if (iuse_pixel_value) {
				dsigma+=dr*m_pixel[ipixel].val;		
			} else {
				dsigma+=dr;					
			}
		}
		dsigma=Math.sqrt(dsigma/dsum);
		return dsigma;
	}
	
	/**
	 * Function makes a PixieImage overlay of arcs object pixels and circle arc fit.  The position on 
	 * CCD is shown.
	 * @param pmax maximum col,row values of CCD
	 * @param backgroundImage the background image
	 * @param plotArcPix the arc object pixels 
	 * @param plotArcFit the arc fit
	 * @param plotBackground the background to be ploted with pixel images
	 * @return A PixieImage 
	 */
	PixieImage makePixieImage(Pixie pmax, PixieImage backgroundImage, boolean plotArcPix, boolean plotArcFit, boolean plotBackground) {
		int ii;
		int inum_int_pts=100;
		PixieImage pi=new PixieImage(pmax.row, pmax.col);
		
    	//dpix[row][col]
		double[][] dpix=pi.getPix();
		Pixie p=new Pixie();
		double dmax=0;
		
		if (plotBackground)  {
			for (ii=0;ii<pmax.row;ii++) {
				for (int ij=0;ij<pmax.col;ij++) {
					dpix[ii][ij]+=backgroundImage.getPix()[ii][ij];
				}
			}	
		}
		for (ii=0;ii<m_inum_pixels;ii++) {
			// Arc pixels replace the background rather than add to it. With plotArcPix false, they
			// blank those pixels instead.
			if (plotArcPix) dpix[m_pixel[ii].row][m_pixel[ii].col]=m_pixel[ii].val;
			else	        dpix[m_pixel[ii].row][m_pixel[ii].col]=0;
			if (dmax<m_pixel[ii].val) dmax=m_pixel[ii].val;
		}

		//show arc
		for (ii=0;ii<=inum_int_pts;ii++) {
			// 101 points, including both the start angle and the stop angle.
			double dtheta=m_dtheta_start+(m_dtheta_stop-m_dtheta_start)*ii/inum_int_pts;
			// The (int) cast truncates toward zero. The clamps below then keep every point inside
			// the image.
			p.col=(int)(m_drad_curv*Math.cos(dtheta)+m_darc_center[0]);
			p.row=(int)(m_drad_curv*Math.sin(dtheta)+m_darc_center[1]);
			if (p.col<0) p.col=0;
			if (p.col>=pmax.col) p.col=pmax.col-1;
			if (p.row<0) p.row=0;
			if (p.row>=pmax.row) p.row=pmax.row-1;
			// Twice the brightest arc pixel, so the fit shows above the data. With plotArcFit
			// false, the points are zeroed instead.
			if (plotArcFit) dpix[p.row][p.col]=2*dmax;
			else            dpix[p.row][p.col]=0;
		}
		return pi;
	}
}
