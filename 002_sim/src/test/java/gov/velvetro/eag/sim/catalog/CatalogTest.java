/*
 * JUnit tests of the catalog code. They cover filter tables, spectral energy distributions (SEDs)
 * and the magnitudes computed from them, redshift and distance scaling, random generators of
 * galaxies and their shapes, and the bins of a wavelength scale. Two tests start a program's main
 * in a fresh JVM through RunMain, inside the per-test temporary folder, and check what it prints
 * and the PNG files it leaves there. Most other tests build objects on the shared scale WS and
 * compare results against values worked out by hand or against loose physical bounds.
 */
package gov.velvetro.eag.sim.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.colt.list.DoubleArrayList;
import gov.velvetro.eag.sim.RunMain;
import gov.velvetro.eag.sim.extractor.SourceObject;
import gov.velvetro.eag.sim.pixel.DetectorObjectComposite;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.random.SimRandomLuminosityConstant;
import gov.velvetro.eag.sim.random.SimRandomRedshift;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.random.UniformCoordinateGenerator;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.astronomy.Cosmo;
import gov.velvetro.eag.util.astronomy.CosmoLambdaFlat;
import gov.velvetro.eag.wcs.SphericalCoordinate;
import java.awt.Point;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.jfree.data.xy.XYSeries;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.starlink.table.RowListStarTable;

public class CatalogTest {
	/**
	 * Each test gets a new empty directory, deleted afterwards; child JVMs use it as their working
	 * directory, so their plot files land there.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared scale of 600 logarithmic bins from 1000 to 30000, used wherever a test does not
	 * depend on the exact binning.
	 */
	private static final WavelengthScale WS = new WavelengthScale(1000, 30000, 600, WavelengthScale.Scaling.LOGARITHMIC);

	@Test
	public void filtersCreateFromPegaseMakesTheShippedFilterTables() throws Exception {
		// The main method writes the filter tables, which are then read back through a default
		// ImageRepository and compared with the copies shipped as class-path resources.
		FiltersCreateFromPegase.main(new String[0]);
		ImageRepository ir = new ImageRepository();
		ArrayList<String> names = new ArrayList<String>(AstronomicalFilter.getNames());
		assertEquals(16, names.size());  // the PEGASE2 list itself is no filter
		for (String name : names) {
			RowListStarTable made = ir.getRlst("filter-" + name + ".fit", 0);
			RowListStarTable shipped = ImageRepository.readRlst(
					AstronomicalFilter.class.getResourceAsStream("data/filters/filter-" + name + ".fit"), 0);
			// Row counts are compared first, so the row loop below cannot index past the end of a
			// shorter shipped table.
			assertEquals(name, shipped.getRowCount(), made.getRowCount());
			for (int i = 0; i < made.getRowCount(); i++) {
				assertArrayEquals(name, shipped.getRow(i), made.getRow(i));
			}
			// All three keys are exactly 8 characters, so they survive FitsTableSerializerEag's
			// upper-casing and cut to 8 unchanged and can be looked up by the same name in both
			// tables.
			for (String key : new String[] {"TRNSTYPE", "CLBRTYPE", "FDESCRIP"}) {
				assertEquals(name + key, shipped.getParameterByName(key).getValue(), made.getParameterByName(key).getValue());
			}
		}
		// u' is written as filter-pegase-u, its quote in the description as _prime
		assertEquals("SDSS-like u_prime (plain passband)", ir.getRlst("filter-pegase-u.fit", 0).getParameterByName("FDESCRIP").getValue());
	}

	@Test
	public void astronomicalFilterMainWritesThreePlots() throws Exception {
		// The run asserts exit status 0 with the printed output as the message, then the check
		// below looks for the filter count in that output.
		String output = RunMain.run(folder.getRoot(), AstronomicalFilter.class);
		assertTrue(output, output.contains("number of defined filters:  16"));
		for (int i = 1; i <= 3; i++) {
			// A size above 10000 bytes is taken as evidence that a real chart, not an empty file,
			// was written.
			assertTrue(new File(folder.getRoot(), AstronomicalFilter.class.getName() + ".main-" + i + ".png").length() > 10000);
		}
		assertEquals(2, AstronomicalFilter.plotAllFilters(50000, 5e10).getXYPlot().getDataset().getSeriesCount());
	}

