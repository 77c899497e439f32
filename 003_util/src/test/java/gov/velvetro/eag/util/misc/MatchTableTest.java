/*
 * Runs the matching program once and expects its success line twice; split with -1 counts a match
 * even at the very end.
 */
package gov.velvetro.eag.util.misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatchTableTest {

	@Test
	public void mainFindsEveryObjectWithBothEngines() {
		String out = ProgramsTest.captureOut(() -> MatchTable.main(new String[0]));
		assertEquals(2, out.split("SUCCESS:  nFound=1000", -1).length - 1);
	}
}
