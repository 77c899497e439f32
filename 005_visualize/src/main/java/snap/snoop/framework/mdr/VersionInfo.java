package snap.snoop.framework.mdr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The version of each registered class, as its static getClassVersion() reports it (a CVS Id
 * line); a class without one is recorded as "unknown".
 */
public class VersionInfo {

    private static final Map<String, String> versions = new ConcurrentHashMap<>();

    public static void addVersion(Class<?> c) {
        String version;
        try {
            version = String.valueOf(c.getMethod("getClassVersion").invoke(null));
        } catch (ReflectiveOperationException e) {
            version = "unknown";
        }
        versions.put(c.getName(), version);
        Logger.getLogger("snap.snoop.framework").fine(c.getName() + " " + version);
    }
}