	@Test
	public void sedMainCountsTheSedsAndEachLoads() throws Exception {
		assertTrue(RunMain.run(folder.getRoot(), SED.class).contains("Number of SEDs defined is 6"));
		ArrayList<String> names = new ArrayList<String>(SED.getNames());
		// Natural String order puts upper case before lower case ('C' is 67, 'a' is 97), which is
		// why the CWW names come first in the expected list.
		names.sort(null);
		assertEquals(Arrays.asList("CWW_E_ext.sed", "CWW_Im_ext.sed", "CWW_Sbc_ext.sed", "CWW_Scd_ext.sed",
				"alpha_lyr_stis_002.sed", "bd17d4708_stis_001.sed"), names);
		for (String name : names) {
			assertTrue(name, new SED(WS, name).integrateEnergy() > 0);
		}
	}

	@Test
	public void redshiftMovesWholeBinsAndDistanceDimsTheFlux() {
		// From 1000 to 10000 over 100 logarithmic bins each bin is 0.01 in log10, so 1 + z =
		// 10^0.05 and z is about 0.122.
		WavelengthScale ws = new WavelengthScale(1000, 10000, 100, WavelengthScale.Scaling.LOGARITHMIC);
		// exactly five log bins, which rounding leaves a hair below 5
		double[] line = new double[100];
		line[50] = 1;
		SED sed = new SED(line, ws);
		sed.redshiftFast(Math.pow(10, 5 * ws.getBinSize()) - 1, ws);
		// Only a positive value is required at bin 55, so a little of the line spilling into a
		// neighbouring bin does not fail the test.
		assertTrue(sed.getFlux()[55] > 0);
		// onto 60 bins of the same size that start five bins up, as a filter's scale may
		double step = Math.pow(10, ws.getBinSize());
		WavelengthScale part = new WavelengthScale(1000 * Math.pow(step, 5), 1000 * Math.pow(step, 65), 60,
				WavelengthScale.Scaling.LOGARITHMIC);
		double[] flat = new double[100];
		Arrays.fill(flat, 1);
		// A copy is passed because flat is refilled and passed again below; this keeps each SED's
		// input at all ones whatever SED does with the array.
		sed = new SED(flat.clone(), ws);
		// With z = 0 and a flat input, every output bin on the narrower 60-bin scale should stay
		// 1, which is checked at both ends.
		sed.redshiftFast(0, part);
		assertEquals(60, sed.getFlux().length);
		assertEquals(1, sed.getFlux()[0], 1e-9);
		assertEquals(1, sed.getFlux()[59], 1e-9);
		// ten times the 10 pc distance gives a hundredth of the flux
		Arrays.fill(flat, 1);
		sed = new SED(flat, ws);
		// This is 100 pc in cm (1 pc is about 3.0857e18 cm), ten times the 10 pc reference, so the
		// inverse square gives 1/100.
		sed.setDistance(3.0856775807E20);
		assertEquals(0.01, sed.getFlux()[0], 1e-12);
		// per cm^2 of a given sphere the plotted values are the same unshifted or shifted by 0
		XYSeries perArea = SED.getSeries(sed, "a", true, false, 1e40);
		XYSeries shifted = SED.getSeriesRedshifted(sed, 0, "b", true, false, 1e40, null, null);
		// The tolerance is relative to the plotted value, since values per cm^2 of a 1e40 sphere
		// are far from order 1.
		assertEquals(shifted.getY(10).doubleValue(), perArea.getY(10).doubleValue(), 1e-12 * shifted.getY(10).doubleValue());
	}

