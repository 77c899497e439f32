/*
 * Replaces jfftw.FFTWComplex of the FFTW Java binding (not served by any registry): a small
 * replacement written for this project that hands the transform on to JTransforms.
 */
package jfftw;

import org.jtransforms.fft.DoubleFFT_2D;

public class FFTWComplex {

	/**
	 * Two-dimensional complex FFT of data, interleaved and row-major: element (row, col) at
	 * index width*row + col. Direction 1 is the forward transform, -1 the backward one; neither
	 * is normalised. The result replaces data.
	 */
	public void twoDimensional(int width, int height, double[] data, int direction, boolean inPlace) {
		DoubleFFT_2D fft = new DoubleFFT_2D(height, width);
		if (direction == 1) {
			fft.complexForward(data);
		} else {
			fft.complexInverse(data, false);
		}
	}
}
