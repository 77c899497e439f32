package gov.velvetro.eag.sim.pixel.wavelet;

import gov.velvetro.eag.sim.pixie.PixieImage;

//   Meat of the algorithm
/*************************************************************************
 *
 *   \class  BlendedArc
 *
 *   \brief  Object class used to group pixels from a PixieImage object
 *           into our best guess of an actual lensing feature.  This 
 *           algorithm works using brute force in a limited search region
 *           based on a pixel vector.
 *
 *************************************************************************/

public class BlendedArc 
{

    int m_inum_pixels; /* Length of pixel vector */
    int m_iregion_min_num_pix; /* Minimum number of pixels needed (default is 30) */
    double m_dred_to_blue_pixel_cut; /* Pixels with ratios of red/blue greater than value is discarded */  
    
    Pixie[] m_pixel = null; /* Pixel vector array */
    Pixie[][] m_color_pixel = new Pixie[3][]; 

    PixieImage[] coloredImage = null;
    
    int m_inum_objects;  /* Number of arcs in the object */

    double m_dmin_layer_step; /* minimum step between layers (default = 3)*/
    double m_dlayer_overlap_frac; /* fraction of m_dmin_layer_step by which layers overlap */
    int m_imax_no_layers; /* max number of layers (default set to 8) */

    DeblendedArc[] deblendedArc = null;

