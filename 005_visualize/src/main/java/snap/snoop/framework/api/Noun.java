package snap.snoop.framework.api;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Base class of the framework's persistent objects. A noun is saved with Java serialization:
 * beforeSave runs first and moves state into serializable fields, afterSave runs once it is
 * written, and afterLoad runs on the copy read back to rebuild its transient state.
 */
public class Noun implements Serializable {

    private static final long serialVersionUID = 1L;

    protected static final Logger log = Logger.getLogger("snap.snoop.framework");

    private String name;

    public Noun() {
    }

    public Noun(String iName) {
        name = iName;
    }

    /** Returns true when the noun is ready to be written. */
    public boolean beforeSave(Noun containingNoun) throws FrameworkException {
        return true;
    }

    public void afterSave(Noun containingNoun) throws FrameworkException {
    }

    public void afterLoad(Noun containingNoun) throws FrameworkException {
    }
}
