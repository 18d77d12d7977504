/*
 * Buffers log messages in memory until a consumer takes them. Each log call appends to a list.
 * logMessages replays the list in arrival order and from then on makes every further log call
 * throw.
 */
package com.apple.transporter.log4j2.impl;

import com.apple.transporter.log4j2.DeferredLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.util.TriConsumer;
import org.osgi.service.component.annotations.Component;

@Component
public class DefaultDeferredLogger implements DeferredLogger {
    private static class DeferredMessage {
        final Level level;
        final String message;
        final Throwable throwable;

        public DeferredMessage(Level level, String message, Throwable throwable) {
            this.level = level;
            this.message = message;
            this.throwable = throwable;
        }
    }

    private final List<DeferredMessage> deferredMessages = new ArrayList<>();
    /**
     * Set by logMessages and never cleared; once true, log rejects every message.
     */
    private boolean isDrained;

    @Override
    public void log(Level level, String message, Throwable t) {
        if (isDrained) {
            throw new IllegalStateException("deferred messages are drained");
        }
        deferredMessages.add(new DeferredMessage(level, message, t));
    }

    @Override
    public void logMessages(TriConsumer<Level, String, Throwable> messageLogger) {
        // The flag is set before replay, so a consumer that logs back into this logger gets
        // IllegalStateException instead of growing the list being iterated.
        isDrained = true;
        deferredMessages.forEach(dm -> messageLogger.accept(dm.level, dm.message, dm.throwable));
        deferredMessages.clear();
    }


}
