package gov.velvetro.eag.wcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class WcsTest {

	@Test
	public void tangentPlanePixelToSkyAndBack() {
		TransformTangentPlaneA7 t = new TransformTangentPlaneA7(100, 200, 150.0, 0.0, 0.01, 0.0, 0.0);
		SphericalCoordinate sky = t.forward(new Coordinate(200, 200));
		// 100 pixels of 0.01 deg along x: 1 deg on the tangent plane, atan(1 deg) on the sky
		assertEquals(150.0 + Math.toDegrees(Math.atan(Math.toRadians(1.0))), sky.getLongitude(), 1e-9);
		assertEquals(0.0, sky.getLatitude(), 1e-9);

		TransformTangentPlaneA7 rotated = new TransformTangentPlaneA7(100, 200, 150.0, 40.0, 1.0 / 3600, 30.0, 0.0);
		Coordinate back = rotated.inverse(rotated.forward(new Coordinate(1130.5, -470.25)));
		assertEquals(1130.5, back.getX(), 1e-6);
		assertEquals(-470.25, back.getY(), 1e-6);
	}

	@Test
	public void linearForwardAndInverseWithRotation() {
		TransformLinear t = new TransformLinear(10, 20, 1.0, 2.0, 0.5, 90.0);
		SphericalCoordinate s = t.forward(new Coordinate(12, 20));
		// two columns of 0.5, turned by 90 degrees, move along the second axis
		assertEquals(1.0, s.getLongitude(), 1e-12);
		assertEquals(3.0, s.getLatitude(), 1e-12);

		TransformLinear r = new TransformLinear(10, 20, 1.0, 2.0, 0.5, 30.0);
		Coordinate c = new Coordinate(17, 25);
		r.forwardInPlace(c);
		r.inverseInPlace(c);
		assertEquals(17, c.getX(), 1e-12);
		assertEquals(25, c.getY(), 1e-12);
		Coordinate back = r.inverse(r.forward(new Coordinate(3, 4)));
		assertEquals(3, back.getX(), 1e-9);
		assertEquals(4, back.getY(), 1e-9);
		// a pixel left of the reference lands at x just below 0, kept as a longitude near 360
		TransformLinear focalPlane = new TransformLinear(10, 20, 0.0, 0.0, 0.001, 0.0);
		back = focalPlane.inverse(focalPlane.forward(new Coordinate(9, 20)));
		assertEquals(9, back.getX(), 1e-9);
		assertEquals(20, back.getY(), 1e-9);
	}

	@Test
	public void galacticCentreAndPole() {
		SphericalCoordinate centre = new SphericalCoordinate(266.40499, -28.93617);
		centre.equatorialToGalactic();
		double l = centre.getLongitude();
		assertEquals(0.0, l > 180 ? l - 360 : l, 1e-3);
		assertEquals(0.0, centre.getLatitude(), 1e-3);

		SphericalCoordinate pole = new SphericalCoordinate(SphericalCoordinate.raGalacticNorthPole,
				SphericalCoordinate.decGalacticNorthPole);
		pole.equatorialToGalactic();
		assertEquals(90.0, pole.getLatitude(), 1e-6);

		SphericalCoordinate p = new SphericalCoordinate(10.0, 20.0);
		p.equatorialToGalactic();
		p.galacticToEquatorial();
		assertEquals(10.0, p.getLongitude(), 1e-9);
		assertEquals(20.0, p.getLatitude(), 1e-9);
	}

	@Test
	public void healpixRingIndex() {
		// nSide 1: pixel centres of the north cap, the equator and the south cap
		assertEquals(0, new SphericalCoordinate(45, 41.81).getIpix_ring(1));
		assertEquals(4, new SphericalCoordinate(0, 0).getIpix_ring(1));
		assertEquals(5, new SphericalCoordinate(90, 0).getIpix_ring(1));
		assertEquals(8, new SphericalCoordinate(45, -41.81).getIpix_ring(1));
		assertEquals(11, new SphericalCoordinate(315, -41.81).getIpix_ring(1));

		// equal areas: uniform points fill the 192 pixels of nSide 4 evenly
		int nSide = 4;
		int[] counts = new int[12 * nSide * nSide];
		Random random = new Random(1);
		int n = 192000;
		for (int i = 0; i < n; i++) {
			double z = 2 * random.nextDouble() - 1;
			SphericalCoordinate sc = new SphericalCoordinate(360 * random.nextDouble(), Math.toDegrees(Math.asin(z)));
			counts[(int) sc.getIpix_ring(nSide)]++;
		}
		for (int count : counts) {
			assertTrue("count " + count, Math.abs(count - 1000) < 150);
		}
	}

	@Test
	public void southernDeclinationFromDms() {
		assertEquals(-10.5, SphericalCoordinate.degreesFromDMS("-10:30:00"), 1e-12);
		assertEquals(-0.5, SphericalCoordinate.degreesFromDMS("-00:30:00"), 1e-12);
		assertEquals(-28.93617, SphericalCoordinate.degreesFromDMS(-28, 56, 10.212), 1e-9);
		assertEquals(27.12833611, SphericalCoordinate.degreesFromDMS("27:07:42.01"), 1e-8);
	}

	@Test
	public void transformsFromHeaders() throws Exception {
		// an extension header carries PCOUNT; its CDELT/CROTA rotation must still be used
		nom.tam.fits.Header ext = new nom.tam.fits.Header();
		ext.addValue("PCOUNT", 0, "");
		ext.addValue("CDELT1", 1.0, "");
		ext.addValue("CDELT2", 1.0, "");
		ext.addValue("CROTA2", 90.0, "");
		SphericalCoordinate s = new TransformLinear(ext).forward(new Coordinate(1, 0));
		assertEquals(0.0, s.getLongitude(), 1e-12);
		assertEquals(1.0, s.getLatitude(), 1e-12);

		// CROTA with unequal CDELT: one column moves CDELT1 along the turned first axis
		nom.tam.fits.Header h = new nom.tam.fits.Header();
		h.addValue("CDELT1", 1.0, "");
		h.addValue("CDELT2", 2.0, "");
		h.addValue("CROTA2", 90.0, "");
		s = new TransformLinear(h).forward(new Coordinate(1, 0));
		assertEquals(0.0, s.getLongitude(), 1e-12);
		assertEquals(1.0, s.getLatitude(), 1e-12);

		// east-left CD matrix of 1 arcsec pixels
		nom.tam.fits.Header cd = new nom.tam.fits.Header();
		cd.addValue("CD1_1", -1 / 3600.0, "");
		cd.addValue("CD1_2", 0.0, "");
		cd.addValue("CD2_1", 0.0, "");
		cd.addValue("CD2_2", 1 / 3600.0, "");
		assertEquals(1.0, new TransformTangentPlaneA7(cd).arcsecPerPixel(), 1e-9);
	}
}
