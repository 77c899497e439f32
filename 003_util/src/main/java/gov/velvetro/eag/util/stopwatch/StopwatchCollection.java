package gov.velvetro.eag.util.stopwatch;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named stopwatches shared by the whole program. Each name accumulates the time between its
 * start and stop calls; report prints every name with its total and its count of laps.
 */
public class StopwatchCollection {

	private static class Stopwatch {
		long startNanos = -1;
		long totalNanos;
		int laps;
	}

	private static final Map<String, Stopwatch> stopwatches = new LinkedHashMap<String, Stopwatch>();

	public static synchronized void start(String name) {
		Stopwatch stopwatch = stopwatches.get(name);
		if (stopwatch == null) {
			stopwatch = new Stopwatch();
			stopwatches.put(name, stopwatch);
		}
		stopwatch.startNanos = System.nanoTime();
	}

	/**
	 * Adds the time since the last start to the total; a name not running is left alone.
	 */
	public static synchronized void stop(String name) {
		Stopwatch stopwatch = stopwatches.get(name);
		if (stopwatch == null || stopwatch.startNanos < 0) {
			return;
		}
		stopwatch.totalNanos += System.nanoTime() - stopwatch.startNanos;
		stopwatch.startNanos = -1;
		stopwatch.laps++;
	}

	public static synchronized void report(PrintStream out) {
		for (Map.Entry<String, Stopwatch> entry : stopwatches.entrySet()) {
			Stopwatch stopwatch = entry.getValue();
			out.println(String.format("%-30s %12.3f s %8d laps", entry.getKey(),
					stopwatch.totalNanos * 1e-9, stopwatch.laps));
		}
	}
}