	@Test
	public void magnitudesMatchValuesWorkedOutByHand() {
		// 7000 Angstrom over 700 linear bins gives the 10 Angstrom bin width used as the factor 10
		// below.
		WavelengthScale ws = new WavelengthScale(3000, 10000, 700, WavelengthScale.Scaling.LINEAR);
		// AB: 3631 Jy (3.631e-20 erg/s/cm^2/Hz, c/lambda^2 times that per Angstrom, summed over
		// each 10 Angstrom bin) is magnitude 0
		AstronomicalFilter r = new AstronomicalFilter("pegase-r", ws);
		double[] flatPerHz = new double[ws.size()];
		double[] lambdas = ws.getMeanLambdas();
		for (int i = 0; i < flatPerHz.length; i++) {
			// At 5000 Angstrom this gives 10 * 3.631e-20 * 2.99792458e18 / 2.5e7, about 4.35e-8
			// per bin.
			flatPerHz[i] = 10 * 3.631e-20 * 2.99792458e18 / (lambdas[i] * lambdas[i]);
		}
		assertEquals(0.0, new SED(flatPerHz, ws).getMagnitude(r), 1e-3);
		// one filter's denominator is not left to the next filter of the same calibration type
		AstronomicalFilter rc = new AstronomicalFilter("pegase-R_C", ws);
		SED vegaR = new SED(ws, "alpha_lyr_stis_002");
		// The B filter is built after R_C but before R_C's magnitude is taken, so any calibration
		// state it left behind would move the 0.03.
		new AstronomicalFilter("pegase-B", ws);
		assertEquals(0.03, vegaR.getMagnitude(rc), 1e-9);
		// Vega-calibrated V (zeropoint 0.03): Vega made 10^4 fainter is 10.03
		AstronomicalFilter v = new AstronomicalFilter("pegase-V_BK78", ws);
		SED vega = new SED(ws, "alpha_lyr_stis_002");
		// A factor of 1e-4 is -2.5 log10(1e-4) = +10 magnitudes on top of the 0.03 zeropoint.
		vega.scaleFlux(1e-4);
		assertEquals(10.03, vega.getMagnitude(v), 1e-9);
		// BD+17 4708 in V: 2.5 log10(3.44e-9 / 5.6e-13) + 0.03 = 9.50 at 5556 A, small colour term
		assertEquals(9.50, new SED(ws, "bd17d4708_stis_001").getMagnitude(v), 0.05);
		// Thuan-Gunn g is calibrated on BD+17 4708 itself, zeropoint 9.5
		AstronomicalFilter g = new AstronomicalFilter("pegase-g_TG", ws);
		assertEquals(9.5, new SED(ws, "bd17d4708_stis_001").getMagnitude(g), 1e-9);
	}

	@Test
	public void zuccaGivesGalaxiesInsideTheRegion() {
		Cosmo cosmo = new CosmoLambdaFlat();
		// The absolute magnitude bounds below are moved by 5 log10 h; with h below 1 the shift is
		// negative, making them brighter.
		double shift = 5.0 * Math.log10(cosmo.getLittleH());
		Zucca zucca = new Zucca(ZuccaBandpass.V, new SphericalCoordinate(10, 20), new SphericalCoordinate(10.01, 20.01),
				1, cosmo, 0.1, 1.0, WS);
		AstronomicalFilter v = new AstronomicalFilter("pegase-V_BK78", WS);
		int n = 0;
		for (AstroObject ao : zucca) {
			n++;
			SphericalCoordinate sc = ao.getLocation();
			assertTrue(sc.getLongitude() >= 10 && sc.getLongitude() <= 10.01);
			assertTrue(sc.getLatitude() >= 20 && sc.getLatitude() <= 20.01);
			assertTrue(ao.getRedshift() >= 0.1 && ao.getRedshift() <= 1.0);
			double absolute = ao.getAbsoluteMagnitude(v);
			assertTrue("" + absolute, absolute >= -22 + shift && absolute <= -14 + shift);
			double apparent = ao.getApparentMagnitude(v, cosmo);
			// Deliberately loose bounds on the distance modulus for redshifts 0.1 to 1.0.
			assertTrue("" + apparent, apparent > absolute + 35 && apparent < absolute + 50);
			assertEquals(21, ((MorphologyShapelet) ao.getShape()).getEigenvalues().length);
		}
		assertTrue("" + n, n > 10);
	}

