/*
 * Starts demo programs and JUnit 3 runners as separate JVM processes in the per-test temporary
 * folder, then checks their output and the files they wrote. Numbers in the output are found by
 * label with number(), and images and tables are read back through ImageRepository. Each test
 * asserts exit status 0 before checking anything else. Star-study tables are checked row by row,
 * so that centroid offsets sit within a given number of their own errors of zero.
 */
package gov.velvetro.eag.sim.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.Profiles;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.yanny.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.starlink.table.StarTable;

/**
 * Runs the demo programs and the JUnit-3 cases of the main code as their README commands do, each
 * in a fresh working directory, and checks what they print and write.
 */
public class DemoProgramsTest {
	/**
	 * Fresh working directory for each test; the programs write their PNG and FITS files here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Unlike RunMain, the arguments after the class path are passed as given, so a test runner can
	 * receive options and a class name. All output is read before waitFor, so a child that prints
	 * a lot is never stuck on a full pipe.
	 */
	private String run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	private static double number(String output, String label) {
		// Takes the first token after the first occurrence of the label; for "measured CTE=
		// 0.9999" it returns 0.9999.
		Matcher matcher = Pattern.compile(Pattern.quote(label) + "\\s*(\\S+)").matcher(output);
		assertTrue(output, matcher.find());
		return Double.parseDouble(matcher.group(1));
	}

	private void assertWritten(String... names) {
		for (String name : names) {
			// File.length() is 0 for a missing file, so this check also fails when a file was
			// never written.
			assertTrue(name, new File(folder.getRoot(), name).length() > 0);
		}
	}

	private PixeledImage image(String name) {
		// Reads the image from the test's working directory, where the program just wrote it.
		return new ImageRepository(folder.getRoot().getPath()).getPixeledImage(name);
	}

	/** Centroid offsets of the star studies agree with zero within nErrors errors, in rows with enough light. */
	private static void assertCentroidsUnbiased(String tableName, String photonColumn, double minPhotons,
			double nErrors) throws Exception {
		// Reads the first object of the named file from a default ImageRepository, not from the
		// temporary folder.
		StarTable table = (StarTable) new ImageRepository().get(tableName).get(0);
		assertEquals(8, table.getRowCount());
		int nPhoton = Table.getIndexByName(table, photonColumn);
		for (long i = 0; i < table.getRowCount(); i++) {
			Object[] row = table.getRow(i);
			// Rows with fewer photons than minPhotons are skipped; with 0, every row is checked.
			if ((Double) row[nPhoton] >= minPhotons) {
				for (String column : new String[] { "dr", "dc" }) {
					double delta = (Double) row[Table.getIndexByName(table, column)];
					// The error column has the offset column's name plus "e", such as "dre" for
					// "dr".
					double error = (Double) row[Table.getIndexByName(table, column + "e")];
					assertEquals(tableName + " row " + i + " " + column, 0, delta, nErrors * error);
				}
			}
		}
	}

	@Test
	public void cteDemo1MeasuresTheConstantCte() throws Exception {
		String output = run(CTEDemo1.class.getName());
		assertEquals(0.9999, number(output, "measured CTE="), 1e-6);
		assertWritten("gov.velvetro.eag.sim.demo.CTEDemo1.demoCtiConstant.png");
	}

	@Test
	public void histogramDemoPullsHaveUnitWidth() throws Exception {
		String output = run(HistogramDemo.class.getName());
		assertEquals(1, number(output, "final sigma="), 0.2);
		assertEquals(1, number(output, "Total sigma="), 0.3);
		assertWritten("gov.velvetro.eag.sim.demo.HistogramDemo.mainmean.png");
	}

	@Test
	public void extractorDemoFindsTheShapeletGalaxies() throws Exception {
		String output = run(ExtractorDemo.class.getName());
		// pulls of the measured row, binned 2 wide
		assertEquals(0, number(output, "MeanHist="), 2);
		assertWritten("gov.velvetro.eag.sim.demo.ExtractorDemo.mainx.png", "gov.velvetro.eag.sim.demo.ExtractorDemo.maindiff.png",
				"gov.velvetro.eag.sim.demo.ExtractorDemo.mainsum.png", "gov.velvetro.eag.sim.demo.ExtractorDemo.mainmean.png");
	}

	@Test
	public void shearDemosShearTheShapelets() throws Exception {
		String output = run(ShearDemo.class.getName());
		// a shear of 0.1 in both components gives ellipticities of 0.2 and keeps the size
		assertEquals(number(output, "orig image r2="), number(output, "sheared image r2T="), 1e-6);
		assertEquals(0.2, number(output, "e1T="), 1e-3);
		assertEquals(0.2, number(output, "e2T="), 1e-3);
		assertWritten("shear1.png", "origImage.fit", "Image-gamma1-1-polar.fit", "Image-gamma1-1-cart.fit");

		run(gov.velvetro.eag.sim.pixel.test.ShearDemo.class.getName());
		run(gov.velvetro.eag.sim.pixel.test.DelutionDemo.class.getName());
		assertWritten("shearImage.png", "delutionImage.png");
	}

