/*
 * Splits an image into a centred grid of equal meshes and runs Backmesh's clipped-histogram
 * background estimate on each one. getBackground then reports the median of those per-mesh values.
 * The shorter constructors use one mesh covering the whole image. init fills means and isGoods for
 * every mesh, and getBackground reads only those two arrays.
 */
package gov.velvetro.eag.sim.extractor;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.util.densityEstimate.Histogram;

public class Backmesh2 {
	
	PixeledImage image;
	PixeledImage weight;
	/**
	 * Mesh height in pixels, with meshColumnSize the width; both default to the full image size.
	 */
	int meshRowSize;
	int meshColumnSize;
	int nMeshRow;
	int nMeshColumn;
	boolean [][] isGoods;
	double [][] means;

	public static boolean doDouble = true;
	
	static final int QUANTIF_NSIGMA = 5;
	static final int QUANTIF_AMIN = 4;
	static final int QUANTIF_NMAXLEVELS = 4096;
	static final double step = Math.sqrt(2.0 / Math.PI) * (double)QUANTIF_NSIGMA / QUANTIF_AMIN;
	static final double EPS = 0.0001;
	
	public Backmesh2(PixeledImage image)
	{
		this(image, null);
	}
	
	public Backmesh2(PixeledImage image, PixeledImage weight)
	{
		this(image, weight, image.getRowCount(), image.getColumnCount());
	}
	
	public Backmesh2(PixeledImage image,PixeledImage weight, int meshRowSize, int meshColumnSize)
	{
		this.image = image;
		this.weight = weight;
		this.meshRowSize = meshRowSize;
		this.meshColumnSize = meshColumnSize;
		init();
	}
	
	private void init()
	{
		// Integer division drops leftover rows and columns, and half the remainder becomes a
		// leading gutter. For example, 105 rows with 20-row meshes give 5 meshes and a gutter of
		// (105 - 100)/2 = 2, so the last 3 rows go unused.
		nMeshRow = image.getRowCount()/meshRowSize;
		nMeshColumn = image.getColumnCount()/meshColumnSize;
		int rowGutter = (image.getRowCount() - nMeshRow*meshRowSize)/2;
		int columnGutter = (image.getColumnCount() - nMeshColumn*meshColumnSize)/2;
		this.isGoods = new boolean [nMeshRow][nMeshColumn];
		this.means = new double [nMeshRow][nMeshColumn];
		for(int iMeshRow = 0; iMeshRow < nMeshRow; iMeshRow++) {
			// Bounds are offset from getRowMin and getColumnMin in the image's own coordinates;
			// rowMax and colMax are exclusive.
			int rowMin = image.getRowMin() + rowGutter + iMeshRow*meshRowSize;
			int rowMax = rowMin + meshRowSize;
			for(int iMeshColumn = 0; iMeshColumn < nMeshColumn; iMeshColumn++) {
				int colMin = image.getColumnMin() + columnGutter + iMeshColumn*meshColumnSize;
				int colMax = colMin + meshColumnSize;
				
				//start of meanTemp
				
				double mean = 0.0;
				double sigma = 0.0;
				double gsum = 0.0;
				int npix = 0;
				for(int row = rowMin; row < rowMax; row++) {
					for(int col = colMin; col < colMax; col++) {
						double v = image.getByRowCol(row, col);
						double g = 1.0;
						// A null weight counts each pixel once, and only this first pass uses
						// weights at all.
						if(weight != null) {
							g = weight.getByRowCol(row, col);
						}
						mean += g*v;
						sigma += g*v*v;
						gsum += g;
					}
		
				}
				// This value is overwritten below by the number of pixels inside the two-sigma
				// cuts.
				npix = meshRowSize*meshColumnSize;
				mean /= gsum;
				sigma = Math.sqrt(sigma / gsum - mean*mean);
		
				double lcut = mean - 2.0 * sigma;
				double hcut = mean + 2.0 * sigma;
		
				mean = 0.0;
				sigma = 0.0;
				npix = 0;
				for(int row = rowMin; row < rowMax; row++) {
					for(int col = colMin; col < colMax; col++) {
						double v = image.getByRowCol(row, col);
						if(v >= lcut && v <= hcut) {
						    mean += v;
						    sigma += v*v;
						    npix++;
						}
					}
				}
		
				mean /= npix;
				sigma = Math.sqrt(sigma / npix - mean*mean);
		
				// There is about one level per clipped pixel, capped at 4096. A 20x20 mesh that
				// keeps all 400 pixels gets 399 levels.
				int nLevels = (int)(step * npix + 1.0);
				nLevels = Math.min(QUANTIF_NMAXLEVELS, nLevels);
		
				double qscale;
				// Both quantization values are rounded through float before use. With zero sigma,
				// a unit step gives the bins a width.
				if (sigma > 0.0) qscale = (float)(QUANTIF_NSIGMA*2*sigma/nLevels);
				else qscale = 1.0;
				double qzero = (float)(mean - QUANTIF_NSIGMA * sigma);
		
				double hgMin = qzero - qscale / 2.0;
				double hgMax = hgMin + nLevels * qscale;
				// The histogram covers only this mesh, over mean ± 5 sigma with bin i centred on
				// qzero + i*qscale.
				Histogram hg = image.subPixeledImage(meshRowSize, meshColumnSize, rowMin, colMin).getHistogram(hgMin, hgMax, nLevels);
				
				hcut = hg.getNBin();
				lcut = 0.0;
				double sig = 10*(hg.getNBin()-1);
				double sig1 = 1.0;
				double mea = mean;
				double med = mean;
				int iBinLowCut  = 0; 
				int iBinHighCut = hg.getNBin() - 1;
				long wqsum = 0;
				double s;
				int n = 99;
				// This loop narrows the bin window to the interpolated median ± 3 sigma until
				// sigma stabilises, working in bin units throughout. It stops after at most 100
				// passes.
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
				double temp3 = qzero + mea*qscale;
				double temp4 = Math.abs((mea-med)/sig);
				double temp5 = qzero + (2.5*med-1.5*mea)*qscale;
				double temp6 = qzero + med*qscale;
		
				//use the mode estimate when mean and median are close, otherwise the median
				if(temp1 > 0) {
					// Bin indices become pixel values through qzero + index*qscale. A positive
					// sigma with |mean - median| under 0.3 sigma gives the mode 2.5*median -
					// 1.5*mean, otherwise the median is used. A zero sigma falls back to the mean.
					if(temp4 < 0.3) mean = temp5;
						else mean = temp6;
				}
				else {
					mean = temp3;
				}
		
				//end of meanTemp
				means[iMeshRow][iMeshColumn] = mean;
				System.out.println("Backmesh2.init:  iMeshRow=" + iMeshRow + " iMeshColumn=" + iMeshColumn + " mean=" + mean);
				// Every mesh is marked good here, so getBackground uses all of them.
				isGoods[iMeshRow][iMeshColumn] = true;
			}
		}
	}
	
	public double getBackground()
	{
		DoubleArrayList dal = new DoubleArrayList();
		for(int iMeshRow = 0; iMeshRow < nMeshRow; iMeshRow++) {
			for(int iMeshColumn = 0; iMeshColumn < nMeshColumn; iMeshColumn++) {
				if(isGoods[iMeshRow][iMeshColumn])
				{
					dal.add(means[iMeshRow][iMeshColumn]);
				}
			}
		}
		
		// Descriptive.median requires ascending order, hence the sort.
		dal.sort();
		double retval = Descriptive.median(dal);
		return retval;
	}
}
