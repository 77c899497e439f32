/*
 * Reports JVM heap figures in bytes, requesting a garbage collection before each one so that the
 * figures are taken after a collection.
 */
package gov.velvetro.eag.util.misc;

public class Memory {

    private static final Runtime runtime = Runtime.getRuntime();

    public static long usedMemory() {
        runtime.gc();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static long freeMemory() {
        runtime.gc();
        return runtime.freeMemory();
    }

    public static long totalMemory() {
        runtime.gc();
        return runtime.totalMemory();
    }

    public static long maxMemory() {
        runtime.gc();
        return runtime.maxMemory();
    }
    public static long availableMemory() {
        runtime.gc();
        // Heap still usable before the maximum is reached; for example, max 1,000 MB with 200 MB
        // used gives 800 MB.
        return maxMemory() - usedMemory();
    }

    public static String report() {
        return String.format(" Memory.report():  max=%,d  available=%,d", maxMemory(),availableMemory());
    }
}
