/*
 * Registers noun classes by name in one static map shared by all callers. A class that does not
 * extend Noun is refused with a FrameworkException.
 */
package snap.snoop.framework.mdr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import snap.snoop.framework.api.FrameworkException;
import snap.snoop.framework.api.Noun;

/** Meta-data repository: the noun classes known to the framework, by class name. */
public class MDR {

    private static final Map<String, Class<?>> nouns = new ConcurrentHashMap<>();

    public static void addNoun(Class<?> nounClass) throws FrameworkException {
        if (!Noun.class.isAssignableFrom(nounClass)) {
            throw new FrameworkException(nounClass.getName() + " is not a Noun");
        }
        // Adding a class under a name already held replaces the earlier entry.
        nouns.put(nounClass.getName(), nounClass);
    }
}
