/*
 * Keeps running counters for one host and transport type: connection attempts, bytes and files
 * sent on success, and bytes lost and retries on failure. It also keeps a record of each exception
 * reported for the host. Every accessor and mutator is synchronized on the instance, so updates
 * from several threads do not interleave. toMap turns the current state into a map through
 * Jackson.
 */
package com.apple.transporter.core.transport;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * {@link TransportHostSummary} instances track transfer counts and exceptions for a single host
 * - Exceptions are tracked per host in order to determine which hosts are causing issues
 *   during transfers.
 */
public class TransportHostSummary {

    /**
     * Snapshot of one failure: the exception's class name, its message, and a timestamp.
     */
    public static class HostException {
        @JsonProperty
        private String name;

        @JsonProperty
        private String message;

        @JsonProperty
        private Date timestamp;

        public HostException(Exception ex) {
            this.name = ex.getClass().getName();
            this.message = ex.getMessage();
            // The timestamp is the moment this snapshot is built, not the moment the exception was
            // thrown.
            this.timestamp = Date.from(Instant.now());
        }

        public synchronized String getName() {
            return name;
        }

        public synchronized String getMessage() {
            return message;
        }

        public synchronized Date getTimestamp() {
            return timestamp;
        }
    }

    @JsonProperty
    private final String hostname;

    @JsonProperty
    private final TransportType transportType;

    @JsonProperty
    private final int port;

    @JsonProperty
    private int fileCount = 0;

    @JsonProperty
    private long bytesSent = 0l;

    @JsonProperty
    private long bytesLost = 0;

    @JsonProperty
    private int connectionsAttempted = 0;

    @JsonProperty
    private int retryCount = 0;

    @JsonProperty
    private List<HostException> hostExceptions = new ArrayList<>();

    public TransportHostSummary(String hostname, TransportType transportType, Optional<Integer> port) {
        this.hostname = hostname;
        this.transportType = transportType;
        // An absent port is stored as -1, so readers of getPort or of the map must treat -1 as no
        // port.
        this.port = port.orElse(-1);
    }
    
    public synchronized String getHostname() {
        return hostname;
    }
    
    public synchronized TransportType getTransportType() {
        return transportType;
    }
    
    public synchronized int getPort() {
        return port;
    }

    public synchronized int getFileCount() {
        return fileCount;
    }

    public synchronized long getBytesSent() {
        return bytesSent;
    }

    public synchronized long getBytesLost() {
        return bytesLost;
    }

    public synchronized int getConnectionsAttempted() {
        return connectionsAttempted;
    }

    public synchronized int getRetryCount() {
        return retryCount;
    }

    /**
     * Returns the live list rather than a copy, so what a caller holds keeps growing as
     * addException runs.
     */
    public synchronized List<HostException> getHostExceptions() {
        return hostExceptions;
    }

    public synchronized void addConnectionAttempt() {
        connectionsAttempted++;
    }

    public synchronized void addUploadSuccess(long sentBytes, int countOfFiles) {
        bytesSent += sentBytes;
        fileCount += countOfFiles;
    }
    
    /**
     * Lost bytes always accumulate, but retryCount rises only when a retry follows; e.g. two
     * failures, the first with willRetry true and the second false, give retryCount 1 and two
     * entries in hostExceptions.
     */
    public synchronized void addException(Exception ex, long lostBytes, boolean willRetry) {
        bytesLost += lostBytes;
        if(willRetry) {
            retryCount++;
        }
        hostExceptions.add(new HostException(ex));
    }

    /**
     * Runs under the instance lock, so the counters in the map are read together; nested
     * HostException entries come out as maps as well.
     */
    public synchronized Map<String, Object> toMap(ObjectMapper objectMapper) {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = objectMapper.convertValue(this, Map.class);
        return map;
    }
}
