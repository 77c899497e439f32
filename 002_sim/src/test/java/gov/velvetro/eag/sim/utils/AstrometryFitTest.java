/*
 * Tests star matching and plate fitting end to end. Two synthetic catalogues of the same 40 stars,
 * the second rotated and shifted, go through StarTableMatcher for a rough offset, a tight match
 * and a centre. The matched pairs are then projected onto a plane about that centre and handed to
 * CatalogFitter, whose transforms must carry each measured point onto its expected point within
 * 1e-6. A second test gives CatalogFitter a purely radial distortion. Fixed random seeds keep
 * every star field the same on each run.
 */
package gov.velvetro.eag.sim.utils;

import static org.junit.Assert.assertEquals;

import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.SphericalCoordinate;
import gov.velvetro.eag.wcs.TransformPlanar;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.RowListStarTable;
import uk.ac.starlink.table.join.LinkSet;
import uk.ac.starlink.table.join.RowLink;

public class AstrometryFitTest {
	/**
	 * Used by row to turn x arcsec east into x/3600/cos(30) degrees of ra, since a degree of ra
	 * spans only cos(dec) degrees on the sky.
	 */
	static final double COS_DEC = Math.cos(Math.toRadians(30));

	@Test
	public void shiftedRotatedCopyIsMatchedAndFitted() throws Exception {
		// 40 stars within 100" of (150, 30); the copy is rotated by 0.3 deg and moved by (6", -4")
		RowListStarTable catalog = table();
		RowListStarTable copy = table();
		// Seed 1 fixes the field, so the match radii and tolerances below hold for the same stars
		// on every run.
		Random random = new Random(1);
		double c = Math.cos(Math.toRadians(0.3));
		double s = Math.sin(Math.toRadians(0.3));
		for (int i = 0; i < 40; i++) {
			double x = 200 * random.nextDouble() - 100;
			double y = 200 * random.nextDouble() - 100;
			catalog.addRow(row(x, y));
			// The rotation moves a star 100 arcsec out by about 100*sin(0.3 deg), roughly 0.5
			// arcsec, so the (6, -4) shift dominates the difference between the tables.
			copy.addRow(row(c * x - s * y + 6, s * x + c * y - 4));
		}
		StarTableMatcher matcher = new StarTableMatcher(catalog, "ra", "dec", copy, "ra", "dec");
		// The 10 arcsec radius takes in the shift of about 7.2 arcsec; the offset is expected with
		// the opposite sign, (-6, 4), and the 1 arcsec tolerance allows for the rotation.
		Point2D.Double offset = matcher.calculateOffset(matcher.match(10, true));
		assertEquals(-6, offset.x, 1);
		assertEquals(4, offset.y, 1);
		// With the offset applied, only the rotation remains, at most about 0.7 arcsec at a corner
		// 141 arcsec out, so 2 arcsec is enough.
		LinkSet links = matcher.match(2, offset, true);
		SphericalCoordinate center = matcher.getCenter(links);
		assertEquals(0, center.separation(new SphericalCoordinate(150, 30)), 100 / 3600.0);

		ArrayList<Coordinate> measured = new ArrayList<Coordinate>();
		ArrayList<Coordinate> expected = new ArrayList<Coordinate>();
		for (RowLink link : links) {
			long i0 = link.getRef(0).getRowIndex();
			// Rows were added in pairs, so each link must join the same row index in both tables.
			assertEquals(i0, link.getRef(1).getRowIndex());
			expected.add(plane(center, catalog.getRow(i0)));
			measured.add(plane(center, copy.getRow(i0)));
		}
		// All 40 stars must match, or the fit below would be checked on fewer points.
		assertEquals(40, measured.size());
		assertMaps(new CatalogFitter(measured, expected).getMeasuredToExpectedPoly(), measured, expected);

		// the radial fit takes out a change of scale
		ArrayList<Coordinate> scaled = new ArrayList<Coordinate>();
		for (Coordinate e : expected) {
			// A scale of 1.002 about the centre moves a point 100 arcsec out by 0.2 arcsec.
			scaled.add(new Coordinate(1.002 * e.getX(), 1.002 * e.getY()));
		}
		assertMaps(new CatalogFitter(scaled, expected).getMeasuredToExpectedPolyRadial(), scaled, expected);
	}

	/**
	 * Applies the transform to a copy of each source point, because forwardInPlace overwrites its
	 * argument.
	 */
	static void assertMaps(TransformPlanar transform, ArrayList<Coordinate> from, ArrayList<Coordinate> to) {
		for (int i = 0; i < from.size(); i++) {
			Coordinate p = new Coordinate(from.get(i).getX(), from.get(i).getY());
			transform.forwardInPlace(p);
			assertEquals(0, p.linearSeparation(to.get(i)), 1e-6);
		}
	}

	static RowListStarTable table() {
		return new RowListStarTable(new ColumnInfo[] {
			new ColumnInfo("ra", Double.class, null), new ColumnInfo("dec", Double.class, null)});
	}

	/** @return ra, dec in degrees of the point x, y arcsec east and north of (150, 30) */
	static Object[] row(double x, double y) {
		return new Object[] {150 + x / 3600 / COS_DEC, 30 + y / 3600};
	}

	/**
	 * Turns a row into planar offsets from the centre with SphericalCoordinate.delta; the cells
	 * are the boxed Doubles written by row.
	 */
	static Coordinate plane(SphericalCoordinate center, Object[] row) {
		Point2D.Double d = center.delta(new SphericalCoordinate((Double) row[0], (Double) row[1]));
		return new Coordinate(d.x, d.y);
	}

	@Test
	public void radialFitTakesOutRadialDistortion() {
		// r -> r + 1e-4 r^2 along each point's own direction
		ArrayList<Coordinate> measured = new ArrayList<Coordinate>();
		ArrayList<Coordinate> expected = new ArrayList<Coordinate>();
		Random random = new Random(2);
		for (int i = 0; i < 40; i++) {
			double x = 200 * random.nextDouble() - 100;
			double y = 200 * random.nextDouble() - 100;
			// k*r equals r + 1e-4 r^2, so a point 100 from the origin moves out to 101.
			double k = 1 + 1e-4 * Math.hypot(x, y);
			measured.add(new Coordinate(x, y));
			expected.add(new Coordinate(k * x, k * y));
		}
		assertMaps(new CatalogFitter(measured, expected, 2).getMeasuredToExpectedPolyRadial(), measured, expected);
	}
}
