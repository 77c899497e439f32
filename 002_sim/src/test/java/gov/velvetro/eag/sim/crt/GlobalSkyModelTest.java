package gov.velvetro.eag.sim.crt;

import static org.junit.Assert.assertEquals;

import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GlobalSkyModelTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void temperatureFromComponentsAndMap() throws Exception {
		File dir = folder.newFolder("ImageRepository.gsm");
		// frequency, flux, three components: the flux falls as nu^-3, component 0 rises by 1
		// per decade
		PrintWriter components = new PrintWriter(new File(dir, "components.dat"));
		components.println("1e7 1000000 1 5 2");
		components.println("1e8 1000 2 5 2");
		components.println("1e9 1 3 5 2");
		components.close();
		// HEALPix RING pixels 0..3 at nSide 512 circle the galactic north pole
		PrintWriter map = new PrintWriter(new File(dir, "component_maps_408locked.dat"));
		map.println("1 0 0");
		map.println("0 1 0");
		map.println("0 0 1");
		map.println("1 1 1");
		map.close();
		String home = System.getProperty("user.home");
		GlobalSkyModel model;
		try {
			System.setProperty("user.home", folder.getRoot().getPath());
			model = new GlobalSkyModel();
		} finally {
			System.setProperty("user.home", home);
		}
		assertEquals(2000, model.getT(equatorial(45), 1e8), 1e-9);
		assertEquals(5000, model.getT(equatorial(135), 1e8), 1e-9);
		assertEquals(9000, model.getT(equatorial(315), 1e8), 1e-9);
		// spline interpolation and extrapolation, both in log frequency
		assertEquals((2 + Math.log10(3)) * 1000 / 27, model.getT(equatorial(45), 3e8), 1e-9);
		assertEquals((3 + Math.log10(2)) / 8, model.getT(equatorial(45), 2e9), 1e-9);
	}

	/** a point near the galactic north pole, at galactic longitude l, in equatorial coordinates */
	static SphericalCoordinate equatorial(double l) {
		SphericalCoordinate retval = new SphericalCoordinate(l, 89.99);
		retval.galacticToEquatorial();
		return retval;
	}
}
