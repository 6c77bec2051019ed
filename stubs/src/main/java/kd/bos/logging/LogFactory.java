// Stand-in for the host platform's LogFactory: loggers over java.util.logging; quiet by default (only
// SEVERE), more with -Dstandin.log=INFO or FINE.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private static final Level LEVEL = Level.parse(System.getProperty("standin.log", "SEVERE"));

    private LogFactory() {}

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger l = Logger.getLogger(name);
        l.setLevel(LEVEL);
        return new Log() {
            public void debug(String msg) { l.log(Level.FINE, msg); }
            public void debug(String msg, Throwable t) { l.log(Level.FINE, msg, t); }
            public void info(String msg) { l.log(Level.INFO, msg); }
            public void info(String msg, Throwable t) { l.log(Level.INFO, msg, t); }
            public void warn(String msg) { l.log(Level.WARNING, msg); }
            public void warn(String msg, Throwable t) { l.log(Level.WARNING, msg, t); }
            public void error(String msg) { l.log(Level.SEVERE, msg); }
            public void error(String msg, Throwable t) { l.log(Level.SEVERE, msg, t); }
            public void error(Throwable t) { l.log(Level.SEVERE, String.valueOf(t), t); }
            public boolean isDebugEnabled() { return l.isLoggable(Level.FINE); }
            public boolean isInfoEnabled() { return l.isLoggable(Level.INFO); }
        };
    }
}
