package com.apple.transporter.core.api;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Closeable sink for events whose lifecycle methods all default to doing nothing, so an
 * implementation overrides only the ones it needs.
 */
public interface EventLogger extends Closeable {

    String NAMESPACE = "http://content-delivery.itunes.apple.com/transporter/events";

    interface Event {

        /**
         * Hands this event to the consumer, letting callers treat every event the same way.
         */
        default void map(Consumer<Event> consumer) {
            consumer.accept(this);
        }
    }

    /**
     * Built from the simple class name, giving EventLogger.eventLogFile.
     */
    String EVENT_LOGGER_FILE_KEY = EventLogger.class.getSimpleName() + ".eventLogFile";

    /**
     * Empty by default, meaning no output file is written.
     */
    public default Optional<Path> getOutputFile() {
        return Optional.empty();
    }

    public default void start() throws IllegalStateException, IOException {

    }

    public default void write(Event event) throws IllegalStateException, IOException {

    }

    public default void close() throws IOException {

    }
}