    /*************************************************************************
     * Constructor
     *    int inum_pixels: number of pixels in pixel vector
     *    PixieImage[] coloredImage: images of the three colors
     *************************************************************************/
    BlendedArc( int inum_pixels, PixieImage[] coloredImage )
    {
	int ii;
	int jj;

	m_inum_pixels = inum_pixels;
	this.coloredImage = coloredImage;
	m_iregion_min_num_pix = 30;
	m_dmin_layer_step = 3.0; 
	m_dlayer_overlap_frac = 0.30;

	m_imax_no_layers = 8;

	m_dred_to_blue_pixel_cut = 1.3;

	m_pixel = new Pixie[ m_inum_pixels ];
       
	for( ii=0;ii<m_inum_pixels;ii++ )
	{
	    m_pixel[ii] = new Pixie();		
	}
	
	// m_color_pixel[c][i] pairs with m_pixel[i] for each of the three colors in coloredImage.
	for( ii=0;ii<3;ii++)
	{
	    m_color_pixel[ii] = new Pixie[ m_inum_pixels ];
	    
	    for( jj=0;jj<m_inum_pixels;jj++)
	    {
		m_color_pixel[ii][jj] = new Pixie();		
	    }
	}
	
	m_inum_objects = 0;
    }
    
    
    /*************************************************************************
     *
     *   void vGrowRegion()
     *
     *  Given a seed point, this region whose values satisify some constraints
     *  starting from the seed pixel.  The seed pixel must already carry
     *  the region label.
     *
     *   Pixie p: seed pixel
     *   Pixie pmax:  columns and row dimension of the image array
     *   double **dpix1: image array.  
     *   int **iregion_array: -1 for excluded pixels, 0 for ones that haven't
     *                        been examined, and labels > 0 are pixels that
     *                        have been assigned to labeled regions.
     *   int inum_regions: region number (assumed to be > 0).
     *   double dthreshold: threshold 
     *   double dmax_threshold: maximume threshold for pixel
     *
     *************************************************************************/
    static void vGrowRegion( Pixie p, Pixie pmax, double[][] dpix1, int[][] iregion_array,
                             int inum_regions, double dthreshold, double dmax_threshold )
    {
	Pixie pi = new Pixie();
	Pixie po = new Pixie();
	Pixie pp = new Pixie();
	Pixie pm = new Pixie();
	int ii;
	int ij;
	int ik;
	int il;
	int iradius;
	int inum_pixels_added;
 
	// The region grows outward in square rings around the seed. A pixel on ring iradius joins only
	// when a neighbour on ring iradius-1, or a neighbour on the same ring, already has the label,
	// so the region stays connected to the seed. Growth ends at the first ring that adds nothing,
	// even if pixels further out would qualify.
	iradius = 0;
	// This starts at 1 only to enter the loop. Once a ring lies wholly outside the image no
	// coordinate on it is valid, so nothing is added and the loop ends.
	inum_pixels_added = 1;
	
	while( inum_pixels_added > 0 )
	{
	    iradius++;
	    
	    inum_pixels_added = 0;
	    
	    /* Do corners first */
	    
	    for( ii=-1;ii<=1;ii+=2)
	    {
		po.row = p.row + iradius*ii;
		// pi is the diagonal neighbour one ring in. At radius 1 it is the seed itself, which is
		// why the seed must already be labelled.
		pi.row = po.row - ii;
		
		for( ij=-1;ij<=1;ij+=2)
		{
		    po.col = p.col + iradius*ij;
		    pi.col = po.col - ij;
		    
		    if( iCheckAdjPix( po, pi, pmax, 
				      iregion_array, inum_regions, 
				      dpix1, dthreshold, dmax_threshold ) )
		    {
			iregion_array[po.row][po.col] = inum_regions;
			inum_pixels_added++;
		    }
		}
	    }
	    
	    /* now do projections in x */
	    
	    for( ii=-1;ii<=1;ii+=2)
	    {
		po.row = p.row + iradius*ii;
		pi.row = po.row - ii;
		
		for( ij=-iradius+1;ij<=iradius-1;ij++)
		{
		    po.col = p.col + ij;
		    
		    for( ik=-1;ik<=1;ik++)
		    {
			il = ij + ik;
			
			// Clamping keeps the inner neighbour on ring iradius-1. At radius 1 both bounds are 0,
			// so the seed is the only inner neighbour.
			if( il < -iradius+1) 
			{
			    il = -iradius+1;
			}
			
			if( il > iradius-1)
			{
			    il = iradius-1;
			}
			
			pi.col = p.col+il;
			
			if( iCheckAdjPix( po, pi, pmax, 
					  iregion_array, inum_regions, dpix1, 
					  dthreshold, dmax_threshold ) )
			{
			    iregion_array[po.row][po.col] = inum_regions;
			    inum_pixels_added++;
			}
		    }
		}
	    }
	    
	    /* now do projections in y */
	    
	    for( ii=-1;ii<=1;ii+=2)
	    {
		po.col = p.col + iradius*ii;
		pi.col = po.col - ii;
		
		for( ij=-iradius+1;ij<=iradius-1;ij++)
		{
		    po.row = p.row + ij;
		    
		    for( ik=-1;ik<=1;ik++)
		    {
			il = ij + ik;
			
			if( il < -iradius+1) 
			{
			    il = -iradius+1;
			}
			
			if( il > iradius-1)
			{
			    il = iradius-1;
			}
			
			pi.row = p.row + il;
			
			if( iCheckAdjPix( po, pi, pmax, 
					  iregion_array, inum_regions, 
					  dpix1, dthreshold, dmax_threshold ) )
			{
			    iregion_array[po.row][po.col] = inum_regions;
			    inum_pixels_added++;
			}
		    }
		}
	    }
	    
	    /** do rings **/
	    
	    int inum_pixels_added_ring = 1;
	    // This repeats until a sweep adds nothing, so a label can travel along the ring in either
	    // direction, one neighbour per step.
	    while( inum_pixels_added_ring > 0 )
	    {
		inum_pixels_added_ring=0;
		
		for( ii=-1;ii<=1;ii+=2)
		{
		    po.row = p.row + iradius*ii;
		    
		    pp.row = po.row - ii;
		    pm.row = po.row;
		    
		    for( ij=-1;ij<=1;ij+=2)
		    {
			po.col = p.col + iradius*ij;
			pp.col = po.col;
			pm.col = po.col - ij;
			
			if( iCheckAdjPix( po, pp, pmax, 
					  iregion_array, inum_regions, 
					  dpix1, dthreshold, dmax_threshold ) )
			{
			    iregion_array[po.row][po.col] = inum_regions;
			    inum_pixels_added++;
			    inum_pixels_added_ring++;
			}
			
			if( iCheckAdjPix( po, pm, pmax, 
					  iregion_array, inum_regions, dpix1, 
					  dthreshold, dmax_threshold ) )
			{
			    iregion_array[po.row][po.col] = inum_regions;
			    inum_pixels_added++;
			    inum_pixels_added_ring++;
			}
		    }
		}
		
		/*  do remaining x projections */
		
		for( ii=-1;ii<=1;ii+=2)
		{
		    po.row = p.row + iradius*ii;
		    
		    pp.row = po.row;
		    pm.row = po.row;
		    
		    for( ij=-iradius+1;ij<=iradius-1;ij++)
		    {
			po.col = p.col + ij;
			
			pp.col = po.col+1;
			pm.col = po.col-1;
			
			if( iCheckAdjPix( po, pp, pmax, 
					  iregion_array, inum_regions,
					  dpix1, dthreshold, dmax_threshold ) )
			{
			    iregion_array[po.row][po.col] = inum_regions;
			    inum_pixels_added++;
			    inum_pixels_added_ring++;
			}
			
			if( iCheckAdjPix( po, pm, pmax, 
					  iregion_array, inum_regions, 
					  dpix1, dthreshold, dmax_threshold ) )
			{
			    iregion_array[po.row][po.col] = inum_regions;
			    inum_pixels_added++;
			    inum_pixels_added_ring++;
			}
		    }
		}

		/*  do remaining y projections */
		    
		for( ii=-1;ii<=1;ii+=2)
		{
		    po.col = p.col + iradius*ii;
		    
		    pp.col = po.col;
		    pm.col = po.col;
		    
		    for( ij=-iradius+1;ij<=iradius-1;ij++)
		    {
			po.row = p.row + ij;
			
			pp.row = po.row+1;
			pm.row = po.row-1;
			
			if( iCheckAdjPix( po, pp, pmax, iregion_array, 
					  inum_regions, dpix1, 
					  dthreshold, dmax_threshold ) )
			{
			    iregion_array[po.row][po.col] = inum_regions;
			    inum_pixels_added++;
			    inum_pixels_added_ring++;
			}
			
			if( iCheckAdjPix( po, pm, pmax, iregion_array, 
					  inum_regions, dpix1, 
					  dthreshold, dmax_threshold ) )
			{
			    iregion_array[po.row][po.col] = inum_regions;
			    inum_pixels_added++;
			    inum_pixels_added_ring++;
			}
		    }
		}
	   
	    }
       
	    
	}
    }
    
