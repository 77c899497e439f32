package gov.velvetro.eag.sim.pixie;

import gov.velvetro.eag.sim.pixel.wavelet.Pixie;

/**
 * Skeleton (thinning) filter for PixieImages.  It takes a standard
 * PixieImage as input and returns a new PixieImage that represents
 * the filtered image.  Note that the input PixieImage is NOT changed,
 * because skeletonFilter works on a copy of it.
 * 
 * Notes on memory usage: each pass of the skeleton filter duplicates
 * the image it works on.
 */
public class PixieImageFilters {

	   /**
	    * Runs one thinning pass over image and changes it in place. The pass has two
	    * sub-iterations, and the return value is the number of pixels removed by both. Zero means
	    * nothing is left to thin.
	    */
	   private static int skeletonPass(PixieImage image, double dthreshold)
	   {    	   
		       // Working copy that receives the first sub-iteration's cuts while the tests keep
		       // reading the unchanged dimage. A pixel cut during the scan therefore never affects
		       // its neighbours' tests in the same sub-iteration.
		       PixieImage tempImage = new PixieImage( image );
		    
		       int num_pixel_cut = 0; 
		       double[][] doutpix = null;	     
		       double[][] dimage = null; 
		       // Index 0 is unused and 1 is the centre pixel. Indices 2 to 9 are the neighbours,
		       // clockwise from north. Index 10 repeats north so the step count can wrap from
		       // northwest back to north.
		       int[] ipix = new int[11];
		       Pixie pmax = new Pixie();
		      
		       dimage = image.getPix();
		       doutpix = tempImage.getPix();
		       pmax.setRow( image.getRowCount() );
		       pmax.setCol( image.getColCount() );
		       
		       //Set every pixel below threshold to zero in both the
		       //input and the working output image:
		       for( int ii=0; ii < pmax.getRow(); ii++) 
		       {
		    	   for( int ij=0; ij < pmax.getCol(); ij++)
		    	   {
		    		  // Below-threshold values are zeroed in the caller's image as well as the
		    		  // copy, so later passes see exact zeros.
		    		  if( dimage[ii][ij] < dthreshold )
		    		  {
		    			dimage[ii][ij] = 0.0e0;
		    			doutpix[ii][ij] = 0.0e0;
		    		  }
		    	   } 
		       }
		   
		       //Run the summation loop to determine how many pixels get cut and
	           //assign the output image pixels that pass the test to their proper
	           //place in the output image. A vector ipix of above-threshold flags
	           //is built for the pixel and its eight neighbors; the neighbor sum
	           //and the number of 0-to-1 steps around the pixel
	           //(ipix(2) to ipix(10)) decide whether it is cut.
		       for( int ii=1; ii < pmax.getRow() - 1; ii++)  //Should be 1 to ny-1
		       {
		    	   // Border rows and columns have no full set of eight neighbours, so they are
		    	   // never tested and never cut.
		    	   for( int ij=1; ij < pmax.getCol() - 1; ij++)   //Should be 1 to nx-1
		    	   {
		    		  if( dimage[ii][ij] >= dthreshold )
		    		  {
		    			  for( int ik=0; ik <= 10; ik++)
		    			  { 
		    				  ipix[ik] = 0;
		    			  }
		    			  //CALL THE CURRENT PIXEL
			    		  if( dimage[ii][ij] >= dthreshold )
			    		   {
			    			  ipix[1] = 1; 
			    		   }
			    		  //CALL THE PIXEL NORTH
			    		   if( dimage[ii-1][ij] >= dthreshold )
			    		   {
			    			  ipix[2] = 1; 
			    		   }
			    		  //CALL THE PIXEL NORTHEAST
                           if( dimage[ii-1][ij+1] >= dthreshold )
                           {
			    			 ipix[3] = 1; 
                           }
                          //CALL THE PIXEL EAST
                           if( dimage[ii][ij+1] >= dthreshold )
                           {
			    			   ipix[4] = 1; 
                           }
                           
                          //CALL THE PIXEL SOUTHEAST
                           if( dimage[ii+1][ij+1] >= dthreshold )
                           {
			    			  ipix[5] = 1; 
                           }
                            
                          //CALL THE PIXEL SOUTH...
                           if( dimage[ii+1][ij] >= dthreshold   )
                           {
			    			   ipix[6] = 1; 
                           }
                       
                           //CALL THE PIXEL SOUTHWEST...
                            if( dimage[ii+1][ij-1] >= dthreshold  )
                            {
                                ipix[7] = 1;
                            }
                              
                           //CALL THE PIXEL WEST...
                            if ( dimage[ii][ij-1] >= dthreshold )
                            {
			    			    ipix[8] = 1; 
			    			}
			    		   
			    		   //CALL THE PIXEL NORTHWEST...                                 
                           if ( dimage[ii-1][ij-1] >= dthreshold )
                           {
			    			   ipix[9] = 1; 
                           }
                            
                           //PX(10) = PX(2)
                           if (dimage[ii-1][ij] >= dthreshold )
                           {
                        	   ipix[10] = 1;
                           }    			   
      			    	   //Test of sum condition (2-6 ispix)
      			    	   int isum = 0;
      			    	   // isum is the number of set neighbours, 0 to 8. Fewer than two (an end
      			    	   // point or isolated pixel) or more than six (an interior pixel) keeps
      			    	   // the pixel.
      			    	   for( int ik=2; ik <= 9; ik++)
      			    	   {
      			    		     isum = isum + ipix[ik];
      			    	   }
      			    	   if( 2 <= isum && isum <= 6 )
      			    	   {
      			    		  //Now test for steps to unity around pixel ...
      			    		   int istep = 0;
      			    		   // Counts 0-to-1 steps over the pairs (2,3) through (9,10). With
      			    		   // north, northeast and east set and the rest clear, only 9 to 10
      			    		   // steps up, so istep is 1 and removing the pixel keeps the set
      			    		   // neighbours in one connected run.
      			    		   for( int ik=2; ik <= 9; ik++ )
      			    		   {
      			    			   if( ( ipix[ik] == 0 ) && (ipix[ik+1] == 1) )
      			    			   {
      			    				   istep++;
      			    			   }
      			    		   }
      			    		   // At least one of north, east and south, and at least one of east,
      			    		   // south and west, must be clear. In the example above, south and
      			    		   // west are clear, so the pixel is cut.
      			    		   if( ( istep == 1 ) && ( ipix[2]*ipix[4]*ipix[6] == 0) &&
      			    			   ( ipix[4]*ipix[6]*ipix[8] == 0) )
      			    		   {
    			    			    //withdraw the value from the output image because this is marked for cutting
    			    			    doutpix[ii][ij] = 0.0e0;
    			    			    num_pixel_cut++;  //keep track of how many pixels we cut out
      			    		   }
      			    	 }
		    		  }
		    	   }
		       }
		       
		       //Now copy the templated output image pixels into the original image...
		       for ( int ii=0; ii < pmax.getRow(); ii++)
		       {
		    	   for( int ij=0; ij < pmax.getCol(); ij++)
		    	   {
		    		   // Brings the first sub-iteration's result into dimage, so the second
		    		   // sub-iteration can cut into dimage while it tests the now-fixed doutpix.
		    		   dimage[ii][ij] = doutpix[ii][ij];  
		    	   }
		       }
 		    	  
		    	     	   
		       //This section of code deals with the second iteration over
		       //the data set and it is dealt with mirroring the previous
		       //iteration for further pixel cutting.. 
		       for( int ii=1; ii < pmax.getRow() - 1; ii++) 
		       {
		    	   for( int ij=1; ij < pmax.getCol() - 1; ij++)
		    	   {
		    		   // The roles swap here: tests read doutpix and cuts go to dimage, so cuts in
		    		   // this scan also never feed back into it.
		    		   if( doutpix[ii][ij] >= dthreshold )  //Now set ispix(1) over pixel array...
		    		   {
		    			   //Initialize output sum pixel vector to zero:
               	           for( int ik=0; ik <= 10; ik++  )
		    		       {
			    			   ipix[ik] = 0;
               	       	   }
         	               	   
		    		   
		    			   //CALL THE CURRENT PIXEL
		    			   if( doutpix[ii][ij] >= dthreshold )
		    			   {
			    			     ipix[1] = 1; 
		    			   }
         	     		   
		    			   //CALL THE PIXEL NORTH
		    			   if( doutpix[ii-1][ij] >= dthreshold )
		    			   {
			    			   ipix[2] = 1; 
		    			   }
         	        	   
		    			   //CALL THE PIXEL NORTHEAST
		    			   if( doutpix[ii-1][ij+1] >= dthreshold )
		    			   {
			    			   ipix[3] = 1; 
		    			   }
		    			   //CALL THE PIXEL EAST
		    			   if( doutpix[ii][ij+1] >= dthreshold )
		    			   {
			    			   ipix[4] = 1; 
		    			   }
		    			   
		    			   //CALL THE PIXEL SOUTHEAST
		    			   if( doutpix[ii+1][ij+1] >= dthreshold )
		    			   {
			    			   ipix[5] = 1; 
		    			   }
		    			   //CALL THE PIXEL SOUTH
		    	           if ( doutpix[ii+1][ij] >= dthreshold )
		    			   {
			    			   ipix[6] = 1; 
		    			   }
		    			   //CALL THE PIXEL SOUTHWEST
		    			   if( doutpix[ii+1][ij-1] >= dthreshold  )
		    			   {
                               ipix[7] = 1;
		    			   }
         	        		  
		    			   //CALL THE PIXEL WEST
		    			   if( doutpix[ii][ij-1] >= dthreshold )
		    			   {
			    			    ipix[8] = 1; 
		    			   }
		    			   //CALL THE PIXEL NORTHWEST
		    		       if( doutpix[ii-1][ij-1] >= dthreshold )
		    			   {
			    			   ipix[9] = 1; 
		    			   }
		    			   //PX(10) = PX(2)
		    			   if( doutpix[ii-1][ij] >= dthreshold )
		    			   {
			    			   ipix[10] = 1; 
		    			   }
         	      	    	   
		    			   //Test of sum condition (2-6 ispix)
		    			   int isum = 0;
		    			   for( int ik=2; ik <= 9; ik++   )
		    			   {
			    		     isum = isum + ipix[ik];
		    		       }
		    			   if ( 2 <= isum && isum <= 6 )
		    			   {
		    				   //Now test for steps to unity around pixel ...
		    				   int istep = 0;
		    				   for( int ik=2; ik <= 9; ik++)
		    				   {
		    					   if( ipix[ik] == 0 && ipix[ik+1] == 1 )
		    					   {
		    						   istep++;
		    					   }
		    				   }
		    			   
		    				   //Test for second condition to withdraw pixel:
		    				   if( ( istep == 1 ) && (ipix[2]*ipix[4]*ipix[8] == 0) &&
		    						( ipix[2]*ipix[6]*ipix[8] == 0) )
		    				   {
		    			           dimage[ii][ij] = 0.0e0; 
		    			           num_pixel_cut++; 
		    				   }
		    			   }
		    		   }
		    	   }
		       }
          
		       //Release the temporary working image.
		       tempImage = null;
		       
		       // Sum of the cuts from both sub-iterations. The caller keeps calling this method
		       // until the sum is 0.
		       return num_pixel_cut;
	   }	   

	   /** 
	    * A skeletonFilter.  Use above threshold
	    * single pixel considerations + recursive test.
	    * 
	    * @param inputImage - a pixelization of part of the sky
	    * @param dthreshold - the value to cut image at
	    * @return a redundant image representing the skeleton of the original
	    */
	   public static PixieImage skeletonFilter( PixieImage inputImage, double dthreshold )
	   {
		   
		   // Starts at 1 so the loop runs at least one pass.
		   int num_pixel_cut = 1;
		   // Every pass works on this copy, so inputImage is never modified.
		   PixieImage outputImage = new PixieImage( inputImage );
		   
		   //Loop to keep laying cut at the increased level until there is
		   //nothing more to cut away.
		   while( num_pixel_cut > 0 )   
		   {
			   
		       // Pass the image through the skeleton creator in a loop until the
		       // interior is "hollow".. 
			   num_pixel_cut = skeletonPass( outputImage, dthreshold );   
		   }
		  
		   return outputImage;
		   
	   }
}