	@Test
	public void makeOneDetectorObjectAndMakeOneStarDrawTheirObjects() throws Exception {
		run(MakeOneDetectorObject.class.getName());
		PixeledImage original = image("original.fit");
		Hashtable<String, Number> moments = original.centroid(0);
		assertEquals(1000, original.getSum(), 1);
		assertEquals(200, (Double) moments.get("rowCentroid"), 0.01);
		assertEquals(300, (Double) moments.get("colCentroid"), 0.01);
		// The convolved image must equal the original exactly.
		assertTrue(original.equals(image("convolved.fit")));

		run(MakeOneStar.class.getName());
		PixeledImage star = image("OneStar.FITS");
		moments = star.centroid(0);
		assertEquals(1e6, star.getSum(), 5e3);
		assertEquals(20, (Double) moments.get("rowCentroid"), 0.01);
		assertEquals(20, (Double) moments.get("colCentroid"), 0.01);
		// An expected width of 1/0.3, about 3.33 pixels, to within 0.05.
		assertEquals(1 / 0.3, (Double) moments.get("rowSigma"), 0.05);
		// Poisson noise drawn once: chi-square per pixel near 1 against the noiseless star
		DetectorObjectProfile model = new DetectorObjectProfile(20, 20, 1e6, "gauss", 1 / 0.3, 0, 0, new Profiles());
		double chi2 = 0;
		int n = 0;
		for (int r = 0; r < 40; r++) {
			for (int c = 0; c < 40; c++) {
				double expected = model.getIntegratedFlux(r, c, r + 1, c + 1, 5);
				// Only pixels expecting more than 10 counts are used, where Poisson noise is close
				// enough to Gaussian for a chi-square near 1.
				if (expected > 10) {
					chi2 += Math.pow(star.getByRowCol(r, c) - expected, 2) / expected;
					n++;
				}
			}
		}
		assertEquals(1, chi2 / n, 0.25);
	}

	@Test
	public void noiseStudyAndSExtractorStudyFindUnbiasedCentroids() throws Exception {
		run(NoiseStudy.class.getName());
		// Every row of the noise study must be within 3 errors, since no photon cut applies.
		assertCentroidsUnbiased("NoiseStudyTable.fit", "np", 0, 3);
		assertWritten("SIGvsDRvarNP.POIS1.00.RN0.00.SKY10.00.png");

		run(SExtractorStudy.class.getName());
		// errors from 5 stars each: Student's t with 4 degrees of freedom, 4.6 at 99%
		assertCentroidsUnbiased("SExtractorStudyTable.fit", "#p", 1e5, 5);
	}

	@Test
	public void pixelizationWritesItsCharts() throws Exception {
		run(Pixelization.class.getName());
		assertWritten("gov.velvetro.eag.sim.demo.Pixelization.main-mean.png",
				"gov.velvetro.eag.sim.demo.Pixelization.main-sigma.png",
				"gov.velvetro.eag.sim.demo.Pixelization.main-sigmaDelta.png", "DeltaRowPixel0.30.png", "Cloud0.10.png");
	}

	@Test
	public void mainCodeTestCasesPass() throws Exception {
		String runner = "junit.textui.TestRunner";
		// The JUnit 3 text runner prints "OK (1 test)" only when all of the class's tests pass.
		assertTrue(run(runner, "gov.velvetro.eag.sim.repository.image.test.MultiImage").contains("OK (1 test)"));
		assertTrue(run(runner, "gov.velvetro.eag.sim.pixel.test.RotateDemo").contains("OK (1 test)"));
		// The rotated image must keep a total of 16000, to within 50.
		assertEquals(16000, new ImageRepository().getPixeledImage("rotateDemo.fit").getSum(), 50);
		assertTrue(run(runner, "gov.velvetro.eag.sim.pixel.test.ShapeletDemo").contains("OK (2 tests)"));
		assertWritten("gov.velvetro.eag.sim.pixel.test.ShapeletDemo.png", "gov.velvetro.eag.sim.pixel.test.ReconIM.png");
		// the cell labelled (1,0) is order 1 along the columns: odd about its centre column
		PixeledImage shapelets = image("shapeletDemo.fit");
		for (int r = 0; r < 50; r += 7) {
			for (int c = 0; c < 25; c += 3) {
				// Columns 99 - c and 50 + c mirror about column 74.5, the centre of the cell
				// spanning columns 50 to 99; rows are sampled every 7 and columns every 3.
				assertEquals(-shapelets.getByRowCol(r, 99 - c), shapelets.getByRowCol(r, 50 + c), 1e-6);
			}
		}
		// "-m" makes the runner run only the named method.
		assertTrue(run(runner, "-m", "gov.velvetro.eag.sim.extractor.test.ExtractorDemo.testPositionApertureAndWeighted")
				.contains("OK (1 test)"));
		assertWritten("gov.velvetro.eag.sim.extractor.test.ExtractorDemo.testPositionApertureAndWeightedColumn.png");
		assertTrue(run(runner, "gov.velvetro.eag.sim.extractor.test.SExtractorDemo").contains("OK (1 test)"));
	}
}