    /*******************************************************
     *
     *   boolean iValidCoord()
     *
     *             is input coordinate pi valid?
     *             return true if valid, false if not
     *
     ******************************************************/
    
    static boolean iValidCoord( Pixie pi, Pixie pmax )
    {
	boolean iok=false;
	
	// The upper bounds are exclusive because pmax holds sizes, not last indices.
	if( ( 0 <= pi.row ) && ( pi.row < pmax.row ) 
	    && ( 0 <= pi.col ) && ( pi.col < pmax.col ) )
	{
	    iok = true;
	}

	return iok;
    }
    
    
    /*******************************************************
     *
     *   boolean iCheckAdjPix()
     *
     *  check if point pi is valid and belongs to region
     *  as well as if point px is valid, not yet assigned to any
     *  region and within the thresholds
     *
     *  Input:
     *   Pixie px;
     *   Pixie pi;
     *   Pixie pmax;
     *   int **iregion_array;
     *   int inum_regions;
     *   double **dpix1;
     *   double dthreshold;
     *   double dmax_threshold; (negative means no upper limit)
     *
     ******************************************************/
    
    static boolean iCheckAdjPix( Pixie px, Pixie pi, Pixie pmax, int[][] iregion_array, 
                                 int inum_regions, double[][] dpix1, 
                                 double dthreshold, double dmax_threshold )
    {
	boolean iok= false;
	
	// Both coordinates are checked before any array access. px must be unexamined (0): excluded
	// pixels (-1) and pixels of any labelled region are never taken over.
	if( iValidCoord(pi,pmax) && iValidCoord(px,pmax) )
	{
	    /* Note: p' is presumably associated with the growing region */
	    
	    if( iregion_array[pi.row][pi.col] == inum_regions )
	    {
		/* p' should be associated with region; px should not be */
		
		if( iregion_array[px.row][px.col] == 0 )
		{
		    /* there is some part of the image being examined */
		    
		    if( dpix1[px.row][px.col] >= dthreshold ) 
		    {
			// A negative upper limit disables the upper bound. Both bounds are inclusive.
			if( dmax_threshold < 0.0 ) 
			{
			    iok=true;
			}
			else
			{
			    if( dpix1[px.row][px.col] <= dmax_threshold ) 
			    {
				iok = true;
			    }
			}
		    }
		}
	    }
	}
	
	return iok;
    }
    
    /******************************************************
     * double **dMakeImage()
     ******************************************************/
    
    double[][] dMakeImage( Pixie pstart, Pixie pmax, Pixie[] input_pix)
    {
	Pixie pstop = null;
	int ii;
	double[][] dpix = null;
	int ij;
	int ipix;

	// pstart and pmax are outputs: the box corner and the box size. Example: rows 10..14 and
	// columns 3..7 give pstart (10,3) and pmax (5,5). input_pix needs at least one entry.
	pstart.row = input_pix[0].row;
	pstart.col = input_pix[0].col;
	pstop = new Pixie(input_pix[0]);

	for( ipix=1;ipix<m_inum_pixels;ipix++)
	{
	    if( pstart.row > input_pix[ipix].row ) 
	    {
		pstart.row = input_pix[ipix].row;
	    }
	    if( pstart.col > input_pix[ipix].col )
	    {
		pstart.col = input_pix[ipix].col;
	    }
	    if( pstop.row < input_pix[ipix].row )
	    {
		pstop.row = input_pix[ipix].row;
	    }
	    if( pstop.col < input_pix[ipix].col )
	    {
		pstop.col = input_pix[ipix].col;
	    }
	}
	
	pmax.row = pstop.row - pstart.row + 1;
	pmax.col = pstop.col - pstart.col + 1;

	dpix = new double[pmax.row][pmax.col];

	for( ii=0;ii<pmax.row;ii++)
	{
	    for( ij=0;ij<pmax.col;ij++)
	    {
		dpix[ii][ij] = 0.0;
	    }
	}

	// Cells that no pixel covers stay 0.0 and are excluded later. If two pixels share a cell, the
	// later one wins.
	for( ipix=0;ipix<m_inum_pixels;ipix++)
	{
	    dpix[input_pix[ipix].row-pstart.row][input_pix[ipix].col-pstart.col] =
		input_pix[ipix].val;
	}

	return dpix;
    }
    
