/*
 * Runs WaveletBatchThread end to end on a three-band colour set. It writes g, r and i FITS images
 * holding one star, plus a one-line batch file that names them with $ for the band and gives a sky
 * position, a cut size and a suffix. The thread is configured through its setters and run on the
 * test thread. Afterwards the 40-pixel cuts and PNGs for each band, the fourth icon label and the
 * HTML summary are checked.
 */
package gov.velvetro.eag.sim.wavelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.sim.pixel.wavelet.StatusBar;
import gov.velvetro.eag.sim.pixie.PixieImage;
import gov.velvetro.eag.sim.pixie.PixieImageRGBPlotter;
import gov.velvetro.eag.sim.pixie.TestImages;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A colour batch run set up the way WaveletGui's Run menu sets it up. */
public class WaveletBatchThreadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void colorBatchCropsAroundTheSkyPositionAndWritesFitsAndPng() throws Exception {
		String[] bands = { "g", "r", "i" };
		for (int ii = 0; ii < 3; ii++) {
			PixieImage image = TestImages.sky(120, 100, ii);
			// 20 pixels east (to the left) and 10 north of the centre pixel (60, 60)
			TestImages.star(image, 70, 40, 200);
			image.writeToFitsFile(new File(folder.getRoot(), "field_" + bands[ii] + ".fit"));
		}
		// Turns the 20 pixel east and 10 pixel north offset into degrees; the ra step is divided
		// by cos(dec) so it spans 20 pixels on the sky.
		double ra = TestImages.RA0 + 20 * TestImages.DEG_PER_PIXEL / Math.cos(Math.toRadians(TestImages.DEC0));
		double dec = TestImages.DEC0 + 10 * TestImages.DEG_PER_PIXEL;
		File batchFile = folder.newFile("list.txt");
		FileWriter writer = new FileWriter(batchFile);
		// Semicolon-separated fields: file pattern with $ for the band, ra, dec, cut size 40 and
		// suffix _a; the blank line after it is part of what the thread reads.
		writer.write(folder.getRoot() + "/field_$.fit; " + ra + "; " + dec + "; 40; _a\n\n");
		writer.close();

		WaveletBatchThread thread = new WaveletBatchThread();
		// Only the fourth label is checked: it must end up holding an icon 40 pixels wide.
		JLabel[] labels = { new JLabel(), new JLabel(), new JLabel(), new JLabel() };
		thread.setWaveletSettings(new Wavelet());
		thread.setStatusBar(new StatusBar());
		thread.setInputBatchFile(batchFile);
		thread.setBatchWriteFitsFiles(true);
		thread.setBwRGBplotter(new PixieImageRGBPlotter());
		thread.setClrRGBplotter(new PixieImageRGBPlotter());
		thread.setImageIconLabel(labels);
		thread.setColorBatchFile(true);
		thread.setRunProcessBatchImages(true);
		// run is called directly instead of start, so all output exists before the checks below.
		thread.run();

		for (String band : bands) {
			PixieImage cut = new PixieImage(new File(folder.getRoot(), "field_" + band + "_a.fit"));
			assertEquals(40, cut.getRowCount());
			// normalized and filtered: the star is at the centre of the cut, many sigma high
			assertTrue(cut.getPix()[20][20] > 10);
			assertTrue(new File(folder.getRoot(), "field_" + band + "_a.png").exists());
		}
		assertEquals(40, labels[3].getIcon().getIconWidth());
		// The summary page takes its name from list.txt and refers to the pattern with $ kept.
		String html = new String(Files.readAllBytes(new File(folder.getRoot(), "list_out.htm").toPath()));
		assertTrue(html.contains("<p>File: field_$.fit</p>") && html.contains("src=\"field_$_a.png\""));
	}
}