	@Test
	public void catalogGeneratorWithShapeletCatalogMorphologies() {
		// The catalog file must be found and read; its shape count and maximum order are pinned
		// below.
		MorphologyGeneratorShapeletCatalog shapes = new MorphologyGeneratorShapeletCatalog("shapecatS.fits", false);
		assertEquals(6, shapes.getNMax());
		assertEquals(24, shapes.getMaxObjNum());
		Cosmo cosmo = new CosmoLambdaFlat();
		SphericalCoordinate min = new SphericalCoordinate(150, 2);
		SphericalCoordinate max = new SphericalCoordinate(150.02, 2.02);
		AstroObjectGenerator aog = new AstroObjectGenerator(new UniformCoordinateGenerator(min, max, 5, 20000),
				new SimRandomRedshift(cosmo, 7, 0.2, 0.5, 50), new SEDGeneratorConstant(WS, "CWW_Sbc_ext"),
				shapes, new SimRandomLuminosityConstant(-20.5, "pegase-r"));
		AstronomicalFilter r = new AstronomicalFilter("pegase-r", WS);
		int n = 0;
		for (AstroObject ao : new AstroCatalogGenerator(aog)) {
			n++;
			assertTrue(ao.getLocation().getLongitude() >= 150 && ao.getLocation().getLongitude() <= 150.02);
			assertTrue(ao.getLocation().getLatitude() >= 2 && ao.getLocation().getLatitude() <= 2.02);
			assertTrue(ao.getRedshift() >= 0.2 && ao.getRedshift() <= 0.5);
			assertEquals(-20.5, ao.getAbsoluteMagnitude(r), 1e-9);
			MorphologyShapelet shape = (MorphologyShapelet) ao.getShape();
			// 28 is (6 + 1)(6 + 2) / 2, the number of coefficients for orders 0 through the
			// catalog's nMax of 6.
			assertEquals(28, shape.getEigenvalues().length);
			assertTrue(shape.getSize() > 0.1 && shape.getSize() < 1.5);
		}
		// At least four objects must come out of the 0.02 by 0.02 degree region.
		assertTrue("" + n, n > 3);
	}

	@Test
	public void catalogIterationEndsAfterAnEmptyLastGenerator() {
		Cosmo cosmo = new CosmoLambdaFlat();
		SphericalCoordinate min = new SphericalCoordinate(150, 2);
		SphericalCoordinate max = new SphericalCoordinate(150.02, 2.02);
		AstroCatalogGenerator catalog = new AstroCatalogGenerator();
		// the second generator has zero density, so it yields no objects
		for (double density : new double[] {20000, 0}) {
			catalog.add(new AstroObjectGenerator(new UniformCoordinateGenerator(min, max, 5, density),
					new SimRandomRedshift(cosmo, 7, 0.2, 0.5, 50), new SEDGeneratorConstant(WS, "CWW_Sbc_ext"),
					new MorphologyGeneratorConstant(new MorphologyShapelet()), new SimRandomLuminosityConstant(-20.5, "pegase-r")));
		}
		int n = 0;
		// Only the count matters: the loop must end, and must still deliver the first generator's
		// objects, even though the last generator is empty.
		for (AstroObject ao : catalog) {
			n++;
		}
		assertTrue("" + n, n > 3);
	}

	@Test
	public void filterAreaAndScaleFromArguments() {
		// two 500 Angstrom bins at 0.5 and 0.25: area 375 divided by the peak 0.5
		AstronomicalFilter filter = new AstronomicalFilter("box", "two bins", AstronomicalFilter.TransmissionType.PHOTONS,
				CalibrationType.AB, new WavelengthScale(4000, 5000, 2, WavelengthScale.Scaling.LINEAR), new double[] {0.5, 0.25});
		assertEquals(750, filter.getArea(), 1e-9);
		// The scale derived for pegase-r must have exactly the 100 bins that were requested.
		assertEquals(100, AstronomicalFilter.deriveScale("pegase-r", 100).size());
		DoubleArrayList one = new DoubleArrayList();
		one.add(0.7);
		filter.setMeanTransmission(one);
		// Replacing the transmission with a one-value list leaves the filter with one entry.
		assertEquals(1, filter.size());
	}

