/*
 * Checks that objects drawn into pixels keep their total flux and centroid, that the X-ray
 * simulator and the properties-driven image maker write FITS files whose sky level, event charge
 * and object position match their inputs, that photon positions are drawn to follow the profile's
 * shape, and that the position angle from second moments takes the sign of the row–column
 * covariance. Each test writes only into its own TemporaryFolder, and images are read back through
 * ImageRepository before they are measured.
 */
package gov.velvetro.eag.sim.pixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.sim.repository.image.FitsDataFormat;
import gov.velvetro.eag.sim.repository.image.ImageRepository;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.starlink.table.RowListStarTable;

/** Objects rendered into pixels: DetectorObjectProfile, SimulateXRays and MakePixeledImage. */
public class RenderTest {
	/**
	 * JUnit makes a fresh directory before each test and deletes it afterwards, so files such as
	 * x.fit or one.fit never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void renderedObjectKeepsItsFluxAndCentroid() {
		DetectorObjectProfile gauss = new DetectorObjectProfile(10.3, 12.6, 1000, "gauss", 1.5, 0, 0, new Profiles());
		Hashtable<String, Number> moments = gauss.makePixeledImage(21, 5).centroid(0.0);
		// A tolerance of 5 on 1000 allows about half a percent of the flux to fall outside the
		// 21-pixel image.
		assertEquals(1000, moments.get("weightSum").doubleValue(), 5);
		assertEquals(10.3, moments.get("rowCentroid").doubleValue(), 0.01);
		assertEquals(12.6, moments.get("colCentroid").doubleValue(), 0.01);

		// the program's own case: a point source convolved with a gaussian PSF
		DetectorObjectProfile point = new DetectorObjectProfile(100.5, 200.5, 1000);
		Point rowCol0 = new Point();
		// convolve returns an array that starts at some detector offset and stores that offset in
		// rowCol0, with the column in x and the row in y, so the centroid in array coordinates is
		// compared with the source position minus that offset.
		double[][] convolved = point.convolve(new PSFGaussian(3.0), point.getLimits(1.0), 1, rowCol0);
		moments = new PixeledImage(convolved).centroid(0.0);
		assertEquals(1000, moments.get("weightSum").doubleValue(), 1);
		assertEquals(100.5 - rowCol0.y, moments.get("rowCentroid").doubleValue(), 1e-6);
		assertEquals(200.5 - rowCol0.x, moments.get("colCentroid").doubleValue(), 1e-6);
	}

	@Test
	public void xRayEventsSitOnTheSkyWithTheirCharge() throws Exception {
		String dir = folder.getRoot().getPath();
		// With a gain of 2, each event of 1620 electrons comes out as 810 ADU and the sky of 20
		// electrons as 10 ADU; fixed seed indices make the run repeatable.
		SimulateXRays.main(new String[] {"--irOut", dir, "--fnOut", "x.fit", "--nRow", "32", "--nCol", "32", "--gain", "2",
				"--meanEventsPerPixel", "0.01", "--meanElectronsPerEvent", "1620", "--sigmaElectronsPerEvent", "0",
				"--sigmaReadNoise", "3", "--sigmaChargeDiffusion", "0.5", "--sky", "20", "--eventSeedIndex", "1",
				"--noiseSeedIndex", "2", "--nGridBright", "5", "--poissonFactor", "1", "--countsPerPixelThreshold", "1"});
		PixeledImage image = ImageRepository.readPixeledImage(dir + "/x.fit");
		RowListStarTable events = ImageRepository.readRlst(dir + "/x.fit", 1);
		int nEvents = (int) events.getRowCount();
		assertTrue(nEvents > 0);
		double background = 0;
		int nBackground = 0;
		// Pixels under 20 ADU are counted as background: that is twice the sky level, while event
		// pixels are checked below to be above 200.
		for (int r = 0; r < 32; r++) {
			for (int c = 0; c < 32; c++) {
				if (image.getByRowCol(r, c) < 20) {
					background += image.getByRowCol(r, c);
					nBackground++;
				}
			}
		}
		// sky of 20 electrons at 2 electrons per ADU
		assertEquals(10, background/nBackground, 0.5);
		// The image sum minus 1024 pixels of average background should equal 810 ADU per event,
		// within 3 percent of the total event charge.
		assertEquals(nEvents*1620/2.0, image.getSum() - 32*32*background/nBackground, 0.03*nEvents*810);
		for (int i = 0; i < nEvents; i++) {
			// The test reads the event's row from column 0 of the event table and its column from
			// column 1.
			double row = (Double) events.getRow(i)[0];
			double col = (Double) events.getRow(i)[1];
			assertTrue(image.getByRowCol((int) row, (int) col) > 200);
		}
	}

	@Test
	public void simulatedImageHoldsTheGridObjectAtItsSkyPosition() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("ImageRepositoryDirectory", folder.getRoot().getPath());
		properties.setProperty("baseFileName", "one");
		properties.setProperty("nRow", "60");
		properties.setProperty("nCol", "80");
		properties.setProperty("rowRef", "25");
		properties.setProperty("colRef", "35");
		properties.setProperty("gridSizes", "1");
		properties.setProperty("gridObjectShapes", "profile gauss 0 0 10");
		// With Poisson noise off, pixel values are exact, so the sky can be compared to within
		// 1e-3.
		properties.setProperty("doPoisson", "false");
		String fileName = folder.getRoot().getPath() + "/one.properties";
		OutputStream out = new FileOutputStream(fileName);
		properties.store(out, null);
		out.close();
		MakePixeledImage.main(new String[] {fileName});

		PixeledImage image = ImageRepository.readPixeledImage(folder.getRoot().getPath() + "/one.fit");
		// sky of 25 mag per square arcsec: 1000 counts/s at 20th, 0.25 arcsec pixels, 100 s
		double sky = 1000*Math.pow(10, -2)*0.0625*100;
		// Pixel (5, 5) lies far from the object centred at (25, 35), so it holds sky alone.
		assertEquals(sky, image.getByRowCol(5, 5), 1e-3);
		Hashtable<String, Number> moments = image.centroid(sky);
		// magnitude 19 at 10 pc, in the filter it is given in: 1000 counts/s at 20th for 100 s
		assertEquals(1000*Math.pow(10, 0.4)*100, moments.get("weightSum").doubleValue(), 0.01*251189);
		// the boresight, where the grid is centred, falls on the reference pixel
		assertEquals(25, moments.get("rowCentroid").doubleValue(), 0.05);
		assertEquals(35, moments.get("colCentroid").doubleValue(), 0.05);

		// a PSF file is read from psfDirectory (PSFPixeledImage draws no objects, so the grid is
		// moved off the detector and the image holds the sky alone)
		java.io.File psfDirectory = folder.newFolder("psf");
		// A unit-flux gaussian of 32 by 32 pixels; its PIXSIZE of 0.25 matches the 0.25 arcsec
		// pixels of the simulated image.
		PixeledImage psf = new DetectorObjectProfile(16, 16, 1, "gauss", 3, 0, 0, new Profiles()).makePixeledImage(32, 5);
		psf.header.addValue("PIXSIZE", 0.25, "");
		new ImageRepository(psfDirectory.getPath()).put("psf.fit", psf, FitsDataFormat.DOUBLE, true);
		properties.setProperty("baseFileName", "psf");
		properties.setProperty("gridCenterRas", "200.0");
		properties.setProperty("psfFileName", "psf.fit");
		properties.setProperty("psfDirectory", psfDirectory.getPath());
		// The maker is built and run directly, not through main, so that its psfFactory field can
		// be checked afterwards.
		MakePixeledImage withPsf = new MakePixeledImage(properties);
		withPsf.run();
		assertTrue(withPsf.psfFactory instanceof PSFFactoryPixeledImage);
		image = ImageRepository.readPixeledImage(folder.getRoot().getPath() + "/psf.fit");
		// The pixel where the object sat before now holds only the sky, because the grid has been
		// moved away.
		assertEquals(sky, image.getByRowCol(25, 35), 1e-3);
	}

	@Test
	public void photonsAreSampledFromTheProfile() {
		// an elongated gaussian at 45 degrees: the sampled photons lean the way the profile does
		DetectorObjectProfile gauss = new DetectorObjectProfile(50, 50, 1000, "gauss", 3, 0.5, 45, new Profiles());
		// The mean of the product of the offsets from (50, 50) over 20000 draws estimates the
		// covariance of the sampled positions.
		double sampled = 0;
		for (int i = 0; i < 20000; i++) {
			Point2D.Double p = gauss.getNextLocation();
			sampled += (p.x - 50)*(p.y - 50)/20000;
		}
		double profile = 0;
		double sum = 0;
		// The same covariance, taken from the profile itself on a quarter-pixel grid from 20 to 80
		// and normalised by the summed flux.
		for (double r = 20; r < 80; r += 0.25) {
			for (double c = 20; c < 80; c += 0.25) {
				profile += gauss.getFlux(r, c)*(r - 50)*(c - 50);
				sum += gauss.getFlux(r, c);
			}
		}
		assertEquals(profile/sum, sampled, 0.3);

		// a point convolved into a gaussian is sampled too
		DetectorObjectProfile point = new DetectorObjectProfile(10, 10, 100);
		// After convolveGaussian the point source has a spread, and the wide tolerance only checks
		// that getNextLocation returns a position near it.
		point.convolveGaussian(2);
		assertEquals(10, point.getNextLocation().y, 15);

		// a zero threshold gives a bounded box for every shape, as it does for the gaussian
		for (String shape : new String[] {"exp", "devauc", "sech"}) {
			// Passing null for the Profiles argument is enough for getLimits, and with a zero
			// threshold each shape's box must equal the gaussian's.
			Rectangle limits = new DetectorObjectProfile(50, 50, 1000, shape, 2, 0, 0, null).getLimits(0);
			assertEquals(new DetectorObjectProfile(50, 50, 1000, "gauss", 2, 0, 0, null).getLimits(0), limits);
		}
	}

	@Test
	public void positionAngleFollowsTheSignOfTheCovariance() {
		// Three unit pixels on the main diagonal, (1,1), (2,2) and (3,3), and three on the
		// anti-diagonal, (1,3), (2,2) and (3,1): their covariances are equal in size and opposite
		// in sign.
		PixeledImage diagonal = new PixeledImage(5, 5);
		PixeledImage antiDiagonal = new PixeledImage(5, 5);
		for (int i = 1; i < 4; i++) {
			diagonal.setByRowCol(i, i, 1);
			antiDiagonal.setByRowCol(i, 4 - i, 1);
		}
		Hashtable<String, Number> up = diagonal.centroid(0.0);
		// appendEllipticities adds positionAngle and e2 to the table that centroid returned.
		PixeledImage.appendEllipticities(up);
		Hashtable<String, Number> down = antiDiagonal.centroid(0.0);
		PixeledImage.appendEllipticities(down);
		assertEquals(45, up.get("positionAngle").doubleValue(), 1e-9);
		assertEquals(-45, down.get("positionAngle").doubleValue(), 1e-9);
		// Mirroring the image flips the sign of e2 and turns +45 degrees into -45.
		assertEquals(-up.get("e2").doubleValue(), down.get("e2").doubleValue(), 1e-9);
	}
}
