/*
 * Estimates an image's background level. init takes a weighted mean and sigma, keeps pixels within
 * two sigma, histograms the image around their mean, then narrows a bin window to three sigma
 * around an interpolated median until sigma settles. Images wider than 20 columns are reduced to
 * 20x20 blocks, and the weighted constructor takes the median of four block estimates. Each init
 * call overwrites the fields mean, sigma, hg, qscale and qzero, so after several calls they
 * describe the last block.
 */
package gov.velvetro.eag.sim.extractor;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.util.densityEstimate.Histogram;

public class Backmesh {
	public static boolean doDouble = true;
	Histogram hg;
	double mean;
	double sigma;
	double lcut;
	double hcut;
	double med;
	int npix;
	boolean isGood;
	float qscale;
	float qzero;
	
	static final int QUANTIF_NSIGMA = 5;
	static final int QUANTIF_AMIN = 4;
	static final int QUANTIF_NMAXLEVELS = 4096;
	/**
	 * step is about 0.997, so init makes roughly one histogram level per clipped pixel: 400 pixels
	 * give (int)(398.94 + 1) = 399 levels.
	 */
	static final double step = Math.sqrt(2.0 / Math.PI) * (double)QUANTIF_NSIGMA / QUANTIF_AMIN;
	static final double EPS = 0.0001;
	
	public Backmesh(PixeledImage pi) {
		if(pi.getColumnCount() > 20) {
			int dxbloc = 20;
			int dybloc = 20;
			
			//only the first block is used for large images
			PixeledImage a = new PixeledImage(pi,dxbloc,dybloc,0,0);
			med = init(a,null);
		}
		else med = init(pi,null);
	}
	
	public Backmesh(PixeledImage pi, PixeledImage weight) {
		if(pi.getColumnCount() > 20) {
			int dxbloc = 20;
			int dybloc = 20;
			
			
			PixeledImage a = new PixeledImage(pi,dxbloc,dybloc,0,0);
			PixeledImage b;
			PixeledImage c;
			PixeledImage d;
			
			init(a,weight == null ? null : new PixeledImage(weight,dxbloc,dybloc,0,0));
			// init leaves its final estimate in the field mean as well as returning it, so each
			// block's result is read from mean right after its call.
			double mean0 = mean;
			b = new PixeledImage(pi,dxbloc,dybloc,20,0);
			init(b,weight == null ? null : new PixeledImage(weight,dxbloc,dybloc,20,0));
			double mean1 = mean;
			c = new PixeledImage(pi,dxbloc,dybloc,0,20);
			init(c,weight == null ? null : new PixeledImage(weight,dxbloc,dybloc,0,20));
			double mean2 = mean;
			d = new PixeledImage(pi,dxbloc,dybloc,20,20);
			init(d,weight == null ? null : new PixeledImage(weight,dxbloc,dybloc,20,20));
			double mean3 = mean;
			
			System.out.println("mean0=" + mean0 + " mean1=" + mean1 + " mean2=" + mean2 + " mean3=" + mean3);
			
			DoubleArrayList dao = new DoubleArrayList();
			dao.add(mean0);
			dao.add(mean1);
			dao.add(mean2);
			dao.add(mean3);
			// Descriptive.median expects ascending data, hence the sort.
			dao.sort();
			// In this branch the field med is the median of the four block means; init writes a
			// local of the same name.
			med = Descriptive.median(dao);
			
			System.out.println("BACKGROUND=" + med);
		}
		else med = init(pi,weight);
	}
	