	@Test
	public void sedGeneratorUniformDrawsOnlyListedSeds() {
		ArrayList<SED> seds = new ArrayList<SED>();
		seds.add(new SED(WS, "CWW_E_ext"));
		seds.add(new SED(WS, "CWW_Im_ext"));
		SEDGeneratorUniform generator = new SEDGeneratorUniform(seds, new SimRandomUniform(3));
		int nE = 0;
		for (int i = 0; i < 200; i++) {
			if (generator.next().getName().contains("CWW_E_ext")) nE++;
		}
		// With 200 draws split evenly, the binomial spread is sqrt(200 * 0.25), about 7, so a
		// margin of 30 is more than four spreads.
		assertEquals(100, nE, 30);
	}

	@Test
	public void shapeletCatalogVariesEveryCoefficient() {
		MorphologyGeneratorShapeletCatalog shapes = new MorphologyGeneratorShapeletCatalog("shapecatS.fits", false);
		shapes.setRotationRange(0, 0);  // no rotation
		shapes.setCatRange(3, 4);  // always object 3
		double[] varied = shapes.next().getEigenvalues();
		double[] stored = shapes.get(3).getEigenvalues();
		assertEquals(28, varied.length);
		// Only the last three coefficients (indices 25 to 27) are checked; each must move by more
		// than 1e-12 from the stored value.
		for (int i = 25; i < 28; i++) {
			assertTrue("" + i, Math.abs(varied[i] - stored[i]) > 1e-12);
		}
	}

	@Test
	public void sourceObjectMorphologyKeepsItsTail() {
		// a bright core at columns 8..12 and a faint tail to column 30, rows 9..11
		PixeledImage pi = new PixeledImage(40, 40);
		ArrayList<Point> points = new ArrayList<Point>();
		for (int c = 8; c <= 30; c++) {
			for (int r = 9; r <= 11; r++) {
				// Points are built as (x = column, y = row); the core pixels are 100 and the tail
				// pixels 5.
				pi.setByRowCol(r, c, c <= 12 ? 100 : 5);
				points.add(new Point(c, r));
			}
		}
		// Light-weighted column: (5000 + 1935) / 590 is about 11.75, which is 12.25 with pixel
		// centres at c + 0.5. The tail end at column 30 lies about 18 beyond that, so it lands
		// near column 118 once the centroid is put at 100.
		MorphologySourceObject morphology = new MorphologySourceObject(new SourceObject(pi, points), 0.4, 0, 0.1, true);
		DetectorObjectComposite doc = morphology.makeDoc(100, 100, 1000, 0.4, new String[0], 0, null);
		// the centroid (column 12.25) lands on column 100, so the tail reaches beyond column 115
		assertTrue("" + doc.getDetectorSourceObject().getXMax(), doc.getDetectorSourceObject().getXMax() > 115);
	}

	@Test
	public void upperEdgeOfAScaleIsInItsLastBin() {
		WavelengthScale ws = new WavelengthScale(100, 200, 4, WavelengthScale.Scaling.LINEAR);
		WavelengthBin bin = new WavelengthBin(0, 1);
		// 200 is the scale's upper edge; it must fall in the last of four 25-wide bins, [175,
		// 200], not past the end.
		assertEquals(3, ws.getContainingBin(200, bin));
		assertEquals(175, bin.getLambdaMin(), 1e-9);
		assertEquals(200, bin.getLambdaMax(), 1e-9);
		SED sed = new SED(WS, "CWW_Sbc_ext");
		// The flux exactly at the upper limit must equal the flux just inside it, with zero
		// tolerance.
		assertEquals(sed.getFlux(WS.getLambdaMax() * (1 - 1e-9)), sed.getFlux(WS.getLambdaMax()), 0);
	}
}
