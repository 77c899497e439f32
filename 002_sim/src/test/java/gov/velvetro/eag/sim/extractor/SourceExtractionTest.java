package gov.velvetro.eag.sim.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.DetectorObjectSurfaceBrightness;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.Profiles;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.sim.utils.Sexec;
import gov.velvetro.eag.util.yanny.Table;
import java.awt.Point;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.starlink.table.RowListStarTable;

public class SourceExtractionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** row, column and flux of each star, sigma 2 pixels, on a sky of 100 */
	private static final double[][] STARS = { { 30.3, 70.6, 40000 }, { 65.7, 25.2, 20000 }, { 75.5, 80.8, 10000 } };
	private static final double SKY = 100;

	private static PixeledImage starField() {
		PixeledImage pi = new PixeledImage(100, 100);
		pi.setScalar(SKY);
		for (double[] star : STARS) {
			new DetectorObjectProfile(star[0], star[1], star[2], "gauss", 2, 0, 0, new Profiles())
					.renderToPixeledImage(pi, false);
		}
		pi.poisson(new SimRandomPoisson(3));
		return pi;
	}

	@Test
	public void extractorAndSExtractorFindTheStarsWithTheirFluxes() {
		PixeledImage pi = starField();

		Extractor extractor = new Extractor(pi);
		assertEquals(SKY, extractor.getSky(), 1);
		for (double[] star : STARS) {
			SourceObject found = null;
			for (SourceObject so : extractor) {
				if (Math.abs(so.getY() - star[0]) < 0.1 && Math.abs(so.getX() - star[1]) < 0.1) {
					found = so;
				}
			}
			assertNotNull("star at row " + star[0], found);
			// isophotal flux above the sky: the wings below the threshold are lost
			assertEquals(star[2], found.getFlux() - extractor.getSky() * found.getNPixels(), 0.1 * star[2]);
		}

		// SExtractor counts pixel centres from 1.0, this package from 0.5
		Sexec sexec = new Sexec();
		sexec.setSex("CATALOG_NAME", new File(folder.getRoot(), "stars.cat").getPath());
		RowListStarTable catalog = sexec.getRlst(sexec.exec(pi));
		int x = Table.getIndexByName(catalog, "X_IMAGE");
		int y = Table.getIndexByName(catalog, "Y_IMAGE");
		int flux = Table.getIndexByName(catalog, "FLUX_AUTO");
		for (double[] star : STARS) {
			Object[] found = null;
			for (long i = 0; i < catalog.getRowCount(); i++) {
				Object[] row = catalog.getRow(i);
				if (Math.abs((Double) row[y] - 0.5 - star[0]) < 0.1 && Math.abs((Double) row[x] - 0.5 - star[1]) < 0.1) {
					found = row;
				}
			}
			assertNotNull("SExtractor, star at row " + star[0], found);
			assertEquals(star[2], (Double) found[flux], 0.05 * star[2]);
		}

		// background from the meshes of the empty corner, then the shapelet model of one star
		double background = new Backmesh(pi, null).getBackground();
		assertEquals(SKY, background, 1);
		pi.addScalar(-background);
		DetectorObjectSurfaceBrightness model = new MeasureShapelets(pi).getDosb(STARS[0][0], STARS[0][1], 2, 8,
				new Rectangle(20, 20));
		PixeledImage modelImage = model.makePixeledImage(20, false);
		Hashtable<String, Number> moments = modelImage.centroid(0);
		assertEquals(1, modelImage.getSum(), 0.02);
		assertEquals(STARS[0][0], (Double) moments.get("rowCentroid"), 0.1);
		assertEquals(STARS[0][1], (Double) moments.get("colCentroid"), 0.1);
		assertEquals(2, (Double) moments.get("rowSigma"), 0.2);
		assertEquals(2, (Double) moments.get("colSigma"), 0.2);
	}

	@Test
	public void shapeletModelKeepsTheObjectsOrientation() {
		// sigma 1.82 rows by 3.05 columns, one row below and one column left of the cut-out's centre
		PixeledImage pi = new PixeledImage(64, 64);
		for (int r = 0; r < 64; r++) {
			for (int c = 0; c < 64; c++) {
				double dr = (r + 0.5 - 33) / 1.82;
				double dc = (c + 0.5 - 31) / 3.05;
				pi.setByRowCol(r, c, 1000 * Math.exp(-(dr * dr + dc * dc) / 2));
			}
		}
		DetectorObjectSurfaceBrightness model = new MeasureShapelets(pi).getDosb(32, 32, 2.5, 12, new Rectangle(64, 64));
		Hashtable<String, Number> moments = model.makePixeledImage(64, false).centroid(0);
		assertEquals(1.82, (Double) moments.get("rowSigma"), 0.06);
		assertEquals(3.05, (Double) moments.get("colSigma"), 0.06);
		// the model is centred on the position it is given
		assertEquals(32, (Double) moments.get("rowCentroid"), 0.01);
		assertEquals(32, (Double) moments.get("colCentroid"), 0.01);
	}

	@Test
	public void shapeletFitLeavesItsStartWhereTheModelDipsBelowZero() {
		// two stars 10 columns apart: the start scale, from their joint second moments, gives a
		// reconstruction that is negative between them
		PixeledImage pi = new PixeledImage(40, 40);
		new DetectorObjectProfile(20, 15, 10000, "gauss", 2, 0, 0, new Profiles()).renderToPixeledImage(pi, false);
		new DetectorObjectProfile(20, 25, 10000, "gauss", 2, 0, 0, new Profiles()).renderToPixeledImage(pi, false);
		SourceObject pair = new SourceObject(pi, pi, 0.5);
		double start = 0.5 * (Math.sqrt(pair.getX2Win()) + Math.sqrt(pair.getY2Win()));
		double fitted = pair.fitMorphology(4, null, Double.NaN, Double.NaN, 0).getSize();
		assertTrue(fitted + " from " + start, start - fitted > 0.5);
	}

	@Test
	public void backmeshOfTheImageAloneGivesTheSky() {
		assertEquals(SKY, new Backmesh(starField()).getBackground(), 1);
	}

	@Test
	public void momentErrorsAndAdaptiveCentreAreTakenAboutTheCentroid() {
		PixeledImage pi = new PixeledImage(40, 40);
		new DetectorObjectProfile(20, 20, 10000, "gauss", 2, 0, 0, new Profiles()).renderToPixeledImage(pi, false);
		// round star: no x-y error correlation
		SourceObject star = new SourceObject(pi, pi, 1.0);
		assertEquals(0, star.getErrXY(), 1e-12);
		assertEquals(star.getErrX2(), star.getErrY2(), 1e-12);
		// pixels from row 19 down only: the simple centroid sits low, x is already right, and
		// the adaptive aperture must still walk y back to the star
		ArrayList<Point> lower = new ArrayList<Point>();
		for (int r = 19; r < 28; r++) {
			for (int c = 12; c < 28; c++) {
				lower.add(new Point(c, r));
			}
		}
		SourceObject part = new SourceObject(pi, lower);
		assertEquals(20, part.getRrgX(pi, 1), 0.02);
		assertEquals(20, part.getRrgY(pi, 1), 0.02);
	}

	@Test
	public void segmentationKeepsIslandsApart() {
		// two 3x3 islands with a one-pixel speck between them, which cleanup drops
		PixeledImage pi = new PixeledImage(30, 30);
		for (int r = 2; r < 5; r++) {
			for (int c = 2; c < 5; c++) {
				pi.setByRowCol(r, c, 10);
				pi.setByRowCol(r + 18, c + 18, 10);
			}
		}
		pi.setByRowCol(10, 10, 10);
		Extractor extractor = new Extractor(pi);
		extractor.setAbsoluteThresh(5);
		PixeledImage segment = extractor.getSegment();
		assertEquals(2, extractor.getSourceCount());
		assertEquals(1, segment.getByRowCol(3, 3), 0);
		assertEquals(2, segment.getByRowCol(21, 21), 0);
		// an object built from the segmentation image gets its sums
		SourceObject so = new SourceObject(pi, segment, 2);
		assertEquals(90, so.getFlux(), 1e-9);
		assertEquals(21.5, so.getX(), 1e-9);
		assertEquals(21.5, so.getY(), 1e-9);
	}
}
