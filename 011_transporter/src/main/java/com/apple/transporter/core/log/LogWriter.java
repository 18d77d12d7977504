/*
 * Registers as an OSGi component that listens for log entries and prints each entry's message to
 * standard output.
 */
package com.apple.transporter.core.log;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;

@Component
public class LogWriter implements LogListener {

    @Override
    public void logged(final LogEntry pLogEntry) {

        System.out.println(pLogEntry.getMessage());

    }
}
