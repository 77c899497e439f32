package snap.snoop.framework.api;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {

    /** The exception's stack trace as text, for a log message. */
    public static String createExceptionStackString(Throwable t) {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
