package com.apple.transporter.transport.http.api;

import com.apple.transporter.core.api.ThroughputMonitor;
import com.apple.transporter.core.concurrent.RateLimitedThreadPoolExecutor;
import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.log.TransportLogger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnull;

/**
 * Use this interface to post multiple file chunks to a remote http service. Use in conjunction with an
 * {@link HttpUploaderFactory} class. A single uploader should keep track of a list of reservations
 */
public interface HttpUploader extends AutoCloseable {

    /**
     * HTTP header used to indicate the current retry number
     */
    String RETRY_NUMBER_HEADER = "x-vbtx-retry-number";

    /**
     * HTTP header used to indicate the current part number
     */
    String PART_NUMBER_HEADER = "x-vbtx-part-number";

    ThroughputMonitor getThroughputMonitor();

    /**
     * Sets the concurrent thread pool
     *
     * @param executor A RateLimitedThreadPoolExecutor implementation
     */
    void setExecutor(@Nonnull RateLimitedThreadPoolExecutor executor);

    /**
     * Sets the reservation service to be used to create or get reservations and to commit the uploaded files
     *
     * @param reservationService An HttpReservationService implementation to be used to create and commit reservations
     */
    void setReservationService(@Nonnull HttpReservationService reservationService);

    /**
     * Sets the host tracker, which can be used to spread out network calls across multiple hosts
     *
     * @param transportHostTracker The host tracker
     */
    void setTransportHostTracker(@Nonnull TransportHostTracker transportHostTracker);

    /**
     * Sets the transport logger object, which is responsible for tracking multiple logged events related to a package
     *
     * @param transportLogger The transport logger object
     */
    void setTransportLogger(@Nonnull TransportLogger transportLogger);

    /**
     * Sets a reporter, which is used to track the progress of the upload
     *
     * @param transportPackageReporter A package reporter instance
     */
    void setTransportPackageReporter(@Nonnull TransportPackageReporter transportPackageReporter);

    /**
     * Tells the uploader to start processing the list of reservations. Metrics and status updates should be reported
     * back to their respective objects
     *
     * @param ctx The package context to upload
     * @return True on success, false otherwise
     * @throws IOException On I/O error during the upload
     */
    boolean upload(@Nonnull HttpPackageContext ctx) throws IOException;

    /**
     * Returns a pre-defined ExecutorService, which is used by implementations of {@link HttpUploader}.
     *
     * @return A thread pool with a single "web-svc" thread
     */
    @Nonnull
    static ExecutorService makeWebServiceExecutor() {
        // A single thread runs web-service calls one at a time in submission order; each call
        // builds a new pool that the caller must shut down.
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(@Nonnull Runnable r) {
                // Named thread makes web-service work easy to spot in thread dumps; it is
                // non-daemon and keeps the JVM alive until shut down.
                return new Thread(r, "web-svc");
            }
        });
    }
}