	/**
	 * Estimates the background of an image, optionally weighted.
	 * @param p input pixels
	 * @param p2 weight pixels, or null for no weighting
	 * @return the background estimate
	 */
	private double init(PixeledImage p, PixeledImage p2) {
		isGood = true;
		mean = 0.0;
		sigma = 0.0;
		double gsum = 0.0;
		for(int row = p.getRowMin(); row < p.getRowMax(); row++) {
			for(int col = p.getColumnMin(); col < p.getColumnMax(); col++) {
				double v = p.getByRowCol(row, col);
				double g = 1.0;
				if(p2 != null) {
					g = p2.getByRowCol(row, col);
				}
				mean += g*v;
				sigma += g*v*v;
				gsum += g;
			}
		
		}
		npix = p.getRowCount() * p.getColumnCount();
		mean /= gsum;
		sigma = Math.sqrt(sigma / gsum - mean*mean);
		
		// These cuts come from the weighted pass, but the second pass ignores the weights and
		// averages only the pixels inside them.
		lcut = mean - 2.0 * sigma;
		hcut = mean + 2.0 * sigma;
		
		mean = 0.0;
		sigma = 0.0;
		npix = 0;
		for(int row = p.getRowMin(); row < p.getRowMax(); row++) {
			for(int col = p.getColumnMin(); col < p.getColumnMax(); col++) {
				double v = p.getByRowCol(row, col);
				if(v >= lcut && v <= hcut) {
				    mean += v;
				    sigma += v*v;
				    npix++;
				}
			}
		}
		
		mean /= npix;
		sigma = Math.sqrt(sigma / npix - mean*mean);
		
		int nLevels = (int)(step * npix + 1.0);
		nLevels = Math.min(QUANTIF_NMAXLEVELS, nLevels);
		
		if (sigma > 0.0) qscale = (float)(QUANTIF_NSIGMA*2*sigma/nLevels);
		else qscale = 1.0f;
		qzero = (float)(mean - QUANTIF_NSIGMA * sigma);
		
		// The half-step shift centres bin i on qzero + i*qscale, so every bin index below maps
		// back to a pixel value the same way.
		double hgMin = qzero - qscale / 2.0;
		double hgMax = hgMin + nLevels * qscale;
		hg = p.getHistogram(hgMin, hgMax, nLevels);
		hcut = hg.getNBin();
		lcut = 0.0;
		// sig starts far from sig1 so the loop is entered. It stops when sig drops below 0.1 bins
		// or changes by no more than EPS relative, or after 100 passes.
		double sig = 10*(hg.getNBin()-1);
		double sig1 = 1.0;
		double mea = mean;
		double med = mean;
		int iBinLowCut  = 0; 
		int iBinHighCut = hg.getNBin() - 1;
		long wqsum = 0;
		double s;
		int n = 99;
		while (sig >= 0.1 && Math.abs(sig / sig1 - 1.0) > EPS && n >= 0) {
			sig1 = sig;
			wqsum = 0;
			s = 0;
			sig = 0;
			mea = 0;
			long lowsum = 0;
			long highsum = 0;
			int iBinLowIndex = iBinLowCut;
			int iBinHighIndex = iBinHighCut;
			// Each step takes one bin from whichever end has the smaller running sum, so the two
			// indices meet with iBinLowIndex = iBinHighIndex + 1. The same loop sums counts and
			// first and second moments in bin units.
			for(int iBin = iBinLowCut; iBin <= iBinHighCut; iBin++) {
				if(lowsum < highsum) {
					s = hg.getContents(iBinLowIndex++);
					lowsum += s;
				} else {
					s = hg.getContents(iBinHighIndex--);
					highsum += s;
				}
				s = hg.getContents(iBin);
				wqsum += s;
				
				mea += s * iBin;
				sig += s * iBin * iBin;
			}
			
			if(iBinHighIndex >= 0) {
				double temp1;
				if(hg.getContents(iBinLowIndex) > hg.getContents(iBinHighIndex)) {
					temp1 = hg.getContents(iBinLowIndex);
				}
				else 
				{
					temp1 = hg.getContents(iBinHighIndex);
				}
				// The median is the boundary iBinHighIndex + 0.5, shifted by half the sum
				// imbalance over the larger boundary bin. For example, boundary 40.5 with an
				// imbalance of 10 and a bin of 50 gives 40.6.
				med = iBinHighIndex + 0.5 + ((double)(highsum - lowsum)/(2.0*temp1));
			}
			else {
				med = 0;
			}
			
			mea /= wqsum;
			sig = sig / wqsum - mea * mea;
			sig = sig > 0 ? Math.sqrt(sig) : 0.0;
			
			double ftemp = med - 3.0 * sig;
			if(ftemp > 0) iBinLowCut = (int)(ftemp + 0.5);
			else iBinLowCut = 0;
			
			ftemp = med + 3.0 * sig;
			if(ftemp < hg.getNBin()-1) {
				if(ftemp > 0) iBinHighCut = (int)(ftemp + 0.5);
				else iBinHighCut = (int)(ftemp - 0.5);
			}
			else iBinHighCut = hg.getNBin() - 1;
			n--;
		}
		double temp1 = Math.abs(sig);
		// Take qzero 100, qscale 0.5, med 40, mea 41 and sig 10. The ratio 0.1 is below 0.3, so
		// the mode is 2.5*40 - 1.5*41 = 38.5 bins, which is 119.25 in pixel values.
		double temp3 = qzero + mea*qscale;
		double temp4 = Math.abs((mea-med)/sig);
		double temp5 = qzero + (2.5*med-1.5*mea)*qscale;
		double temp6 = qzero + med*qscale;
		
		//use the mode estimate when mean and median are close, otherwise the median
		if(temp1 > 0) {
			if(temp4 < 0.3) mean = temp5;
				else mean = temp6;
		}
		else {
			mean = temp3;
		}
		return mean;
	}

	/**
	 * @return the hg
	 */
	public Histogram getHg() {
		return hg;
	}
	
	public double getBackground() {
		return med;
	}
	
	public double getSigma() {
		// This is the standard deviation of the two-sigma-clipped pixels from the last init call,
		// in pixel units.
		return sigma;
	}
	
	public void filterBack() {
		if(sigma == 0.0) {
			sigma = 1.0;
			return;
		}
		else return;
		
	}
}
