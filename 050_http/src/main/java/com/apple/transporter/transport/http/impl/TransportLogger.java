package com.apple.transporter.transport.http.impl;

import org.apache.logging.log4j.Level;

/**
 * Provides an interface to various logging instances within the application.
 */
public interface TransportLogger {
    /**
     * The log provider to send the log entry.
     */
    enum LogDest {
        /**
         * The dedicated iTMSTransporter log file.
         */
        TRANSPORT,

        /**
         * The root application log file.
         */
        ROOT,

        /**
         * Both the root and transport log files.
         */
        ALL
    }

    /**
     * The message uses "{}" placeholders, filled from the objects in order.
     */
    void log(LogDest dest, Level level, String msg, Object... objects);

    /**
     * The level helpers below only forward to log() with a fixed level, so an implementation needs
     * to provide log() alone.
     */
    default void trace(LogDest dest, String msg, Object... objects) {
        log(dest, Level.TRACE, msg, objects);
    }

    default void debug(LogDest dest, String msg, Object... objects) {
        log(dest, Level.DEBUG, msg, objects);
    }

    default void info(LogDest dest, String msg, Object... objects) {
        log(dest, Level.INFO, msg, objects);
    }

    default void warn(LogDest dest, String msg, Object... objects) {
        log(dest, Level.WARN, msg, objects);
    }

    default void error(LogDest dest, String msg, Object... objects) {
        log(dest, Level.ERROR, msg, objects);
    }
}