    /***********************************************************
     *
     *    void vMakeLogImage()
     *
     *  Scale the positive pixels of the image logarithmically.
     *
     **********************************************************/

    void vMakeLogImage( double[][] dpix, Pixie pmax ) 
    {
	
	int ii;
	int ij;
	double dmin;
	double dval;
	
	
	dmin = 1.e33;
	for( ii=0;ii<pmax.row;ii++)
	{
	    for( ij=0;ij<pmax.col;ij++)
	    {  
		if( dpix[ii][ij] > 0.0 ) 
		{
		    dval =10.0*Math.log(dpix[ii][ij])/2.30258;
		    
		    if( dmin > dval ) 
		    {
			dmin = dval;
		    }
		}
	    }
	}
	
	for( ii=0;ii<pmax.row;ii++)
	{
	    for( ij=0;ij<pmax.col;ij++)
	    {  
		if( dpix[ii][ij] > 0.0 )
		{
		    // Dividing by 2.30258 (ln 10) gives 10*log10. Non-positive pixels are left as they
		    // are.
		    dpix[ii][ij] = 10.0*Math.log(dpix[ii][ij])/2.30258;
		    dpix[ii][ij] -= dmin;
		    dpix[ii][ij] += 1.0;
		}
	    }
	}
	
    }
    
    /*******************************************************           
     *  void vRemoveRedPixels()                                            
     *   within all the pixels identified remove those pixels 
     *   that have significant red component
     *                                           
     ****************************************************************/ 
    
    void vRemoveRedPixels( double dred_to_blue_cut, double[][] dpix, Pixie pmax, 
                           Pixie pstart )
    {	
	int ipix;
	Pixie p = new Pixie();
	double dratio;

	for( ipix=0;ipix<m_inum_pixels;ipix++)
	{
	    p.row = m_pixel[ipix].row-pstart.row;
	    p.col = m_pixel[ipix].col-pstart.col;
	    
	    // This is the ratio of color 2 to color 0 for the same pixel, since m_color_pixel[c][i]
	    // pairs with m_pixel[i]. The 1e-33 avoids division by zero.
	    dratio = m_color_pixel[2][ipix].val/(m_color_pixel[0][ipix].val+1.e-33);
	    
	    if( dratio > dred_to_blue_cut )
	    {	
		// A zero value marks the pixel for exclusion when vResetObjectMatrix runs next.
		dpix[p.row][p.col] = 0.0;
	    }	
	}
    }
    
    /******************************************************************
     *
     *    void vFindObjects
     *
     *
     *    Searches for objects.  If found, they are put into the
     *    DeblendedArc objects.
     *
     ******************************************************************/
 
