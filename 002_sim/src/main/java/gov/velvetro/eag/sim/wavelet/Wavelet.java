package gov.velvetro.eag.sim.wavelet;

import gov.velvetro.eag.sim.pixie.PixieImage;
import gov.velvetro.eag.sim.pixie.PixieImageException;

import java.io.File;

/**
 *  wavelet tools for PixieImage; simple objects are used since this code
 *  was developed from C code.
 */
public class Wavelet
/*------------------------------------------------------------------------*/ {
	// class data
	// initialized in constructor

	/**
	 * maximum level to process wavelet image
	 */
	private int scaleMax;

	/**
	 * array for wavelet image level radial number of pixels to average before
	 * filtering with Wavelet.scaleSigmaCut the value 0 represents a single pixel
	 * rather than no action
	 */
	private int[] radiusAvg = new int[10];

	/**
	 * hard edge (else soft edge) to threshold wavelet images
	 */
	private boolean hardEdge;

	/**
	 * array for wavelet filtering (keep pixels with value times standard deviation
	 * above mean) for each wavelet image level 1,2,3,4 represent increasing
	 * scale
	 */
	private double[] scaleSigmaCut = new double[10];

	/**
	 * 257 is 2*128+1, the length of the widest residual kernal at level 8.
	 */
	private int KERNAL_SIZE = 257;

	/**
	 * constructor creates default wavelet object.
	 */
	public Wavelet()
	/*-----------------------------------------------------------------------*/
	{
		for (int ii = 0; ii < 10; ii++) {
			scaleSigmaCut[ii] = 0.0;
			radiusAvg[ii] = 0;
		}
		// With the default scaleMax of 2, index 3 serves the residual: cut 1.0, radius 0.
		scaleSigmaCut[0] = 3.0;
		scaleSigmaCut[1] = 1.0;
		scaleSigmaCut[2] = 1.0;
		scaleSigmaCut[3] = 1.0;
		scaleSigmaCut[4] = 1.0;

		radiusAvg[0] = 1;
		radiusAvg[1] = 2;
		radiusAvg[2] = 4;
		radiusAvg[3] = 0;
		radiusAvg[4] = 0;
		scaleMax = 2;
		hardEdge = true;
	}

	/**
	 * constructor creates object from existing object.
	 */
	public Wavelet(Wavelet wavecopy)
	/*-----------------------------------------------------------------------*/
	{
		for (int ii = 0; ii < 10; ii++) {
			// Indices 0 to 9 are always in range, so the getters' -1 is never copied.
			this.scaleSigmaCut[ii] = wavecopy.getScaleSigmaCut(ii);
			this.radiusAvg[ii] = wavecopy.getRadiusAvg(ii);
		}
		this.hardEdge = wavecopy.getHardEdge();
		this.scaleMax = wavecopy.getScaleMax();
	}

	/**
	 * wave filter a PixieImage input will not be altered.
	 *
	 * @param inputImage
	 *            PixieImage to be wave filtered.
	 */
	public PixieImage waveFilter(PixieImage inputImage)
	/*------------------------------------------------------------------------*/
	{
		PixieImage outputImage = null;
		PixieImage[] waveletImages = null;
		double[][] outputPixelArray = null;
		double[][] waveletPixelArray = null;

		double imageNoiseSigma, imageNoiseMean;
		double inputImageNoiseSigma, inputImageNoiseMean;

		double[] noiseMeanSigma = inputImage.findNoiseMeanSigma();
		inputImageNoiseMean = noiseMeanSigma[0];
		inputImageNoiseSigma = noiseMeanSigma[1];

		// The input is shifted and scaled in place to zero noise mean and unit sigma, so the
		// wavelet images and the cuts are in sigma units. It is put back only at the end of this
		// method, so nothing else may read it in between.
		inputImage.rescalePixels(1.0, -inputImageNoiseMean);
		inputImage.rescalePixels(1.0 / inputImageNoiseSigma, 0.0);
		int nrows = inputImage.getRowCount();
		int ncols = inputImage.getColCount();
		// The copy takes its size from the input and is zeroed below, since the levels only add
		// into it.
		outputImage = new PixieImage(inputImage);
		outputPixelArray = outputImage.getPix();

		for (int ii = 0; ii < nrows; ii++) {
			for (int ij = 0; ij < ncols; ij++) {
				outputPixelArray[ii][ij] = 0.0;
			}
		}

		waveletImages = multipleWaveletTransform(inputImage);

		for (int scale = 0; scale <= scaleMax; scale++) {
			// get center image
			waveletPixelArray = waveletImages[scale].getPix();

			noiseMeanSigma = waveletImages[scale].findNoiseMeanSigma();
			imageNoiseSigma = noiseMeanSigma[1];

			for (int ii = 0; ii < nrows; ii++) {
				for (int ij = 0; ij < ncols; ij++) {
					double davg = nearNeighborAvg(waveletPixelArray, nrows, ncols, ii, ij, radiusAvg[scale], true);
					// A detail pixel passes when the mean absolute value in its window reaches cut
					// times that level's sigma. Soft edge shrinks toward zero: with cut 1 and
					// sigma 2, a value of 5 adds 3 and a value of -5 adds -3.
					if (davg >= scaleSigmaCut[scale] * imageNoiseSigma) {
						if (hardEdge == true) {
							outputPixelArray[ii][ij] = outputPixelArray[ii][ij] + waveletPixelArray[ii][ij];
						} else {
							if (waveletPixelArray[ii][ij] > 0.0) {
								outputPixelArray[ii][ij] = outputPixelArray[ii][ij] + waveletPixelArray[ii][ij]
										- scaleSigmaCut[scale] * imageNoiseSigma;
							} else {
								outputPixelArray[ii][ij] = outputPixelArray[ii][ij] + waveletPixelArray[ii][ij]
										+ scaleSigmaCut[scale] * imageNoiseSigma;
							}
						}
					}
				}
			}
		}

		// get residual wavelets
		waveletPixelArray = waveletImages[scaleMax + 1].getPix();

		noiseMeanSigma = waveletImages[scaleMax + 1].findNoiseMeanSigma();
		imageNoiseMean = noiseMeanSigma[0];
		imageNoiseSigma = noiseMeanSigma[1];

		for (int ii = 0; ii < nrows; ii++) {
			for (int ij = 0; ij < ncols; ij++) {
				double davg = nearNeighborAvg(waveletPixelArray, nrows, ncols, ii, ij, radiusAvg[scaleMax + 1], false);

				// The residual compares its signed average minus its own noise mean. A pixel that
				// fails is set to that mean, which discards the detail sums already added to it.
				if (davg - imageNoiseMean >= scaleSigmaCut[scaleMax + 1] * imageNoiseSigma) {
					if (hardEdge == true) {
						outputPixelArray[ii][ij] = outputPixelArray[ii][ij] + waveletPixelArray[ii][ij];
					} else {
						if (waveletPixelArray[ii][ij] > 0.0) {
							outputPixelArray[ii][ij] = outputPixelArray[ii][ij] + waveletPixelArray[ii][ij]
									- scaleSigmaCut[scaleMax + 1] * imageNoiseSigma + imageNoiseMean;
						} else {
							outputPixelArray[ii][ij] = outputPixelArray[ii][ij] + waveletPixelArray[ii][ij]
									+ scaleSigmaCut[scaleMax + 1] * imageNoiseSigma - imageNoiseMean;
						}
					}
				} else {
					// zero wavelet data
					outputPixelArray[ii][ij] = imageNoiseMean;
				}
				// The output never drops below the residual noise mean.
				if (outputPixelArray[ii][ij] < imageNoiseMean) {
					outputPixelArray[ii][ij] = imageNoiseMean;
				}
			}
		}

		// help garbage collection
		waveletImages = null;
		System.gc();

		inputImage.rescalePixels(inputImageNoiseSigma, 0.0);
		inputImage.rescalePixels(1.0, inputImageNoiseMean);

		// Undo the scale first and then the shift, the reverse of the normalizing order, so the
		// result is in the input's units.
		outputImage.rescalePixels(inputImageNoiseSigma, 0.0);
		outputImage.rescalePixels(1.0, inputImageNoiseMean);

		return outputImage;
	}

	/**
	 * wave filter a PixieImage File.
	 *
	 * @param inputFile
	 *            PixieImage File to be wave filtered.
	 */
	public PixieImage waveFilter(File inputFile) throws PixieImageException
	/*------------------------------------------------------------------------*/
	{
		PixieImage inputImage = new PixieImage(inputFile);

		return waveFilter(inputImage);
	}

	/**
	 * wave filter a PixieImage File and write output to FITS file.
	 *
	 * @param inputFile
	 *            PixieImage File to be wave filtered.
	 * @param outputFile
	 *            Outut FITS file.
	 */
	public void waveFilterToFile(File inputFile, File outputFile, boolean shortFormat)
			throws PixieImageException
	/*------------------------------------------------------------------------*/
	{
		PixieImage inputImage = new PixieImage(inputFile);
		PixieImage outputImage = this.waveFilter(inputImage);
		outputImage.writeToFitsFile(outputFile, shortFormat);
	}

	/**
	 * wave transform a PixieImage.
	 *
	 * @param inputImage
	 *            PixieImage to be transformed.
	 */
	public PixieImage[] multipleWaveletTransform(PixieImage inputImage)
	/*------------------------------------------------------------------------*/
	{
		double[][] kernal = null;
		PixieImage[] waveletImage = null;

		// This holds scaleMax+1 detail images, with the residual at the last index.
		waveletImage = new PixieImage[scaleMax + 2];

		// One buffer is reused for every level. Only its top-left nkernLen square is valid after
		// each kernal call, and that is all convolution reads.
		kernal = new double[KERNAL_SIZE][KERNAL_SIZE];
		for (int scale = 0; scale <= scaleMax; scale++) {
			int nkernLen = waveletKernal(scale, kernal);
			waveletImage[scale] = convolution(inputImage, kernal, nkernLen);
		}

		int nkernLen = residualWaveletKernal(scaleMax + 1, kernal);
		waveletImage[scaleMax + 1] = convolution(inputImage, kernal, nkernLen);

		return waveletImage;
	}

	/**
	 * wave transform a PixieImage File.
	 *
	 * @param inputFile
	 *            PixieImage File to be wave transformed.
	 */
	public PixieImage[] multipleWaveletTransform(File inputFile) throws PixieImageException
	/*------------------------------------------------------------------------*/
	{
		PixieImage inputImage = new PixieImage(inputFile);

		return multipleWaveletTransform(inputImage);
	}

	/**
	 * wave transform a PixieImage File and write output to FITS files.
	 *
	 * @param inputFile
	 *            PixieImage File to be wave transformed.
	 * @param outputFileDirectory
	 *            Outut FITS Files Directory.
	 */
	public void multipleWaveletTransformToFile(File inputFile, File outputFileDirectory,
			boolean shortFormat) throws PixieImageException
	/*------------------------------------------------------------------------*/
	{
		String delim = System.getProperty("file.separator");
		PixieImage inputImage = new PixieImage(inputFile);
		PixieImage[] outputImage = this.multipleWaveletTransform(inputImage);
		for (int ii = 0; ii <= this.getScaleMax(); ii++) {
			// Files are written into outputFileDirectory as wave0.fit through
			// waveN.fit, plus wave_resd.fit.
			String outputfileName = outputFileDirectory.getPath() + delim + "wave" + Integer.toString(ii) + ".fit";
			outputImage[ii].writeToFitsFile(outputfileName, shortFormat);
		}

		String outputfileName = outputFileDirectory.getPath() + delim + "wave_resd.fit";
		outputImage[this.getScaleMax() + 1].writeToFitsFile(outputfileName, shortFormat);
	}

	/**
	 * private method to generate a kernal (up to 257x257) for the wavelet at
	 * level scale: the difference between the residual kernals of levels
	 * scale and scale+1. Returns the kernal length.
	 */
	private int waveletKernal(int scale, double[][] kernal) {
		double[][] kernalSmall = null;

		kernalSmall = new double[KERNAL_SIZE][KERNAL_SIZE];
		int nkernLenSmall = residualWaveletKernal(scale, kernalSmall);
		int nkernLen = residualWaveletKernal(scale + 1, kernal);

		// The smaller kernal is centered in the larger one: scale 1 pairs lengths 3 and 5, giving
		// offset 1.
		int offset = (nkernLen - nkernLenSmall) / 2;

		for (int ii = 0; ii < nkernLen; ii++) {
			for (int ij = 0; ij < nkernLen; ij++) {
				// Negate the coarser smoothing, then add the finer one, so the result is fine
				// minus coarse.
				kernal[ii][ij] = -kernal[ii][ij];
			}
		}
		for (int ii = 0; ii < nkernLenSmall; ii++) {
			for (int ij = 0; ij < nkernLenSmall; ij++) {
				kernal[ii + offset][ij + offset] += kernalSmall[ii][ij];
			}
		}
		return nkernLen;
	}

	/**
	 * private method to generate a kernal (up to 257x257) for the residual
	 * wavelet at the given level; levels above 8 give a zero 3x3 kernal.
	 * The kernal is the outer product of a one dimensional triangular
	 * kernal with itself. Returns the kernal length.
	 */
	private int residualWaveletKernal(int narg_scale, double[][] dkernal) {
		double[] kernal1d = null;
		int nkernLen;
		int radius;
		double dnorm;

		kernal1d = new double[KERNAL_SIZE];
		// general limit
		if (narg_scale > 8) {
			nkernLen = 3;
			for (int ii = 0; ii < nkernLen; ii++) {
				for (int ij = 0; ij < nkernLen; ij++) {
					dkernal[ii][ij] = 0.0;
				}
			}
			return nkernLen;
		}
		// Scale 0 is a single tap of 1, which leaves the image unchanged. For scale s of 1 or
		// more, radius is 2^(s-1), length 2^s+1 and dnorm 1/(2*radius). Scale 2 gives length 5
		// with taps 0.125, 0.1875, 0.25, 0.1875, 0.125. Scale 8 gives 257, the full buffer.
		if (narg_scale == 0) {
			radius = 0;
			dnorm = 1.0;
		} else {
			radius = 1;
			if (narg_scale > 1) {
				for (int ii = 2; ii <= narg_scale; ii++) {
					// multiply by two
					radius = radius * 2;
				}
			}
			dnorm = 2.0 * radius;
			dnorm = 1.0 / dnorm;
		}
		nkernLen = 2 * radius + 1;

		if (narg_scale == 0) {
			dkernal[0][0] = dnorm;
			return nkernLen;
		}

		for (int ii = -radius; ii <= radius; ii++) {
			double dwavelet = waveletMother((double) (ii) * dnorm);
			kernal1d[ii + radius] = dwavelet * dnorm;
		}

		for (int ii = -radius; ii <= radius; ii++) {
			for (int ij = -radius; ij <= radius; ij++) {
				dkernal[ii + radius][ij + radius] = kernal1d[ii + radius] * kernal1d[ij + radius];
			}
		}

		return nkernLen;
	}

	/**
	 * private method to generate the triangular (hat) mother wavelet.
	 */
	private double waveletMother(double progenitor) {
		double mother;
		if (progenitor <= -1.0) {
			mother = 0.0;
		} else if (progenitor <= 0.0) {
			mother = progenitor + 1.0;
		} else if (progenitor <= 1.0) {
			mother = 1.0 - progenitor;
		} else {
			mother = 0.0;
		}
		return mother;
	}

	/**
	 * private convolution of input image with kernal.
	 *
	 * private convolution of input image with kernal with periodic boundry
	 * conditions
	 */
	private PixieImage convolution(PixieImage inputImage, double[][] kernal, int nkernLen) {
		PixieImage outputImage = null;
		double[][] inputPixelArray = null;
		double[][] outputPixelArray = null;

		int nrows = inputImage.getRowCount();
		int ncols = inputImage.getColCount();

		outputImage = new PixieImage(inputImage);
		inputPixelArray = inputImage.getPix();
		outputPixelArray = outputImage.getPix();

		// assume odd sized kernal
		int nkernLen2 = nkernLen / 2;

		for (int ii = 0; ii < nrows; ii++) {
			for (int ij = 0; ij < ncols; ij++) {
				outputPixelArray[ii][ij] = 0.0;
				for (int ik = 0; ik < nkernLen; ik++) {
					int iispot = ii - nkernLen2 + ik;
					// periodic boundry conditions
					while (iispot >= nrows) {
						iispot -= nrows;
					}
					while (iispot < 0) {
						iispot += nrows;
					}
					for (int il = 0; il < nkernLen; il++) {
						int ijspot = ij - nkernLen2 + il;
						// periodic boundry conditions
						while (ijspot >= ncols) {
							ijspot -= ncols;
						}
						while (ijspot < 0) {
							ijspot += ncols;
						}
						// square kernal
						outputPixelArray[ii][ij] += kernal[ik][il] * inputPixelArray[iispot][ijspot];
					}
				}
			}
		}

		return outputImage;
	}

	/**
	 * private -- get average (absolute if absFlag) value in image over given radius.
	 */
	private double nearNeighborAvg(double[][] dpix, int nrows, int ncols, int irow, int icol, int iradius,
			boolean absFlag) {
		double dcount;
		double dsum = 0.0;
		int iradius2 = iradius;
		dcount = 0.0;
		// A negative radius is treated as 0, meaning the single pixel.
		if (iradius2 < 0) {
			iradius2 = 0;
		}
		// The window is clipped at the image edges, not wrapped as in convolution. Radius 1 at a
		// corner averages 4 pixels. The center pixel is always counted, so dcount is at least 1.
		for (int ik = -iradius2; ik <= iradius2; ik++) {
			int im = irow + ik;
			if (0 <= im && im < nrows) {
				for (int il = -iradius2; il <= iradius2; il++) {
					int in = icol + il;
					if (0 <= in && in < ncols) {
						if (absFlag) {
							dsum += Math.abs(dpix[im][in]);
						} else {
							dsum += dpix[im][in];
						}
						dcount += 1.0;
					}
				}
			}
		}
		dsum = dsum / dcount;

		return dsum;
	}

	// get and set methods
	/**
	 * maximum level to process wavelet image.
	 */
	public void setScaleMax(int newScaleMax) {
		scaleMax = newScaleMax;
		// The level is clamped to the range 1 to 7.
		if (scaleMax > 7) {
			scaleMax = 7;
		}
		if (scaleMax < 1) {
			scaleMax = 1;
		}
	}

	/**
	 * maximum level to process wavelet image.
	 */
	public int getScaleMax() {
		return scaleMax;
	}

	/**
	 * hard edge (else soft edge) to threshold wavelet images.
	 */
	public void setHardEdge(boolean newHardEdge) {
		hardEdge = newHardEdge;
	}

	/**
	 * hard edge (else soft edge) to threshold wavelet images.
	 */
	public boolean getHardEdge() {
		return hardEdge;
	}

	/**
	 * array for wavelet filtering (keep pixels with value times standard
	 * deviation above mean) for each wavelet image level.
	 */
	public void setScaleSigmaCut(int index, double newScaleSigmaCut) {
		// An out-of-range index or a negative value is ignored silently, so -1 from the getter
		// marks only a bad index.
		if (0 <= index && index < 10 && newScaleSigmaCut >= 0.0) {
			scaleSigmaCut[index] = newScaleSigmaCut;
		}
	}

	/**
	 * array for wavelet filtering (keep pixels with value times standard
	 * deviation above mean) for each wavelet image level.
	 */
	public double getScaleSigmaCut(int index) {
		if (0 <= index && index < 10) {
			return scaleSigmaCut[index];
		} else {
			return -1.0d;
		}
	}

	/**
	 * array for wavelet image level radial number of pixels to average before
	 * filtering with scaleSigmaCut the value 0 represents a single pixel
	 * rather than no action.
	 */
	public void setRadiusAvg(int index, int newRadiusAvg) {
		if (0 <= index && index < 10 && newRadiusAvg >= 0) {
			radiusAvg[index] = newRadiusAvg;
		}
	}

	/**
	 * array for wavelet image level radial number of pixels to average before
	 * filtering with scaleSigmaCut the value 0 represents a single pixel
	 * rather than no action.
	 */
	public int getRadiusAvg(int index) {
		if (0 <= index && index < 10) {
			return radiusAvg[index];
		} else {
			return -1;
		}
	}
}
