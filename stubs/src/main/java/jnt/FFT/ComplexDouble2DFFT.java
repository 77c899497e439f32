/*
 * Replaces jnt.FFT.ComplexDouble2DFFT of the JNT FFT library (not served by any registry): a
 * small replacement written for this project that hands the transform on to JTransforms.
 */
package jnt.FFT;

import org.jtransforms.fft.DoubleFFT_2D;

public class ComplexDouble2DFFT {
	private final DoubleFFT_2D fft;

	/**
	 * Data are interleaved complex values of nrows rows of ncols each, row after row: element
	 * (i, j) at index ncols*i + j.
	 */
	public ComplexDouble2DFFT(int nrows, int ncols) {
		fft = new DoubleFFT_2D(nrows, ncols);
	}

	public void transform(double[] data) {
		fft.complexForward(data);
	}

	/** The inverse transform, not normalised. */
	public void backtransform(double[] data) {
		fft.complexInverse(data, false);
	}
}