    void vFindObjects(boolean idebug )
    {	
	int ii;
	int iobject;
	int ij;
	int iobject_min_dist;
	double dmax;
	int[][] iobject_matrix = null;
	Pixie pmax = new Pixie();
	Pixie pstart = new Pixie();
	int[][] ipixel_map = null;
	int idist_min;
	Pixie[] object_max_pixel = null;

	Pixie p = new Pixie();


	// With too few pixels, m_inum_objects stays 0 and deblendedArc stays unset.
	if( m_inum_pixels < m_iregion_min_num_pix ) 
	{
	    return;
	}

       	double[][] dpix_orig;
        double[][] dpix_resd;

	// There are two separate images. dpix_orig keeps the raw values handed to vCreateObjects,
	// while dpix_resd gets red pixels zeroed and log scaling. Both calls set the same pstart and
	// pmax.
	dpix_orig = dMakeImage(pstart, pmax, m_pixel);
	dpix_resd = dMakeImage(pstart, pmax, m_pixel);

	iobject_matrix = new int[pmax.row][pmax.col];


	/* remove pixels with a large red to blue ratio */

	vRemoveRedPixels( m_dred_to_blue_pixel_cut, dpix_resd, pmax, pstart );

	// This must follow vRemoveRedPixels so the zeroed pixels become excluded (-1), and it runs
	// before the log scaling.
	vResetObjectMatrix( iobject_matrix, dpix_resd, pmax );

	/* Scale the image */

	vMakeLogImage( dpix_resd, pmax );

	if( idebug )
	{	
	    vPrintLayerSearch( dpix_resd, iobject_matrix, pmax,
			       0/*iobject*/, 
			       0 /*ilayer*/ ); ;
	}
	
	/* how many objects are on the list to be examined? */
	
	m_inum_objects = iFindNoOfObjects( pmax, dpix_resd, iobject_matrix, idebug );

	if( idebug )
	{
	    vPrintLayerSearch( dpix_resd, iobject_matrix, pmax,
			       0/*iobject*/, 
			       1 /*ilayer*/ ); 
	}
	
	/* find the maximum pixel for each object */
	
	object_max_pixel = new Pixie[m_inum_objects+1];

	for( iobject=0;iobject<=m_inum_objects;iobject++)
	{
	    object_max_pixel[iobject] = new Pixie();
	}

	// Labels are 1-based, so entry 0 of object_max_pixel is unused.
	for( iobject=1;iobject<=m_inum_objects;iobject++)
	{
	    dFindLocalMax( dpix_resd, iobject_matrix, pmax, 
			   object_max_pixel[iobject], iobject );
	}
	
	ipixel_map = new int[m_inum_pixels][m_inum_objects+1];

	for( ii=0;ii<m_inum_pixels;ii++)
	{
	    for( ij=0;ij<=m_inum_objects;ij++)
	    {
		ipixel_map[ii][ij] = 0;
	    }
	    
	    // Column 0 holds the final owner. It is -1 while no grown object covers the pixel, 0 when
	    // at least one does but the owner is not yet chosen, and later the object number. Columns
	    // 1..n flag which objects covered the pixel.
	    ipixel_map[ii][0] = -1;
	}
	
	for( iobject=1;iobject<=m_inum_objects;iobject++)
	{
	    // Each object is regrown on a freshly reset matrix, so the grown areas of different
	    // objects may overlap. The overlap is resolved below.
	    vResetObjectMatrix( iobject_matrix, dpix_resd, pmax );
	    
	    vGrowObject( iobject, object_max_pixel[iobject], pmax, dpix_resd, 
			 iobject_matrix, idebug );
	    
     
	    if( idebug ) 
	    {	
		vPrintLayerSearch( dpix_resd, iobject_matrix, pmax,
				   iobject, 
				   0 /*ilayer*/ );
	    }	
     
	    for( ii=0;ii<m_inum_pixels;ii++)
	    {
		p.row = m_pixel[ii].row - pstart.row; 
		p.col = m_pixel[ii].col - pstart.col;
		
		if( iobject_matrix[p.row][p.col] == iobject ) 
		{
		    ipixel_map[ii][iobject] = 1;
		    ipixel_map[ii][0] = 0;
		}
	    }
	}

	// Cores are now grown from each object's maximum into one shared matrix, keeping pixels
	// between 80% and 101% of that maximum. An earlier object's core keeps any pixel it reached
	// first, since only unlabelled pixels are added.
	vResetObjectMatrix( iobject_matrix, dpix_resd, pmax );

	for( iobject=1;iobject<=m_inum_objects;iobject++)
	{
	    /* characterize the objects */
	    
	    p.row = object_max_pixel[iobject].row;
	    p.col = object_max_pixel[iobject].col;
	    
	    // The seed has to be labelled before vGrowRegion.
	    iobject_matrix[p.row][p.col] = iobject;
	    
	    dmax = dpix_resd[p.row][p.col];
	    vGrowRegion( p, pmax, dpix_resd,
			 iobject_matrix, iobject, 
			 dmax*(0.80), dmax*1.01 );

	    if( idebug )
	    {
		vPrintLayerSearch( dpix_resd, iobject_matrix, pmax,
				   iobject,
				   1 /* ilayer */ );
	    }
	}       
	
	for( ii=0;ii<m_inum_pixels;ii++)
	{	
	    p.row =  m_pixel[ii].row - pstart.row;
	    p.col =  m_pixel[ii].col - pstart.col;  
	    
	    // Core membership overrides the coverage flags.
	    if( iobject_matrix[p.row][p.col] > 0 ) 
	    {
		ipixel_map[ii][0] = iobject_matrix[p.row][p.col] ;
	    }
	    
	    if( ipixel_map[ii][0] == 0 )
	    {
		// This starts above any squared distance inside the box. For a 5x5 box the bound is 50,
		// while the farthest pair of cells is 32 apart.
		idist_min = pmax.row*pmax.row + pmax.col*pmax.col;
		
		iobject_min_dist = 0;
		// The pixel goes to the nearest core among the objects whose grown area covered it. Ties
		// go to the lower object number because of the strict comparison. The matrix holds only
		// cores here, so distances are measured to cores.
		for( iobject=1;iobject<=m_inum_objects;iobject++)
		{
		    if( ipixel_map[ii][iobject] == 1 )
		    {
			int idist = iDistToObj( iobject, p, iobject_matrix, pmax );
			
			if( idist < idist_min )
			{
			    idist_min = idist;
			    iobject_min_dist = iobject;
			}
		    }
		}
		
		ipixel_map[ii][0] = iobject_min_dist;
	    }
	}
	
	for( ii=0;ii<m_inum_pixels;ii++)
	{
	    // Pixels still at -1 are not written, so vCreateObjects counts them in no object.
	    if( ipixel_map[ii][0] > 0 )
	    {
		p.row =  m_pixel[ii].row - pstart.row;
		p.col =  m_pixel[ii].col - pstart.col;  
		iobject_matrix[p.row][p.col] = ipixel_map[ii][0];
	    }
	}
	
	if( idebug )
	{
	    vPrintLayerSearch( dpix_resd, iobject_matrix, pmax,
			       0,
			       2 /* ilayer */ );
	}
	
	vCreateObjects( dpix_orig,
			iobject_matrix, pstart, pmax );

	/* Get rid of local storage */
	
	dpix_orig = null;
	dpix_resd = null;
	iobject_matrix = null;
	object_max_pixel = null;
	ipixel_map = null;
	
    }
    
