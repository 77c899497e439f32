package snap.snoop.framework.api;

/** An unchecked failure, e.g. arrays of unequal length handed to a plot. */
public class SNAPRuntimeException extends RuntimeException {

    public SNAPRuntimeException(String message) {
        super(message);
    }
}
