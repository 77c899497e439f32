/*
 * Runs ArcSearchThread.run directly on the test thread, after thread() has given it wavelet
 * settings, a progress bar, a status bar, two plotters and six labels in scroll panes. Each test
 * builds its input images with TestImages, sets the flags that choose colour batch arc search,
 * grey batch filtering or single-file filtering, and then checks the files written next to the
 * inputs and the icons placed on the labels.
 */
package gov.velvetro.eag.sim.pixel.wavelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.sim.pixie.PixieImage;
import gov.velvetro.eag.sim.pixie.PixieImageRGBPlotter;
import gov.velvetro.eag.sim.pixie.TestImages;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ArcSearchThread runs set up the way ArcSearchGui's Run menu sets them up. */
public class ArcSearchThreadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Kept as a field so tests can read the icons the thread sets on the labels; each thread()
	 * call refills it with new labels.
	 */
	private final JLabel[] labels = new JLabel[6];

	private ArcSearchThread thread() {
		ArcSearchThread thread = new ArcSearchThread();
		JScrollPane[] panes = new JScrollPane[6];
		for (int ii = 0; ii < 6; ii++) {
			labels[ii] = new JLabel();
			panes[ii] = new JScrollPane(labels[ii]);
		}
		thread.setWaveletSettings(new Wavelet());
		thread.setProgressBar(new JProgressBar());
		thread.setStatusBar(new StatusBar());
		thread.setBwRGBplotter(new PixieImageRGBPlotter());
		thread.setClrRGBplotter(new PixieImageRGBPlotter());
		thread.setImageIconLabel(labels);
		thread.setColorImageScrollPane(panes);
		return thread;
	}

	/**
	 * One input line followed by blank lines; because TemporaryFolder.newFile throws if the file
	 * already exists, this can be called only once per test.
	 */
	private File batch(String line) throws Exception {
		File batchFile = folder.newFile("batch.txt");
		FileWriter writer = new FileWriter(batchFile);
		writer.write(line + "\n\n\n");
		writer.close();
		return batchFile;
	}

	@Test
	public void colorBatchArcSearchFindsTheArc() throws Exception {
		String[] bands = { "g", "r", "i" };
		for (int ii = 0; ii < 3; ii++) {
			// Each band gets different noise from its own seed but the same arc.
			PixieImage image = TestImages.sky(160, 100, ii);
			TestImages.arc(image, 40);
			image.writeToFitsFile(new File(folder.getRoot(), "arc_" + bands[ii] + ".fit"));
		}
		ArcSearchThread thread = thread();
		// The line names arc_$.fit while the files are arc_g, arc_r and arc_i, so the thread fills
		// in the band letters for $.
		thread.setInputBatchFile(batch(folder.getRoot() + "/arc_$.fit"));
		thread.setBatchArcSearch(true);
		thread.setColorBatchFile(true);
		thread.setRunProcessBatchImages(true);
		thread.run();

		// batch_out.txt holds a header line, one row per arc found and two closing -1 lines, so
		// four rows mean exactly one arc.
		List<String> rows = Files.readAllLines(new File(folder.getRoot(), "batch_out.txt").toPath());
		assertEquals("Count\tObject", rows.get(0).substring(0, 12));
		assertEquals(Arrays.asList("-1", "-1"), rows.subList(rows.size() - 2, rows.size()));
		// one arc: 23 columns, a radius of curvature near the 100 pixels drawn
		assertEquals(4, rows.size());
		String[] arc = rows.get(1).split("\t");
		// The 23rd column holds the batch name with a leading "!", and column 9 holds the radius
		// of curvature compared with the 100 pixels drawn.
		assertEquals("!arc_$.fit", arc[22]);
		assertEquals(100, Double.parseDouble(arc[9]), 15);
		assertTrue(new File(folder.getRoot(), "arc_$_arc1.png").exists());
		assertTrue(new File(folder.getRoot(), "object.fit").exists());
		assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "batch_out.htm").toPath()))
				.contains("src=\"arc_$_comp.png\""));
		// Label 5 shows an image as wide as the 160-pixel input.
		assertEquals(160, labels[5].getIcon().getIconWidth());
	}

	@Test
	public void greyBatchWritesOneFilteredFitsFile() throws Exception {
		PixieImage image = TestImages.sky(100, 100, 7);
		TestImages.star(image, 30, 60, 200);
		File grey = new File(folder.getRoot(), "grey.fit");
		image.writeToFitsFile(grey);
		ArcSearchThread thread = thread();
		thread.setInputBatchFile(batch(grey.getPath()));
		thread.setInitBatchCropImageSize(64);
		thread.setBatchWriteFitsFiles(true);
		thread.setColorBatchFile(false);
		thread.setRunProcessBatchImages(true);
		thread.run();

		// The filtered output is named after the input with -wv added, and it is cropped to the
		// 64-pixel size set above.
		PixieImage filtered = new PixieImage(new File(folder.getRoot(), "grey-wv.fit"));
		assertEquals(64, filtered.getRowCount());
		// the crop is centred: the star at (30, 60) is at (12, 42) of the 64 by 64 cut
		assertTrue(filtered.getPix()[12][42] > 20);
		assertTrue(new File(folder.getRoot(), "grey.png").exists());
	}

	@Test
	public void singleFileFilterWritesWvFileAndShowsBothImages() throws Exception {
		PixieImage image = TestImages.sky(64, 100, 3);
		File input = new File(folder.getRoot(), "one.fit");
		image.writeToFitsFile(input);
		ArcSearchThread thread = thread();
		thread.setSingleInputFile(input);
		thread.setRunSingleFileWaveletFilter(true);
		thread.setRunProcessBatchImages(false);
		thread.run();

		// Filtering without a crop keeps the input's 64 columns; labels 0 and 1 each receive an
		// image of that height.
		assertEquals(64, new PixieImage(new File(folder.getRoot(), "one-wv.fit")).getColCount());
		assertEquals(64, labels[0].getIcon().getIconHeight());
		assertEquals(64, labels[1].getIcon().getIconHeight());
	}
}
