/*
 * Runs small command-line programs and checks what they print. captureOut redirects System.out in
 * this JVM. runJava starts a separate JVM with the test class path, waits up to a time limit,
 * requires exit code 0 and returns the combined output. The remaining tests cover a shell command
 * flooding standard error and a demo that logs its version.
 */
package gov.velvetro.eag.util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.velvetro.eag.util.cvsKeyword.CVSKeywordDemo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class ProgramsTest {

	/** Runs code and returns what it printed on System.out. */
	static String captureOut(Runnable code) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush sends each write to the buffer at once. The finally block restores the old
		// stream even when the code throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			code.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	/** Runs a main class in its own JVM, as the README's java -cp command does. */
	static String runJava(int seconds, String mainClass, String... args) throws IOException, InterruptedException {
		// The class path used under Surefire is preferred when set, so the child JVM can load the
		// test classes.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ArrayList<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", classPath, mainClass));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so the returned text holds both.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// On timeout the child is killed before the test fails, so no JVM is left running.
		if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail(mainClass + " did not end in " + seconds + " s");
		}
		assertEquals(0, p.exitValue());
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void timeBombStoppedInTimeLetsTheJobEnd() throws Exception {
		String out = runJava(60, TimeBomb.class.getName());
		assertTrue(out, out.contains("Start processing") && out.contains("Normal termination"));
	}

	@Test
	public void resourceListPrintsMatchingNames() throws Exception {
		String out = runJava(60, ResourceList.class.getName(), ".*/misc/TimeBomb\\.class");
		assertTrue(out, out.contains("gov/velvetro/eag/util/misc/TimeBomb.class"));
		// After trimming, exactly two lines must remain, one of them the matching class file.
		assertEquals(out, 2, out.trim().split("\n").length);
	}

	@Test(timeout = 60000)
	public void commandLineRunEndsWhenTheCommandWritesMuchToStandardError() throws Exception {
		// The script writes 300000 'x' characters to standard error, then exits with code 3.
		java.io.File script = java.io.File.createTempFile("stderr", ".sh");
		script.deleteOnExit();
		java.nio.file.Files.write(script.toPath(),
				"head -c 300000 /dev/zero | tr '\\0' x >&2\nexit 3\n".getBytes(StandardCharsets.UTF_8));
		PrintStream err = System.err;
		ByteArrayOutputStream echoed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(echoed, true));
		try {
			assertEquals(3, CommandLine.run("sh " + script.getPath()));
		} finally {
			System.setErr(err);
		}
		// The whole stream must come back on System.err as one line plus a line separator: 300000
		// characters and the separator's length.
		assertEquals(300000 + System.lineSeparator().length(), echoed.size());
	}

	@Test
	public void cvsKeywordDemoLogsItsVersion() {
		final ArrayList<String> messages = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// Records from loggers below "gov.velvetro.eag" also reach this handler through parent
		// handlers. It is removed in the finally block so it does not collect records from other
		// tests.
		Logger logger = Logger.getLogger("gov.velvetro.eag");
		logger.addHandler(handler);
		try {
			CVSKeywordDemo.main(new String[0]);
		} finally {
			logger.removeHandler(handler);
		}
		assertEquals(1, messages.size());
		// The single message must carry the demo's keyword-expanded file version.
		assertTrue(messages.get(0).contains("CVSKeywordDemo.java,v 1.2"));
	}
}
