package gov.velvetro.eag.util.misc;

import static org.junit.Assert.assertEquals;

import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

import uk.ac.starlink.table.join.HEALPixMatchEngine;
import uk.ac.starlink.table.join.HTMMatchEngine;
import uk.ac.starlink.table.join.MatchEngine;

public class MatchTableTest {

	@Test
	public void mainFindsEveryObjectWithBothEngines() {
		String out = ProgramsTest.captureOut(() -> MatchTable.main(new String[0]));
		assertEquals(2, out.split("SUCCESS:  nFound=1000", -1).length - 1);
	}

	/** Neighbours just inside the radius are found, whichever bins they fall in; those outside not. */
	@Test
	public void getMatchesFindsNeighboursWithinTheRadius() {
		double arcsec = 3;
		for (MatchEngine engine : new MatchEngine[] {
				new HEALPixMatchEngine(Math.toRadians(arcsec / 3600), false),
				new HTMMatchEngine(Math.toRadians(arcsec / 3600), false)}) {
			MatchTable<Integer> table = new MatchTable<Integer>(engine);
			Random random = new Random(7);
			ArrayList<SphericalCoordinate> centres = new ArrayList<SphericalCoordinate>();
			for (int i = 0; i < 500; i++) {
				SphericalCoordinate c = new SphericalCoordinate(360 * random.nextDouble(), 170 * random.nextDouble() - 85);
				double angle = 2 * Math.PI * random.nextDouble();
				double near = 2.95 / 3600;
				double far = 3.05 / 3600;
				double cosDec = Math.cos(Math.toRadians(c.getLatitude()));
				table.add(new SphericalCoordinate(c.getLongitude() + near * Math.cos(angle) / cosDec,
						c.getLatitude() + near * Math.sin(angle)), i);
				table.add(new SphericalCoordinate(c.getLongitude() - far * Math.cos(angle) / cosDec,
						c.getLatitude() - far * Math.sin(angle)), -1 - i);
				centres.add(c);
			}
			for (int i = 0; i < centres.size(); i++) {
				ArrayList<Integer> found = table.getMatches(centres.get(i), arcsec);
				assertEquals(1, found.size());
				assertEquals(i, found.get(0).intValue());
			}
		}
	}
}
