/*
 * Writes a parameter file with the image size and one object line, runs OneObject's main with its
 * base name, then reads the FITS file from the default ImageRepository. It checks a 50 by 60 image
 * whose flux sums to 1000 and whose flux-weighted centre is at row 20 and column 35, as the object
 * line gives. The base name carries nanoTime, so a file from an earlier run is never read, and the
 * finally block deletes the file because it lies outside the temporary folder.
 */
package gov.velvetro.eag.sim.run;

import static org.junit.Assert.assertEquals;

import gov.velvetro.eag.sim.RunMain;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.repository.image.ImageRepository;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OneObjectTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void oneObjectWritesTheObjectIntoTheRepository() throws Exception {
		String base = "oneObjectTest" + System.nanoTime();
		PrintWriter par = new PrintWriter(new File(folder.getRoot(), base + ".par"));
		par.println("nrow=50");
		par.println("ncol=60");
		par.println("object=20 35 1000 3 1.0");
		par.close();
		RunMain.run(folder.getRoot(), OneObject.class, base);
		// written to the default repository, /tmp/ImageRepository.<user name>
		ImageRepository ir = new ImageRepository();
		File fit = new File(ir.getFullFileName(base + ".fit"));
		try {
			double[][] pix = ir.getPixeledImage(base + ".fit").getPix();
			assertEquals(50, pix.length);
			assertEquals(60, pix[0].length);
			double sum = 0;
			double rowSum = 0;
			double colSum = 0;
			for (int r = 0; r < pix.length; r++) {
				for (int c = 0; c < pix[0].length; c++) {
					sum += pix[r][c];
					rowSum += r * pix[r][c];
					colSum += c * pix[r][c];
				}
			}
			assertEquals(1000, sum, 10);
			assertEquals(20, rowSum / sum, 1);
			assertEquals(35, colSum / sum, 1);
		} finally {
			fit.delete();
		}
	}
}
