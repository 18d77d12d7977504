package com.apple.transporter.log4j2;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.util.TriConsumer;

/**
 * Buffers log calls until a real logger exists, then replays them in recording order.
 */
public interface DeferredLogger extends SimpleLogger {
    /**
     * Iterates over the recorded messages and writes them out via provided log consumer.
     * Any message logged after this call will result in {@link IllegalStateException}.
     * 
     * @param messageLogger consumer receiving level, message and throwable of each recorded message
     */
    void logMessages(TriConsumer<Level, String, Throwable> messageLogger);
}
