/*
 * Defines a closeable logger that sends each message to the transport log, the root log or both.
 * Only log has to be implemented; each level method passes its arguments to it with the matching
 * Log4j level.
 */
package com.apple.transporter.core.transport.log;

import org.apache.logging.log4j.Level;

public interface TransportLogger extends AutoCloseable {

    public enum LogDest { TRANSPORT, ROOT, ALL }

    /**
     * Implementations decide how msg and objects are combined.
     */
    public void log(LogDest dest, Level level, String msg, Object... objects);

    default public void trace(LogDest dest, String msg, Object... objects) {
        log(dest, Level.TRACE, msg, objects);
    }

    default public void debug(LogDest dest, String msg, Object... objects) {
        log(dest, Level.DEBUG, msg, objects);
    }

    default public void info(LogDest dest, String msg, Object... objects) {
        log(dest, Level.INFO, msg, objects);
    }

    default public void warn(LogDest dest, String msg, Object... objects) {
        log(dest, Level.WARN, msg, objects);
    }

    default public void error(LogDest dest, String msg, Object... objects) {
        log(dest, Level.ERROR, msg, objects);
    }
}
