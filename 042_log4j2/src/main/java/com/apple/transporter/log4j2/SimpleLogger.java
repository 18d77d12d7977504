package com.apple.transporter.log4j2;

import org.apache.logging.log4j.Level;

/**
 * A single log call taking level, message and throwable; the level methods forward to it.
 */
@FunctionalInterface
public interface SimpleLogger {
    void log(Level level, String message, Throwable t);

    /**
     * Level methods pass no throwable; a lambda only supplies log.
     */
    default void info(String message) {
        log(Level.INFO, message, null);
    }

    default void error(String message) {
        log(Level.ERROR, message, null);
    }
}
