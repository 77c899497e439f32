/*
 * Runs both example programs and checks that each leaves a 500 by 300 PNG image behind. The file
 * name is the class's full name plus ".main.png", a relative path, so it resolves against the
 * working directory the tests run in.
 */
package gov.velvetro.eag.util.densityEstimate;

import static org.junit.Assert.assertEquals;

import gov.velvetro.eag.util.densityEstimate.examples.DensityEstimateExample;
import gov.velvetro.eag.util.densityEstimate.examples.HistogramExample;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ExamplesTest {

	@Test
	public void examplesWriteTheirPngs() throws Exception {
		HistogramExample.main(new String[0]);
		DensityEstimateExample.main(new String[0]);
		for (Class<?> c : new Class<?>[] {HistogramExample.class, DensityEstimateExample.class}) {
			File png = new File(c.getName() + ".main.png");
			BufferedImage image = ImageIO.read(png);
			assertEquals(500, image.getWidth());
			assertEquals(300, image.getHeight());
			// Deleting each image keeps repeated runs from finding a stale file; a failed delete
			// is ignored.
			png.delete();
		}
	}
}
