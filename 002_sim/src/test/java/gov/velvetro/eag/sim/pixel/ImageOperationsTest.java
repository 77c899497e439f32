/*
 * Runs image operations on small synthetic images whose expected results follow from a few
 * numbers. The NIR inter-pixel capacitance and Drizzle are driven through their main methods on
 * FITS files written to a temporary folder. Persistence, views, mask copies and background light
 * on cutouts are checked in memory.
 */
package gov.velvetro.eag.sim.pixel;

import static org.junit.Assert.assertEquals;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.TransformTangentPlaneA7;
import java.math.BigInteger;

import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** NIR inter-pixel capacitance and Drizzle, run as their programs on FITS files. */
public class ImageOperationsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String path(String name) {
		return folder.getRoot().getPath() + "/" + name;
	}

	@Test
	public void ipcSpreadsTheRatioToTheNeighbours() {
		PixeledImage pi = new PixeledImage(12, 12);
		pi.setByRowCol(5, 5, 10000);
		pi.setByRowCol(5, 11, 10000);
		ImageRepository.write(path("in.fit"), pi);
		// The first argument, 0.01, is the neighbour-to-centre ratio the assertions below expect;
		// the two bright pixels are the interior one at (5, 5) and the edge one at (5, 11).
		NIR.main(new String[] {"0.01", "1e-5", path("in.fit"), path("out.fit")});
		PixeledImage out = ImageRepository.readPixeledImage(path("out.fit"));
		double centre = out.getByRowCol(5, 5);
		assertEquals(0.01, out.getByRowCol(5, 4)/centre, 0.001);
		assertEquals(out.getByRowCol(5, 4), out.getByRowCol(5, 6), 1e-3);
		assertEquals(out.getByRowCol(5, 4), out.getByRowCol(4, 5), 1e-3);
		// a pixel on the last column couples to its one neighbour in the same way
		assertEquals(0.01, out.getByRowCol(5, 10)/out.getByRowCol(5, 11), 0.001);
		// The two 10000-electron pixels still sum to 20000, so the coupling moves charge between
		// pixels without adding or losing any, even on the last column.
		assertEquals(20000, out.getSum(), 0.01);
	}

	@Test
	public void drizzledShiftedCopyLandsTheStarAtItsSkyPosition() throws Exception {
		double degreesPerPixel = 0.1/3600;
		// Both transforms share the sky point (150, 2) and 0.1 arcsec pixels. The source's
		// reference pixel is moved by 3.5 and -2.75, so its pixels fall across destination pixel
		// boundaries and their flux has to be split.
		TransformTangentPlaneA7 destinationWcs = new TransformTangentPlaneA7(20, 20, 150, 2, degreesPerPixel, 0, 0);
		TransformTangentPlaneA7 sourceWcs = new TransformTangentPlaneA7(23.5, 17.25, 150, 2, degreesPerPixel, 0, 0);
		PixeledImage destination = new PixeledImage(40, 40);
		destinationWcs.toHeader(destination.header);
		PixeledImage source = new PixeledImage(40, 40);
		sourceWcs.toHeader(source.header);
		for (int r = 0; r < 40; r++) {
			for (int c = 0; c < 40; c++) {
				// Pixel centres sit at index + 0.5, so this Gaussian, with 2 sigma squared = 4.5
				// (sigma 1.5), is centred at row 20, column 25.5.
				double dr = r + 0.5 - 20;
				double dc = c + 0.5 - 25.5;
				source.setByRowCol(r, c, 1000*Math.exp(-(dr*dr + dc*dc)/4.5));
			}
		}
		ImageRepository.write(path("destination.fit"), destination);
		ImageRepository.write(path("source.fit"), source);
		Drizzle.main(new String[] {"-i", folder.getRoot().getPath(), "-d", "1.0", "-o", "out.fit", "destination.fit",
				"source.fit"});
		PixeledImage out = ImageRepository.readPixeledImage(path("out.fit"));
		// A Coordinate takes the column as x and the row as y. Mapping the source centre to the
		// sky and back into destination pixels gives where the star must land.
		Coordinate expected = destinationWcs.inverse(sourceWcs.forward(new Coordinate(25.5, 20)));
		Hashtable<String, Number> centroid = out.centroid(0.0);
		assertEquals(expected.getX(), centroid.get("colCentroid").doubleValue(), 1e-3);
		assertEquals(expected.getY(), centroid.get("rowCentroid").doubleValue(), 1e-3);
		// Flux must be conserved to within 0.1 percent of the source total.
		assertEquals(source.getSum(), out.getSum(), 1e-3*source.getSum());
	}

	@Test
	public void persistenceStartingInsideTheWindowCountsOnlyItsOwnTime() {
		PixeledImage earlier = new PixeledImage(2, 2);
		earlier.setScalar(100);
		// exposure from time 0 to 2; the persistence starts at 1 and rises with time constant 1
		PixelValueTransformationPersistence persistence = new PixelValueTransformationPersistence(0, 2);
		// The window runs from 0 to 2, but the persistence starts at 1, so only one time constant
		// counts. The pixel gets 100*(1 - e^-1), about 63.2, added to its input 5, giving about
		// 68.2, not 100*(1 - e^-2).
		persistence.addPersist(earlier, 1.0, 1, 0, 1, 1);
		assertEquals(5 + 100*(1 - Math.exp(-1)), persistence.transform(5, 0, 0), 1e-9);
	}

	@Test
	public void viewsAndCutoutsAddressTheirOwnPixels() {
		PixeledImage pi = new PixeledImage(10, 10, true);
		pi.setRow0Col0(100, 200);
		for (int r = 100; r < 110; r++) {
			for (int c = 200; c < 210; c++) {
				// Each pixel holds 100 times its row offset plus its column offset, so pixel (103,
				// 204) reads 304.
				pi.setByRowCol(r, c, 100*(r - 100) + c - 200);
				pi.getMask().setByRowCol(r, c, BigInteger.valueOf(100*(r - 100) + c - 200));
			}
		}
		// a 3 x 3 view whose first pixel is (103, 204)
		PixeledImage view = pi.subPixeledImage(3, 3, 103, 204);
		// The NoOffset getter addresses the view from its own first pixel, ignoring the row and
		// column origin.
		assertEquals(304, view.getByRowColNoOffset(0, 0), 0);
		assertEquals(BigInteger.valueOf(304), view.getMask().getByRowColNoOffset(0, 0));
		// a 2 x 2 copy of the view's mask from its second row and column
		assertEquals(BigInteger.valueOf(405), new PixeledMask(view.getMask(), 2, 2, 1, 1).getByRowColNoOffset(0, 0));
		// background light reaches every pixel of a cutout whose first column is not 0
		PixeledImage cutout = new PixeledImage(2, 3);
		cutout.setRow0Col0(5, 7);
		cutout.addBackgroundLight(new BackgroundLightConstant(1.0));
		// Each of the six pixels of the 2 x 3 cutout gets 1.0, so a skipped pixel would show up as
		// a sum below 6.
		assertEquals(6, cutout.getSum(), 1e-12);
	}
}
