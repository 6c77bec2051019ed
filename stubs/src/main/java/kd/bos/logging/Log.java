// Stand-in for the host platform's Log: a logger (see LogFactory).
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void debug(String msg, Throwable t);

    void info(String msg);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    /** Message with "{}" placeholders; a Throwable as the last argument is logged with it. */
    void debug(String format, Object... args);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