    /*******************************************************************
     *
     *  void vResetObjectMatrix()
     *
     *******************************************************************/
    
    void vResetObjectMatrix( int[][] iobject_matrix, double[][] dpix, Pixie pmax )
    {
	int ii;
	int ij;

	for( ii=0;ii<pmax.row;ii++)
	{
	    for( ij=0;ij<pmax.col;ij++)
	    {
		// Positive pixels become candidates (0), and zero or negative ones are excluded (-1).
		if( dpix[ii][ij] > 0.0 )
		{  
		    iobject_matrix[ii][ij] = 0;
		}
		else
		{
		    iobject_matrix[ii][ij] = -1;
		}
	    }
	}
    }
    
    /*******************************************************************
     * int iDistToObj()
     *
     *******************************************************************/
    int iDistToObj( int iobject, Pixie p, int[][] iobject_matrix, Pixie pmax )
    {
	int ii; 
	int idist_min;
	int ij;

	/* distance to iobject */
	/* (strictly speaking, this should be done using 
	 * sets of points out from p and maybe done faster) */
	
	idist_min = pmax.row*pmax.row + pmax.col*pmax.col;

	for( ii=0;ii<pmax.row;ii++)
	{
	    for( ij=0;ij<pmax.col;ij++)
	    {
		if( iobject_matrix[ii][ij] == iobject ) 
		{
		    // A squared distance is enough for comparing. If the object has no pixels, the bound
		    // pmax.row²+pmax.col² is returned.
		    int idist = (ii-p.row)*(ii-p.row) + (ij-p.col)*(ij-p.col);
		    
		    if( idist < idist_min ) 
		    {
			idist_min = idist;
		    }
		}
	    }
	}

	return idist_min;
    }
    
    /*******************************************************************
     * int iFindNoOfObjects()
     *   How many local max are there in the augmented image?
     *
     *    pmax:  max row and col
     *    **dpix:  image array
     *    **iobject_matrix:  passed bec. of growRegion
     *
     *******************************************************************/
    
    int iFindNoOfObjects( Pixie pmax, double[][] dpix, int[][] iobject_matrix, boolean idebug )
    {
	int ii;
	int ij;
	int inum_objects;
	int inum_pixels;
	int ipixels_searched;
	
	Pixie plocalMax = new Pixie();
	
	inum_objects = 0;
	
	/* how many pixels are active? */

	ipixels_searched = 0;
	for( ii=0;ii<pmax.row;ii++)
	{
	    for( ij=0;ij<pmax.col;ij++)
	    {
		if( dpix[ii][ij] > 0.0  ) 
		{
		    ipixels_searched++;
		}
	    }
	}

	inum_pixels = 0;
	
	// Rounds continue until every positive pixel carries an object label. Each round seeds a new
	// object at the brightest unlabelled pixel and grows it.
	while( inum_pixels < ipixels_searched  ) 
	{  
	    inum_objects++; 
	    
	    dFindLocalMax( dpix, iobject_matrix, pmax, plocalMax, 0 );
	    
	    /* expand object */
	    
	    vGrowObject( inum_objects, plocalMax, pmax, dpix,  iobject_matrix, idebug );
	    
	    /* how many pixels have been identified in the image */
	    
	    inum_pixels = 0;
	    for( ii=0;ii<pmax.row;ii++)
	    {
		for( ij=0;ij<pmax.col;ij++)
		{
		    if( iobject_matrix[ii][ij] > 0 ) 
		    {
			inum_pixels++;
		    }
		}
	    }  
	}    
	
	return inum_objects;
    }    
    
