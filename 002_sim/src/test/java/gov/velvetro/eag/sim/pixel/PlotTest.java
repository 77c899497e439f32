package gov.velvetro.eag.sim.pixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.sim.repository.image.ImageRepository;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.util.List;

import javax.imageio.ImageIO;

import org.jfree.chart.annotations.XYShapeAnnotation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ColorTable, ScaleTable and PixeledImagePlot: pixel values to colours to PNG. */
public class PlotTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void colourTablesAndTheirSampleChart() throws Exception {
		assertTrue(ColorTable.getNames().contains("gray") && ColorTable.getNames().contains("rainbow"));
		ColorTable gray = new ColorTable("gray");
		assertEquals(new Color(128, 128, 128), gray.get(128));
		assertEquals(Color.WHITE, gray.get(255));
		ColorTable rainbow = new ColorTable("rainbow");
		assertEquals(Color.RED, rainbow.get(255));
		// one swatch 1 index wide and 90 high, inside the band of 100 that each table gets
		List<?> annotations = ColorTable.getSampleChart().getXYPlot().getAnnotations();
		int j = 0;
		for (String name : ColorTable.getNames()) {
			Color color = new ColorTable(name).get(248);
			Rectangle swatch = new Rectangle(248, j*100 + 5, 1, 90);
			assertTrue(name, annotations.contains(new XYShapeAnnotation(swatch, new BasicStroke(), color, color)));
			j++;
		}
	}

	@Test
	public void scaleTypesSpreadValuesOverTheColours() {
		assertEquals(128, new ScaleTable(0, 255).lookup(128.0));
		// sqrt: a quarter of the range reaches half the colours; log: the same at (sqrt(10) - 1)/9
		assertEquals(128, new ScaleTable("sqrt", 0, 100, 2).lookup(25.001));
		assertEquals(128, new ScaleTable("log", 0, 100, 10).lookup(100*(Math.sqrt(10) - 1)/9 + 0.001));
		// histeq: each colour holds the same number of pixels
		PixeledImage pi = new PixeledImage(16, 64);
		for (int i = 0; i < 1024; i++) {
			pi.setByRowCol(i/64, i%64, Math.pow(i, 3));
		}
		assertEquals(64, new ScaleTable(pi).lookup(Math.pow(256, 3)));
	}

	@Test
	public void fitsImageToPng() throws Exception {
		PixeledImage pi = new PixeledImage(10, 20);
		pi.setByRowCol(2, 15, 100);
		ImageRepository.write(folder.getRoot().getPath() + "/in.fit", pi);
		File png = new File(folder.getRoot(), "out.png");
		PixeledImagePlot.main(new String[] {"-r", folder.getRoot().getPath(), "-s", "linear", "-c", "gray", "-w", "40",
				"in.fit", png.getPath()});
		BufferedImage image = ImageIO.read(png);
		assertEquals(40, image.getWidth());
		assertEquals(20, image.getHeight());
		// two device pixels per image pixel, row 0 at the bottom
		assertEquals(Color.WHITE.getRGB(), image.getRGB(31, 15));
		assertEquals(Color.BLACK.getRGB(), image.getRGB(31, 3));
	}

	@Test
	public void onlyMaskedPixelsGetAMarker() {
		PixeledImage pi = new PixeledImage(3, 3, true);
		// a copied mask holds its zeros as new BigInteger objects
		pi.setMask(new PixeledMask(pi.getMask()));
		pi.getMask().setByRowCol(1, 1, BigInteger.ONE);
		PixeledImagePlot plot = new PixeledImagePlot(pi, new ScaleTable(0, 1), new ColorTable("gray"));
		// nine pixel squares and the two lines of one X
		assertEquals(11, plot.getChart().getXYPlot().getAnnotations().size());
	}
}
