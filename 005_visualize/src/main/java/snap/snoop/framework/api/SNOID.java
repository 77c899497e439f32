package snap.snoop.framework.api;

import java.io.Serializable;

/** The framework's identifier of a noun class or object. */
public class SNOID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    public SNOID(long id) {
        this.id = id;
    }
}