    /*********************************************
     *  void vGrowObject()
     *
     *    grows object iobject from plocalMax layer by layer
     *    and marks it in iobject_matrix
     *
     *********************************************/	  
    
    void vGrowObject(int iobject, Pixie plocalMax, Pixie pmax, double[][] dpix, int[][] iobject_matrix, boolean idebug)
    {
	int ii;
	int ij;
	
	double dthreshold_max;
	double dthreshold;
	boolean istop_layers;
	double dwindow_min;
	double dwindow_max;
	int ilayer;

	double[][] dpix_copy = null;
	int[][] iobject_matrix_copy = null;

	dpix_copy = new double[pmax.row][pmax.col];
	// Working on copies leaves the caller's image untouched while pixels are flattened layer by
	// layer. Labels of other objects are copied too, and they stay nonzero, so this object never
	// takes their pixels.
	iobject_matrix_copy = new int[pmax.row][pmax.col];

	/* make copy of iobject_matrix and image; need copy for vGrowRegion */

	for( ii=0;ii<pmax.row;ii++)
	{
	    for( ij=0;ij<pmax.col;ij++)
	    {
		/* make a copy of object matrix */
		
		iobject_matrix_copy[ii][ij] = iobject_matrix[ii][ij];
		
		dpix_copy[ii][ij] = dpix[ii][ij];
	    }
	}
	
	/* maxima of image */
	
	dthreshold_max = dpix[plocalMax.row][plocalMax.col];
	
	/* layers of same intensity in order of decreasing intensity */
	
	dthreshold = (m_imax_no_layers-1)*m_dmin_layer_step;  
	
	// Example: a peak of 10 is below 21, so the first layer starts at 10-3 = 7. The next layers
	// are 4 and then 0, since 1 falls below the step.
	if( dthreshold > dthreshold_max ) 
	{
	    dthreshold = dthreshold_max - m_dmin_layer_step;
	}
	
	if( dthreshold < m_dmin_layer_step ) 
	{
	    dthreshold = 0.0;
	}
	
	istop_layers = false;
	ilayer = 1;
	// Layers run from the top threshold down in steps of m_dmin_layer_step, and the last layer is
	// at 0. With the defaults the start is (8-1)*3 = 21, giving 21, 18, ..., 3, 0: eight layers,
	// matching m_imax_no_layers.
	while( !istop_layers ) 
	{
	    
	    // The seed must carry the label before each vGrowRegion call, and the previous pass
	    // cleared it.
	    iobject_matrix_copy[plocalMax.row][plocalMax.col] = iobject;
	    
	    dwindow_min = dthreshold - m_dlayer_overlap_frac*m_dmin_layer_step;  
	    
	    if( dwindow_min < 0.0 ) 
	    {
		dwindow_min = 0.0;
	    }
	    
	    // Example with defaults: threshold 7 under a peak of 10 gives a window of [6.1, 10.9]. The
	    // 0.9 overlap is 0.30 of the 3.0 step.
	    dwindow_max = dthreshold_max + m_dlayer_overlap_frac*m_dmin_layer_step;  
	    
	    vGrowRegion( plocalMax, pmax, dpix_copy, iobject_matrix_copy, iobject, dwindow_min, dwindow_max );
	    
	    /* swap those points that are in real object in iobject_matrix_copy into
	     * new iobject_matrix 
	     */
	    
	    for( ii=0;ii<pmax.row;ii++)
	    {
		for( ij=0;ij<pmax.col;ij++)
		{
		    if( iobject_matrix_copy[ii][ij] == iobject ) 
		    {
			// Flattening claimed pixels to this layer's threshold keeps them inside the next
			// window. The next minimum is below this value and the next maximum is this value plus
			// the overlap, so the next layer grows through them rather than around them.
			dpix_copy[ii][ij] = dthreshold;

			iobject_matrix[ii][ij] = iobject_matrix_copy[ii][ij];
			
			/* Avoid counting the same object repeatedly */
			
			iobject_matrix_copy[ii][ij] = 0;           
		    }
		}
	    }
	    
	    if (dthreshold == 0) 
	    {
		istop_layers = true;
	    }
	    
	    dthreshold_max = dthreshold;
	    dthreshold -= m_dmin_layer_step;              

	    if (dthreshold < m_dmin_layer_step) 
	    {
		dthreshold = 0.0;
	    }
	    ilayer++;
	}
	
	dpix_copy = null;
	iobject_matrix_copy = null;
    }

    
    /*********************************************
     *  void vPrintLayerSearch()
     *
     *  Debugging hook; does nothing.
     * 
     *********************************************/	  
    
