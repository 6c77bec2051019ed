// Stand-in for the host platform's LogFactory: loggers over java.util.logging (to stderr); quiet by
// default, errors with -Dstandin.log=SEVERE, more with WARNING, INFO or FINE.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private static final Level LEVEL = Level.parse(System.getProperty("standin.log", "OFF"));

    static {
        // Unlike the platform, loading this class sets every root java.util.logging handler to the
        // standin.log level, so other code that logs through java.util.logging is silenced or
        // opened up too.
        for (java.util.logging.Handler h : Logger.getLogger("").getHandlers()) {
            h.setLevel(LEVEL);
        }
    }

    private LogFactory() {}

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    private static void log(Logger l, Level level, String format, Object[] args) {
        if (!l.isLoggable(level)) {
            return;
        }
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        StringBuilder sb = new StringBuilder();
        int k = 0, p = 0, at;
        while ((at = format.indexOf("{}", p)) >= 0 && k < args.length - (t == null ? 0 : 1)) {
            sb.append(format, p, at).append(args[k++]);
            p = at + 2;
        }
        l.log(level, sb.append(format.substring(p)).toString(), t);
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
            public void warn(Throwable t) { l.log(Level.WARNING, String.valueOf(t), t); }
            public void error(Throwable t) { l.log(Level.SEVERE, String.valueOf(t), t); }
            public void debug(String f, Object... a) { log(l, Level.FINE, f, a); }
            public void info(String f, Object... a) { log(l, Level.INFO, f, a); }
            public void warn(String f, Object... a) { log(l, Level.WARNING, f, a); }
            public void error(String f, Object... a) { log(l, Level.SEVERE, f, a); }
            public boolean isDebugEnabled() { return l.isLoggable(Level.FINE); }
            public boolean isInfoEnabled() { return l.isLoggable(Level.INFO); }
        };
    }
}
