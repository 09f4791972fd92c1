// Stand-in for the host platform: a thin logger over log4j.
package com.cydevia.core.util.logging;

public final class Logger {
    private final org.apache.log4j.Logger log;

    private Logger(org.apache.log4j.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(Class<?> c) {
        return new Logger(org.apache.log4j.Logger.getLogger(c));
    }

    public static Logger getLogger(Object o) {
        return getLogger(o.getClass());
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public void debug(Object message) {
        log.debug(message);
    }

    public void info(Object message) {
        log.info(message);
    }

    public void warn(Object message) {
        log.warn(message);
    }

    public void error(Object message) {
        log.error(message);
    }

    public void error(Object message, Throwable t) {
        log.error(message, t);
    }
}
