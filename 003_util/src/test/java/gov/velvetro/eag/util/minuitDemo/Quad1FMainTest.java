/*
 * Runs the fit demo with System.out sent to a buffer, then matches the printed minimum and error
 * bounds against regular expressions.
 */
package gov.velvetro.eag.util.minuitDemo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class Quad1FMainTest {

	@Test
	public void migradFindsZeroAndMinosTheErrors() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer before it is read.
		System.setOut(new PrintStream(buffer, true));
		try {
			Quad1FMain.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString();
		// The minimum is near zero, so it prints with a two-digit negative exponent.
		assertTrue(printed, printed.matches("(?s).*valid=true.*x = \\S+e-\\d\\d \\+/- 1\\.00000.*"));
		// errDef 1, then 4: x^2 rises by errDef at x = -1, +1 and x = -2, +2
		assertTrue(printed, printed.matches("(?s).*par0: \\S+ -1\\.00000 1\\.00000\\s+par0: \\S+ -2\\.00000 2\\.00000\\s*"));
	}
}
