package snap.snoop.framework.api;

/** A failure reported by the framework, e.g. a noun that can't be registered or rebuilt. */
public class FrameworkException extends Exception {

    public FrameworkException(String message) {
        super(message);
    }
}
