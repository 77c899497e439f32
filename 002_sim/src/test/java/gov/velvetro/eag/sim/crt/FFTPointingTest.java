package gov.velvetro.eag.sim.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FFTPointingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** wavelength at the source's frequency, 7.5e8 Hz */
	static final double LAMBDA = 299792458.0 / 7.5e8;
	static final Bins SIN_THETA_BINS = new Bins(-1, 1, 10);
	static final Bins PHI_BINS = new Bins(-Math.PI / 2, Math.PI / 2, 6);

	/**
	 * A 4 by 4 grid sampled 8 times at 1 ns from 5e8 Hz: FFT frequencies are l * 1.25e8 Hz.
	 * The spacings put a source at sin(theta)=0.3, phi=pi/4 (bins 6 and 4) at a phase step of a
	 * quarter turn from antenna to antenna in x and in y, so at m=1, n=1.
	 */
	FFTCRT telescope() throws Exception {
		Properties p = new Properties();
		p.setProperty("nx", "4");
		p.setProperty("ny", "4");
		p.setProperty("nt", "8");
		p.setProperty("dt", "1e-9");
		p.setProperty("fMin", "5e8");
		p.setProperty("dx", String.valueOf(LAMBDA / (4 * 0.3)));
		p.setProperty("dy", String.valueOf(LAMBDA / (4 * Math.sqrt(0.91) * Math.sqrt(0.5))));
		p.setProperty("antennaProperties", "default");
		p.setProperty("gainProperties", "default");
		p.setProperty("noiseTemperatureProperties", "constant 10");
		File file = folder.newFile("crt.properties");
		FileOutputStream out = new FileOutputStream(file);
		p.store(out, null);
		out.close();
		return new FFTCRT(file.getPath());
	}

	@Test
	public void pointSourceShowsAtItsDirectionAndFrequency() throws Exception {
		FFTCRT crt = telescope();
		// bin centres at the FFT frequencies 5..8 * 1.25e8 Hz; the source is in bin 2, l=6
		Bins nuBins = new Bins(4.375e8, 9.375e8, 4);
		SkyTemperature source = FFTCRT.getSkyTemperaturePointSource(nuBins, SIN_THETA_BINS, PHI_BINS, 2, 6, 4, 100);
		FFTPointing pointing = new FFTPointing(crt, source, new UniversalTime(0), SIN_THETA_BINS, PHI_BINS, nuBins);
		double peak = pointing.getHlmn(6, 1, 1).squareAbs();
		for (int m = 0; m < 4; m++) {
			for (int n = 0; n < 4; n++) {
				if (m != 1 || n != 1) {
					// the 16 antennas add up coherently only at (1,1): 240 against -16 elsewhere
					assertEquals(peak / 225, pointing.getHlmn(6, m, n).squareAbs(), peak * 1e-9);
				}
			}
		}
		assertTrue(peak > 1);
		assertTrue(pointing.getHlmn(5, 1, 1).squareAbs() < peak * 1e-12);
		assertTrue(pointing.getHlmn(7, 1, 1).squareAbs() < peak * 1e-12);

		// at phi=-pi/4 (bin 1), a longitude of 315 degrees, the step in y turns back: n=-1, that is 3
		source = FFTCRT.getSkyTemperaturePointSource(nuBins, SIN_THETA_BINS, PHI_BINS, 2, 6, 1, 100);
		pointing = new FFTPointing(crt, source, new UniversalTime(0), SIN_THETA_BINS, PHI_BINS, nuBins);
		assertEquals(peak, pointing.getHlmn(6, 1, 3).squareAbs(), peak * 1e-9);
	}

	@Test
	public void meanPowerAddsSkyTemperatureToNoise() throws Exception {
		FFTCRT crt = telescope();
		// bin edges at the FFT frequencies 5..8 * 1.25e8 Hz
		Bins nuBins = new Bins(5e8, 1e9, 4);
		double[] noise = meanPowers(crt, new SkyTemperatureConstant(0), nuBins);
		double[] constant = meanPowers(crt, new SkyTemperatureConstant(30), nuBins);
		double[] powerLaw = meanPowers(crt, new SkyTemperaturePowerLaw(30, 6.25e8, -2.5), nuBins);
		for (int l = 5; l <= 7; l++) {
			assertEquals(10, noise[l - 5], 1e-9);
			// the antenna response is normalised so that a sky of T adds about T
			assertEquals(30, constant[l - 5] - 10, 3);
			assertEquals(Math.pow(l / 5.0, -2.5), (powerLaw[l - 5] - 10) / (constant[l - 5] - 10), 1e-9);
		}
	}

	static double[] meanPowers(FFTCRT crt, SkyTemperature sky, Bins nuBins) {
		FFTPointing pointing = new FFTPointing(crt, sky, new UniversalTime(0), SIN_THETA_BINS, PHI_BINS, nuBins);
		double[] retval = new double[3];
		for (int l = 5; l <= 7; l++) {
			retval[l - 5] = pointing.calculateMeanPower(2, 1, l);
		}
		return retval;
	}
}
