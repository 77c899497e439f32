/*
 * Creates console loggers, and sets levels on a logger and on all of its handlers together, either
 * by Level or by level name.
 */
package gov.velvetro.eag.util.misc;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerUtil {
    /**
     * Logger.getLogger returns the same logger for a name, so a ConsoleHandler is added to it
     * only once and parent handlers are not used. CONFIG is the starting level.
     */
    public static Logger getLogger(String name) {
        Logger retval = Logger.getLogger(name);
        // The level is reset to CONFIG on every call, even for a logger that already has its
        // handler. An earlier setLevel on the logger is therefore undone, while its handler keeps
        // its own level.
        retval.setLevel(Level.CONFIG);
        for(Handler existing:retval.getHandlers()) {
            if(existing instanceof ConsoleHandler) {
                return retval;
            }
        }
        Handler handler = new ConsoleHandler();
        handler.setLevel(Level.CONFIG);
        retval.addHandler(handler);
        retval.setUseParentHandlers(false);
        return retval;
    }
    
    public static void setLevel(Logger logger, Level level) {
        // Handlers filter records on their own, so lowering only the logger level would still let
        // a CONFIG handler drop FINE records.
        for(Handler handler:logger.getHandlers()) {
            handler.setLevel(level);
        }
        logger.setLevel(level);
    }
    
    /**
     * Names are matched ignoring case, so info works; any other string leaves the levels
     * unchanged.
     */
    public static void setLevel(Logger logger, String loggerLevel) {
        if(loggerLevel.equalsIgnoreCase("SEVERE")) {
            setLevel(logger, Level.SEVERE);
        } else if(loggerLevel.equalsIgnoreCase("WARNING")) {
            setLevel(logger, Level.WARNING);
        } else if(loggerLevel.equalsIgnoreCase("INFO")) {
            setLevel(logger, Level.INFO);
        } else if(loggerLevel.equalsIgnoreCase("CONFIG")) {
            setLevel(logger, Level.CONFIG);
        } else if(loggerLevel.equalsIgnoreCase("FINE")) {
            setLevel(logger, Level.FINE);
        } else if(loggerLevel.equalsIgnoreCase("FINER")) {
            setLevel(logger, Level.FINER);
        } else if(loggerLevel.equalsIgnoreCase("FINEST")) {
            setLevel(logger, Level.FINEST);
        }
     }
}