    void vPrintLayerSearch(double[][] dpix, int[][] iobject_matrix, Pixie  pmax, int iobject, int ilayer)
    {
    }
    
    /**********************************************************************
     * double dFindLocalMax()
     **********************************************************************/
    
    double dFindLocalMax(double[][] dpix, int[][] iobject_matrix, Pixie pmax,  Pixie plocalMax, int iobject)
    {
	int ii;
	int ij;
	double dmax;

	/* search for absolute max */
	
	plocalMax.row = 0;
	plocalMax.col = 0;
	
	dmax = dpix[plocalMax.row][plocalMax.col];
	// Only values above 0 count. If no pixel with label iobject is above 0, the result is (0,0)
	// and 0. Ties keep the first pixel in row-major order.
	dmax = 0.0;
	
	for( ii=0;ii<pmax.row;ii++)
	{
	    for( ij=0;ij<pmax.col;ij++)
	    {
		if( iobject_matrix[ii][ij] == iobject )
		{
		    if( dmax < dpix[ii][ij] ) 
		    {
			dmax = dpix[ii][ij];
			plocalMax.row = ii;
			plocalMax.col = ij;
		    }
		}
	    }
	}

	return dmax;
   
    }
    
    /***********************************************************************
     *   Create objects
     *
     *   iobject_array -> like object matrix
     *
     ***********************************************************************/
    
    void vCreateObjects(double[][] dpix, int[][] iobject_matrix, Pixie  pstart, Pixie pmax)
    {
	int[] numPixels;
	int iobject;
	int ii;
	int ij;
	int ik;
	double[][] colorPixArray = null;

	int icolor;
	Pixie pstop = new Pixie(); 
	
	numPixels = new int[m_inum_objects];
	
	// Gotta know how many pixels there are per object
	// This section will go though the image and figure how many pixels are
	// associated with each object.

	for( ik=0; ik<m_inum_objects; ++ik)
	{
		numPixels[ik] = 0;
	}

	for( ii=0; ii<pmax.row; ++ii )
	{
		for( ij=0; ij<pmax.col; ++ij )
		{
			if( iobject_matrix[ii][ij] > 0 )
			{
				// Labels 1..m_inum_objects map to index label-1, so a label must not exceed
				// m_inum_objects.
				numPixels[iobject_matrix[ii][ij]-1] = 
					numPixels[iobject_matrix[ii][ij]-1] + 1;
			}
		}
	}
	
	pstop.row = pstart.row + pmax.row - 1; 
	pstop.col = pstart.col + pmax.col - 1;
	
	deblendedArc = new DeblendedArc[m_inum_objects];

	// Make one object per object number, sized by its pixel count.
	// numPixels is then reset to zero so it can be reused as the fill
	// index for each object's pixel vector.

	for( ik=0; ik<m_inum_objects; ++ik )
	{
	    deblendedArc[ik] = new DeblendedArc( numPixels[ik] ); 
	    numPixels[ik] = 0;
	}

	// Build the object by transferring pixels from the image.

	for( ii=0; ii<pmax.row; ++ii )
	{
		for( ij=0; ij<pmax.col; ++ij )
		{
			iobject = iobject_matrix[ii][ij] - 1;

			if( iobject > -1 )
			{
				ik = numPixels[iobject];

				deblendedArc[iobject].m_pixel[ik].row = ii + pstart.row;
				deblendedArc[iobject].m_pixel[ik].col = ij + pstart.col;
				// val comes from the unscaled image, so pixels zeroed as red during the search
				// still carry their raw value here.
				deblendedArc[iobject].m_pixel[ik].val = dpix[ii][ij];

				for( icolor = 0; icolor<3; ++icolor )
				{
					// The color images are indexed in full-image coordinates, so the box offset
					// pstart is added back. dpix is indexed in box coordinates.
					colorPixArray = coloredImage[icolor].getPix();

					deblendedArc[iobject].m_color_pixel[icolor][ik].row = ii + pstart.row;
					deblendedArc[iobject].m_color_pixel[icolor][ik].col = ij + pstart.col;
					deblendedArc[iobject].m_color_pixel[icolor][ik].val = 
						colorPixArray[ii+pstart.row][ij+pstart.col];
				}

				numPixels[iobject]++;
			}
		}
	}

	for( ii=0;ii<m_inum_objects;++ii)
	{
	    // Fitting runs only after every object's pixel vector is filled.
	    deblendedArc[ii].vCurveFit();
		deblendedArc[ii].vFindColorInObject(); 
	}
		 
    }

}
