/*
 * Checks that each digitiser and compression table turns a value into an integer code and back to
 * within the error that the class itself reports for that code. Inputs are stepped across the full
 * range, so every gain band is visited. The NIR table is also run as a program on a FITS file.
 * Cric3Compress is tested through the Cric3Digitize it returns from getCd, so its tolerance uses
 * that digitiser's gains.
 */
package gov.velvetro.eag.sim.pixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import java.awt.geom.Point2D;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Digitize (and compress), then restore: the value comes back within the quantisation step. */
public class DigitizeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void ccdTableRestoresWithinItsTolerance() {
		CCDDigitizeLookupTable table = new CCDDigitizeLookupTable();
		// Multiplying by 1.37 from 10 gives about 30 sample values below 120000, several in each
		// gain range.
		for (double electrons = 10; electrons < 120000; electrons *= 1.37) {
			int compressed = table.compress(electrons);
			assertEquals(electrons, table.restore(compressed), table.getCcdTolerence(compressed));
		}
		// the three gain ranges take their own bands of the 10-bit code
		assertTrue(table.compress(3000) < 256);
		assertTrue(table.compress(20000) >= 256 && table.compress(20000) < 512);
		assertTrue(table.compress(100000) >= 512);
	}

	@Test
	public void nirTableRestoresWithinItsTolerance() {
		DigitizeLookupTable table = new DigitizeLookupTable();
		// The step x*1.3+7 starts at -20 and goes -19, -17.7, -16.01, so negative values are
		// tested before the steps become geometric.
		for (double adu = -20; adu < 120000; adu = adu*1.3 + 7) {
			int compressed = table.compress(adu);
			assertEquals(adu, table.restore(compressed), table.getNirTolerence(compressed));
		}
	}

	@Test
	public void nirProgramWritesRestoredValuesAtTheEndsOfTheUnsignedRange() throws Exception {
		String in = folder.getRoot() + "/in.fits";
		String out = folder.getRoot() + "/out.fits";
		// This is a one-row image: 0, 0.4 and 0.9 must come back within one unit of zero, and
		// 65535, the top of the 16-bit unsigned range, must come back exactly.
		ImageRepository.write(in, new PixeledImage(new double[][] {{0, 0.4, 0.9, 65535}}));
		DigitizeLookupTable.main(new String[] {in, out});
		PixeledImage restored = ImageRepository.readPixeledImage(out);
		for (int col = 0; col < 3; col++) {
			assertEquals(0, restored.getByRowCol(0, col), 1);
		}
		assertEquals(65535, restored.getByRowCol(0, 3), 0);
	}

	@Test
	public void cric3DigitizeRestoresWithinHalfAGainStep() {
		Cric3Digitize digitize = new Cric3Digitize();
		for (double electrons = 1; electrons < 130000; electrons *= 1.21) {
			int index = digitize.getIndex(electrons);
			// Digitising must not move a value into another gain range, otherwise the half-gain
			// tolerance below would use the wrong gain.
			assertEquals(index, digitize.getIndex(digitize.digitize(electrons)));
			assertEquals(electrons, digitize.restore(digitize.digitize(electrons)), digitize.getGain(index)/2);
		}
	}

	@Test
	public void cric3CompressRestoresWithinTheValuesOfItsCode() {
		Cric3Compress compress = new Cric3Compress();
		Cric3Digitize digitize = compress.getCd();
		for (double electrons = 1; electrons < 130000; electrons *= 1.21) {
			int compressed = compress.compress(electrons);
			// A code that stands for more digitised values gets a wider tolerance. For example,
			// gain 2 with nValues 0 gives 2*1/2 = 1, which is half a gain step, as for the
			// digitiser alone.
			double step = digitize.getGain(digitize.getIndex(electrons))*(compress.nValues(compressed) + 1)/2.0;
			assertEquals(electrons, compress.restore(compressed), step);
		}
	}

	@Test(timeout = 20000)
	public void ccdRangeBracketsTheValuesOfItsCode() {
		CCDDigitizeLookupTable table = new CCDDigitizeLookupTable();
		// one value in each gain range
		for (double electrons : new double[] {3000, 20000, 100000}) {
			Point2D.Double range = table.getRange(electrons);
			int code = table.compress(electrons);
			assertTrue(range.x < electrons && electrons < range.y);
			// The bounds are open: a value 1e-3 inside either bound keeps the code, and 1e-3
			// outside it gives the neighbouring codes, so consecutive codes cover adjacent
			// intervals.
			assertEquals(code, table.compress(range.x + 1e-3));
			assertEquals(code, table.compress(range.y - 1e-3));
			assertEquals(code - 1, table.compress(range.x - 1e-3));
			assertEquals(code + 1, table.compress(range.y + 1e-3));
		}
	}
}
