/*
 * Checks that the fast generators regenerate and replay the data files shipped as resources, that
 * the other generators draw with the expected mean and spread, that setIseedIndex moves a fast
 * exponential generator to where a freshly started one begins, and that the uniform generator's
 * true curve gives the expected count per bin. RunMain.run runs a class's main in the temporary
 * folder and returns the printed output as a String.
 */
package gov.velvetro.eag.sim.random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.sim.RunMain;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RandomTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Lets replaysItsData build each generator from a start index, whatever the generator's own
	 * constructor looks like.
	 */
	private interface Maker {
		SimRandom make(int seed) throws IOException;
	}

	/**
	 * makeNewData writes the shipped file; without an argument main prints from seed 1; a
	 * generator started at n-2 gives the last two values, then wraps to the first.
	 */
	private void replaysItsData(Class<?> fast, String fileName, int headerBytes, float scale, Maker maker) throws Exception {
		RunMain.run(folder.getRoot(), fast, "makeNewData");
		byte[] made = Files.readAllBytes(new File(folder.getRoot(), fileName).toPath());
		// The file written by makeNewData must match the resource data/<fileName> byte for byte.
		assertArrayEquals(fileName, fast.getResourceAsStream("data/" + fileName).readAllBytes(), made);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(made));
		// The file layout is an int count n, then headerBytes more bytes (8 for the normal
		// generator), then n floats.
		int n = in.readInt();
		in.skipBytes(headerBytes);
		float[] x = new float[n];
		for (int i = 0; i < n; i++) {
			x[i] = in.readFloat();
		}
		String output = RunMain.run(folder.getRoot(), fast);
		// Started from seed 1, main prints x[1] as i=0 and x[10] as i=9.
		assertTrue(output, output.contains("i=0 random=" + (double) x[1] + "\n"));
		assertTrue(output, output.contains("i=9 random=" + (double) x[10] + "\n"));
		// Starting at n-2 reads the last two values, and the third call must wrap around to x[0].
		SimRandom generator = maker.make(n - 2);
		assertEquals(x[n - 2] * scale, generator.next(), 0);
		assertEquals(x[n - 1] * scale, generator.next(), 0);
		assertEquals(x[0] * scale, generator.next(), 0);
	}

	@Test
	public void uniformFastReplaysItsData() throws Exception {
		replaysItsData(SimRandomUniformFast.class, "simRandomUniformFast.dat", 0, 1f, s -> new SimRandomUniformFast(s));
	}

	@Test
	public void normalFastReplaysItsData() throws Exception {
		replaysItsData(SimRandomNormalFast.class, "simRandomNormalFast.dat", 8, 1f, s -> new SimRandomNormalFast(s));
	}

	@Test
	public void exponentialFastReplaysItsDataScaledByLifetime() throws Exception {
		replaysItsData(SimRandomExponentialFast.class, "simRandomExponentialFast.dat", 0, 2f, s -> new SimRandomExponentialFast(s, 2.0));
	}

	/**
	 * Over 20000 draws, the mean must lie within 4 standard errors and the standard deviation
	 * within 3 percent of sigma.
	 */
	private static void meanAndSpread(SimRandom generator, double mean, double sigma) {
		int n = 20000;
		double sum = 0;
		double sum2 = 0;
		for (int i = 0; i < n; i++) {
			double x = generator.next();
			sum += x;
			sum2 += x * x;
		}
		double m = sum / n;
		String name = generator.getClass().getSimpleName();
		assertEquals(name, mean, m, 4 * sigma / Math.sqrt(n));
		assertEquals(name, sigma, Math.sqrt(sum2 / n - m * m), 0.03 * sigma);
	}

	@Test
	public void generatorsDrawWithTheRightMeanAndSpread() {
		// Expected values: a uniform draw on 2 to 5 has mean 3.5 and sigma 3/sqrt(12), a Poisson
		// draw has sigma equal to sqrt(7), and this exponential draw has mean and sigma both 0.5.
		meanAndSpread(new SimRandomUniform(3, 2.0, 5.0), 3.5, 3 / Math.sqrt(12));
		meanAndSpread(new SimRandomNormal(4, 10.0, 2.0, "", false), 10.0, 2.0);
		meanAndSpread(new SimRandomPoisson(5, 7.0, "", false), 7.0, Math.sqrt(7.0));
		meanAndSpread(new SimRandomExponential(6, 2.0, "", false), 0.5, 0.5);
	}

	/** Moving a generator's position must give the value a generator started there gives. */
	@Test
	public void exponentialFastSetIseedIndexMovesToThatValue() throws Exception {
		SimRandomExponentialFast moved = new SimRandomExponentialFast(0, 2.0);
		moved.setIseedIndex(5);
		SimRandomExponentialFast started = new SimRandomExponentialFast(5, 2.0);
		assertEquals(started.next(), moved.next(), 0);
		assertEquals(started.next(), moved.next(), 0);
	}

	/** The true curve is the expected count per histogram bin: 150 draws over 100 bins give 1.5. */
	@Test
	public void uniformTrueCurveIsDrawsPerBin() {
		SimRandomUniform uniform = new SimRandomUniform(1, "uniform");
		for (int i = 0; i < 150; i++) {
			uniform.next();
		}
		// 150 draws spread over the 100 bins give 1.5 per bin, and bin 0 holds that value.
		assertEquals(1.5, uniform.getTrue().getY(0).doubleValue(), 1e-12);
	}
}
