/*
 * Thins shapes above a threshold down to one-pixel-wide lines. skeletonFilter copies the input and
 * calls skeletonPass on that copy until a pass cuts nothing. Each pass zeroes pixels below the
 * threshold, then runs two sub-passes that clear pixels whose eight-neighbour pattern marks them
 * as removable.
 */
package gov.velvetro.eag.sim.pixel.wavelet;

import gov.velvetro.eag.sim.pixie.PixieImage;

public class PixieImageFilters {
	
	/**
	 * Returns the number of pixels zeroed over both sub-passes; skeletonFilter stops once this is
	 * 0.
	 */
	private static int skeletonPass(PixieImage image, double dthreshold) {
		
		PixieImage tempImage = new PixieImage(image);
		double[][] doutpix = null;
		double[][] dimage = null;
		int[] ipix = new int[11];
		int ik, ij, ii;
		int istep;
		int isum, inum_pixel_cut;
		Pixie pmax = new Pixie();
		
		
		dimage = image.getPix();
		doutpix = tempImage.getPix();
		pmax.row = image.getRowCount();
		pmax.col = image.getColCount();
		
		
		
		
		inum_pixel_cut = 0;
		
		// Zero pixel below threshold
		for (ii=0; ii < pmax.row; ii++){
			for (ij=0; ij < pmax.col; ij++){
				if ( dimage[ii][ij] < dthreshold ){
					dimage[ii][ij] = 0.;
					doutpix[ii][ij] = 0.;
				}
			}
		}
		
		// Border rows and columns are never tested, so they are never cut here. Tests read dimage
		// and cuts go to doutpix, so a pixel cut in this sub-pass does not change its neighbours'
		// tests.
		for (ii=1; ii < pmax.row-1; ii++){
			for (ij=1; ij < pmax.col-1; ij++){
				if(dimage[ii][ij] >= dthreshold){
					for (ik=0; ik<=10; ik++) { ipix[ik] = 0; }
					// ipix[2..9] hold the neighbours clockwise from north (N, NE, E, SE, S, SW, W,
					// NW); ipix[10] repeats north to close the ring for the step count.
					if (dimage[ii][ij] >= dthreshold ) { ipix[1] = 1; }
					if (dimage[ii-1][ij] >= dthreshold ) { ipix[2] = 1; }
					if (dimage[ii-1][ij+1] >= dthreshold ) { ipix[3] = 1; }
					if (dimage[ii][ij+1] >= dthreshold ) { ipix[4] = 1; }
					if (dimage[ii+1][ij+1] >= dthreshold ) { ipix[5] = 1; }
					if (dimage[ii+1][ij] >= dthreshold ) { ipix[6] = 1; }
					if (dimage[ii+1][ij-1] >= dthreshold ) { ipix[7] = 1; }
					if (dimage[ii][ij-1] >= dthreshold ) { ipix[8] = 1; }
					if (dimage[ii-1][ij-1] >= dthreshold ) { ipix[9] = 1; }
					if (dimage[ii-1][ij] >= dthreshold ) { ipix[10] = 1; }
					
					
					
					
					isum = 0;
								
					for (ik=2; ik<=9; ik++) { isum = isum + ipix[ik]; }
					
					// Example: with N, NE and E set, isum is 3 and there is one 0-to-1 step (NW to
					// N). S and W are clear, so both products are 0 and the pixel is cut.
					if (2 <= isum && isum <= 6 ){
						istep = 0;
						for (ik=2; ik<=9; ik++) {
							if (ipix[ik] == 0 && ipix[ik+1] == 1 ){istep++;}
						}
						if (istep == 1 && ipix[2]*ipix[4]*ipix[6] == 0 && ipix[4]*ipix[6]*ipix[8] == 0 ){
							doutpix[ii][ij] = 0.;
							inum_pixel_cut++;
						}
					}
				}
			}
		}
		
		// Copy the first sub-pass result back so the second sub-pass starts from it.
		for (ii=0; ii< pmax.row; ii++){
			for (ij=0; ij < pmax.col; ij++){
				dimage[ii][ij] = doutpix[ii][ij];
			}
		}
	
		for (ii=1; ii< pmax.row-1; ii++){
			for (ij=1; ij < pmax.col-1; ij++){
				if ( doutpix[ii][ij] >= dthreshold){
					for (ik=0; ik<=10;++ik){ipix[ik]=0;}
					if( doutpix[ii][ij] >= dthreshold){ipix[1] = 1;}
					if( doutpix[ii-1][ij] >= dthreshold){ipix[2]=1;}
					if( doutpix[ii-1][ij+1] >= dthreshold){ipix[3]=1;}
					if( doutpix[ii][ij+1] >= dthreshold){ipix[4]=1;}
					if( doutpix[ii+1][ij+1] >= dthreshold){ipix[5]=1;}
					if( doutpix[ii+1][ij]  >= dthreshold){ipix[6]=1;}
					if( doutpix[ii+1][ij-1] >= dthreshold){ipix[7]=1;}
					if( doutpix[ii][ij-1] >= dthreshold){ipix[8]=1;}
					if( doutpix[ii-1][ij-1] >= dthreshold){ipix[9]=1;}
					if( doutpix[ii-1][ij] >= dthreshold){ipix[10]=1;}
					
					isum = 0;
					for (ik=2; ik<=9; ++ik){isum=isum+ipix[ik];}
					if (2 <= isum && isum <= 6) {
						istep = 0;
						for (ik=2; ik<=9; ++ik){
							if ( ipix[ik] == 0 && ipix[ik+1] == 1 ){istep = istep+1;}
						}
						// Same tests, but with the products N·E·W and N·S·W; here the tests read
						// doutpix and the cuts go to dimage.
						if (istep == 1 && ipix[2]*ipix[4]*ipix[8] == 0 && ipix[2]*ipix[6]*ipix[8] == 0){
							dimage[ii][ij] = 0.;
							inum_pixel_cut++;
						}
					}
				}
			}
		}
				
		tempImage = null;
		return inum_pixel_cut;
		
	}
	
	public static PixieImage skeletonFilter(PixieImage inputImage,  double dthreshold) {
		PixieImage outputImage = new PixieImage(inputImage);
		int inum_pixel_cut;
		
		inum_pixel_cut = 1;
		
		while (inum_pixel_cut > 0 ) {
			inum_pixel_cut = skeletonPass(outputImage, dthreshold);
		}
		return outputImage;
	}
	
}
