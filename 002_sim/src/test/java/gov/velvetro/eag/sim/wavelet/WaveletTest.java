/*
 * Tests the two Wavelet classes, sim.wavelet and sim.pixel.wavelet, on synthetic 64-pixel sky
 * images. The planes of a multiple transform must sum back to the input. Filtering must keep a
 * star while flattening pure noise. scaleMax 8 and 9 must still transform and filter, and
 * transform planes must be written as FITS files into a chosen directory. The pixel variant is
 * checked after pixelNormalize, so its thresholds are in normalized units.
 */
package gov.velvetro.eag.sim.wavelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.sim.pixie.PixieImage;
import gov.velvetro.eag.sim.pixie.TestImages;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The wavelet filters of sim.wavelet and of sim.pixel.wavelet (the latter on normalized images,
 * as ArcSearchThread hands them over).
 */
public class WaveletTest {

	private static void assertPlanesAddUp(PixieImage image, PixieImage[] planes) {
		// Samples every third row at column 5*row mod 64, spreading the checked points across the
		// image rather than along one diagonal.
		for (int ii = 0; ii < 64; ii += 3) {
			double sum = 0;
			for (PixieImage plane : planes) {
				sum += plane.getPix()[ii][(5 * ii) % 64];
			}
			assertEquals(image.getPix()[ii][(5 * ii) % 64], sum, 1e-9);
		}
	}

	private static double[] minMax(PixieImage image) {
		// -MAX_VALUE, not Double.MIN_VALUE, is the lowest start, because MIN_VALUE is the smallest
		// positive double.
		double[] minMax = { Double.MAX_VALUE, -Double.MAX_VALUE };
		for (double[] row : image.getPix()) {
			for (double v : row) {
				minMax[0] = Math.min(minMax[0], v);
				minMax[1] = Math.max(minMax[1], v);
			}
		}
		return minMax;
	}

	/** What the filter leaves of the star's peak above the floor, and of the noise's spread. */
	private static void assertStarSurvivesNoiseDoesNot(PixieImage star, PixieImage noise, double peak, double sigma) {
		double[] range = minMax(star);
		// [30][20] is where the test reads the star's peak; at least half the peak must stand
		// above the filtered image's lowest value.
		assertTrue(star.getPix()[30][20] - range[0] > 0.5 * peak);
		range = minMax(noise);
		// Filtered noise must span less than 1.5 sigma from lowest to highest value.
		assertTrue(range[1] - range[0] < 1.5 * sigma);
	}

	@Test
	public void planesAddUpAndOnlyTheStarSurvives() {
		PixieImage star = TestImages.sky(64, 100, 1);
		TestImages.star(star, 30, 20, 100);
		PixieImage noise = TestImages.sky(64, 100, 2);

		Wavelet wavelet = new Wavelet();
		PixieImage[] planes = wavelet.multipleWaveletTransform(star);
		// A transform gives scaleMax + 2 planes, checked here at the default scaleMax.
		assertEquals(wavelet.getScaleMax() + 2, planes.length);
		assertPlanesAddUp(star, planes);
		// The unnormalized filter is judged against a peak of 100 and a spread of 5.
		assertStarSurvivesNoiseDoesNot(wavelet.waveFilter(star), wavelet.waveFilter(noise), 100, 5);

		gov.velvetro.eag.sim.pixel.wavelet.Wavelet pixelWavelet = new gov.velvetro.eag.sim.pixel.wavelet.Wavelet();
		// pixelNormalize is called for its effect on star and noise themselves, so the raw-pixel
		// checks above must come first.
		pixelWavelet.pixelNormalize(star);
		pixelWavelet.pixelNormalize(noise);
		assertPlanesAddUp(star, pixelWavelet.multipleWaveletTransform(star));
		assertStarSurvivesNoiseDoesNot(pixelWavelet.waveFilter(star), pixelWavelet.waveFilter(noise), 20, 1);
	}

	/** Max. Scale 8 and 9 pass the settings field; both filters must still run on them. */
	@Test
	public void largestScaleMaxStillTransformsAndFilters() {
		PixieImage star = TestImages.sky(64, 100, 1);
		TestImages.star(star, 30, 20, 100);
		// A fresh Wavelet for each scale keeps the setting of one pass out of the next.
		for (int scale = 8; scale <= 9; scale++) {
			Wavelet wavelet = new Wavelet();
			wavelet.setScaleMax(scale);
			assertPlanesAddUp(star, wavelet.multipleWaveletTransform(star));
			// The filter must still return the full 64-row image at these scales.
			assertEquals(64, wavelet.waveFilter(star).getRowCount());
			gov.velvetro.eag.sim.pixel.wavelet.Wavelet pixelWavelet = new gov.velvetro.eag.sim.pixel.wavelet.Wavelet();
			pixelWavelet.setScaleMax(scale);
			assertPlanesAddUp(star, pixelWavelet.multipleWaveletTransform(star));
			assertEquals(64, pixelWavelet.waveFilter(star).getRowCount());
		}
	}

	@Test
	public void transformFilesAreWrittenIntoTheGivenDirectory() throws Exception {
		// The input file sits beside the planes directory, not in it, so the outputs appear in dir
		// only if the given directory is used.
		File dir = new File(Files.createTempDirectory("wavelet").toFile(), "planes");
		assertTrue(dir.mkdir());
		File input = new File(dir.getParentFile(), "in.fit");
		TestImages.sky(32, 100, 4).writeToFitsFile(input);
		// With false as the third argument, wave0.fit and wave_resd.fit are still expected among
		// the outputs.
		new Wavelet().multipleWaveletTransformToFile(input, dir, false);
		assertTrue(new File(dir, "wave0.fit").exists());
		assertTrue(new File(dir, "wave_resd.fit").exists());
	}
}
