package com.apple.transporter.core.api;

/**
 * Supplies an EventLogger through get.
 */
public interface EventLoggerSupplier {

    EventLogger get();
}
