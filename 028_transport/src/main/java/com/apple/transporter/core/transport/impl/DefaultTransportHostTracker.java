/*
 * Keeps one summary per host name and routes connection, upload and exception events to it. A host
 * must be registered with addHost before any event is reported for it, since each event method
 * throws IllegalStateException for an unknown host. As an OSGi singleton component, the map is
 * shared by all users, and summaries persist until clear is called.
 */
package com.apple.transporter.core.transport.impl;

import com.apple.transporter.core.transport.TransportHostSummary;
import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON)
public class DefaultTransportHostTracker implements TransportHostTracker {
    /**
     * Keyed by host name and concurrent, so events can be reported from several threads without a
     * lock here. It is public, so code outside the class can read or change it directly.
     */
    public final ConcurrentHashMap<String, TransportHostSummary> hostSummaries = new ConcurrentHashMap<>();

    @Override
    public void addHost(String hostname, TransportType transportType, Optional<Integer> port) {
        Objects.requireNonNull(hostname, "hostname");
        Objects.requireNonNull(transportType, "transportType");
        Objects.requireNonNull(port, "port");

        // The first registration wins: a later addHost for the same name keeps the existing
        // summary, with its transport type, port and counters.
        this.hostSummaries.computeIfAbsent(hostname, key -> new TransportHostSummary(hostname, transportType, port));
    }

    @Override
    public void addConnectionAttempt(String hostname) {
        Objects.requireNonNull(hostname, "hostname");

        TransportHostSummary summary = this.hostSummaries.get(hostname);
        if (null == summary) {
            throw new IllegalStateException("call addHost before calling addConnectionAttempt");
        }

        summary.addConnectionAttempt();
    }

    @Override
    public void addUploadSuccess(String hostname, long bytesSent, int fileCount) {
        Objects.requireNonNull(hostname, "hostname");

        TransportHostSummary summary = this.hostSummaries.get(hostname);
        if (null == summary) {
            throw new IllegalStateException("call addHost before calling addUploadSuccess");
        }

        summary.addUploadSuccess(bytesSent, fileCount);
    }

    @Override
    public void addException(String hostname, Exception ex, long bytesLost, boolean willRetry) {
        Objects.requireNonNull(hostname, "hostname");

        TransportHostSummary summary = this.hostSummaries.get(hostname);
        if (null == summary) {
            throw new IllegalStateException("call addHost before calling addException");
        }

        summary.addException(ex, bytesLost, willRetry);
    }

    @Override
    public synchronized List<TransportHostSummary> hostSummaries() {
        // Returns a snapshot copy, so later additions or a clear do not change the caller's list.
        return new ArrayList<>(this.hostSummaries.values());
    }

    @Override
    public synchronized void clear() {
        this.hostSummaries.clear();
    }
}
