package gov.velvetro.eag.util.htm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.velvetro.eag.wcs.SphericalCoordinate;

import org.junit.Test;

public class HtmTest {

	@Test
	public void boxRegionGivesTheTrixelsOfItsPoints() {
		ConvexRegion box = new ConvexRegion(new SphericalCoordinate(10, 20), new SphericalCoordinate(10.5, 20.5));
		HTMrange range = new HTMrange(box, 10, true).setDepth(10);
		assertTrue(range.size() > 40 && range.size() < 100);
		assertTrue(range.isIn(HTMfunc.lookupId(10.25, 20.25, 10)));
		assertTrue(range.isIn(HTMfunc.lookupId(10.01, 20.49, 10)));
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
		assertTrue(range.isIn(HTMfunc.lookupId(185, -71.95, 8)));
		assertFalse(range.isIn(HTMfunc.lookupId(185, -72.5, 8)));
		assertFalse(range.isIn(HTMfunc.lookupId(5, 70, 8)));
	}

	@Test
	public void cornersAreOrderedAndInnerOnesDropped() {
		Vector3d inner = new Vector3d(10.2, 20.3);
		ConvexRegion region = new ConvexRegion(new Vector3d[] {
			new Vector3d(10, 20), new Vector3d(11, 21), inner, new Vector3d(11, 20), new Vector3d(10, 21)});
		assertEquals(4, region.getNumberOfCorners());
		assertTrue(region.contains(inner));
		assertTrue(region.contains(new Vector3d(10.9, 20.1)));
		assertFalse(region.contains(new Vector3d(11.1, 20.5)));
		assertFalse(region.contains(new Vector3d(10.5, 19.9)));
	}
}
