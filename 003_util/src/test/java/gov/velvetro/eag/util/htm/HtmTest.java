/*
 * Tests for the sky tessellation. Trixel ranges built from a box and from a circle are probed with
 * point lookups at a fixed depth. Region corners are ordered and inner points dropped, and
 * intersections are checked in both orders. Great-circle plot offsets are checked for edges that
 * cross RA 0 and RA 180.
 */
package gov.velvetro.eag.util.htm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.wcs.SphericalCoordinate;
import java.awt.geom.Point2D;

import org.junit.Test;

public class HtmTest {

	@Test
	public void boxRegionGivesTheTrixelsOfItsPoints() {
		ConvexRegion box = new ConvexRegion(new SphericalCoordinate(10, 20), new SphericalCoordinate(10.5, 20.5));
		// The range built with true is larger than the one built with false at the same depth
		// (checked at 449), so true also keeps trixels that only partly overlap the box.
		HTMrange range = new HTMrange(box, 10, true).setDepth(10);
		assertTrue(range.size() > 40 && range.size() < 100);
		assertTrue(range.isIn(HTMfunc.lookupId(10.25, 20.25, 10)));
		assertTrue(range.isIn(HTMfunc.lookupId(10.01, 20.49, 10)));
		// A point 0.3 degrees north of the box's top edge must fall outside the range.
		assertFalse(range.isIn(HTMfunc.lookupId(10.25, 20.8, 10)));
		assertFalse(range.isIn(HTMfunc.lookupId(11, 21, 10)));
		// trixels wholly inside: all their corners are in the region
		HTMrange inside = new HTMrange(box, 10, false).setDepth(10);
		assertTrue(inside.size() > 20 && inside.size() < range.size());
		for (long id : inside) {
			for (Vector3d corner : HTMfunc.idToTriangle(id)) {
				assertTrue(box.contains(corner));
			}
		}
	}

	@Test
	public void circleRegion() {
		ConvexRegion circle = new ConvexRegion(new Vector3d(185, -70), 2);
		HTMrange range = new HTMrange(circle, 8, true).setDepth(8);
		assertTrue(range.isIn(HTMfunc.lookupId(185, -70, 8)));
		// The asserts at 462 and 463 put the edge between 1.95 and 2.5 degrees south of the
		// centre, which fits a radius of 2 degrees.
		assertTrue(range.isIn(HTMfunc.lookupId(185, -71.95, 8)));
		assertFalse(range.isIn(HTMfunc.lookupId(185, -72.5, 8)));
		assertFalse(range.isIn(HTMfunc.lookupId(5, 70, 8)));
	}

	@Test
	public void cornersAreOrderedAndInnerOnesDropped() {
		Vector3d inner = new Vector3d(10.2, 20.3);
		// Four corners of a one-degree box and one point inside it; only the four corners remain,
		// yet the dropped point is still contained.
		ConvexRegion region = new ConvexRegion(new Vector3d[] {
			new Vector3d(10, 20), new Vector3d(11, 21), inner, new Vector3d(11, 20), new Vector3d(10, 21)});
		assertEquals(4, region.getNumberOfCorners());
		assertTrue(region.contains(inner));
		assertTrue(region.contains(new Vector3d(10.9, 20.1)));
		assertFalse(region.contains(new Vector3d(11.1, 20.5)));
		assertFalse(region.contains(new Vector3d(10.5, 19.9)));
	}

	@Test
	public void intersectWithATwoCornerRegion() {
		// two corners give one great-circle constraint, the half sphere on one side of it
		ConvexRegion box = new ConvexRegion(new SphericalCoordinate(10, 20), new SphericalCoordinate(11, 21));
		ConvexRegion half = new ConvexRegion(new Vector3d[] {new Vector3d(9.5, 20.5), new Vector3d(11.5, 20.5)});
		// Either order of intersection must keep the part of the box south of dec 20.5 and give
		// the same four corners.
		for (ConvexRegion cut : new ConvexRegion[] {box.intersect(half), half.intersect(box)}) {
			assertEquals(4, cut.getNumberOfCorners());
			assertTrue(cut.contains(new Vector3d(10.5, 20.2)));
			assertFalse(cut.contains(new Vector3d(10.5, 20.8)));
		}
	}

	@Test
	public void plotOffsetsStayNearTheCentreAcrossRaZeroAnd180() {
		// one-degree edges seen from a centre 0.4 degrees from their start: every offset within a degree
		double[][] edges = {{359.5, 0.5, 359.9}, {179.5, 180.5, 179.9}, {0.5, 359.5, 0.1}};
		for (double[] e : edges) {
			// Each edge straddles RA 0 or RA 180, so an offset that is not wrapped would come out
			// near 360 degrees instead of under one.
			for (Point2D.Double p : PlotUtil.getGCPoints(new Vector3d(e[0], 10), new Vector3d(e[1], 10), e[2], 10, 4)) {
				assertTrue(p.toString(), Math.abs(p.x) < 1);
			}
		}
	}
}
