package com.apple.transporter.core.transport;

import java.util.List;
import java.util.Optional;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * {@link TransportHostTracker} instances track per-host availability and failure metrics for a transport.
 */
public interface TransportHostTracker {

    /**
     * Add a new host.
     *
     * @param hostname
     *                      hostname
     * @param transportType
     *                      Transport protocol type
     * @param port
     *                      port number
     */
    void addHost(String hostname, TransportType transportType, Optional<Integer> port);

    /**
     * Add a new connection attempt.
     *
     * @param hostname
     *            hostname
     */
    void addConnectionAttempt(final String hostname);

    /**
     * Add a successful upload.
     *
     * @param hostname
     *            hostname
     * @param sentBytes
     *            number of bytes uploaded
     * @param countOfFiles
     *            number of files uploaded
     */
    void addUploadSuccess(final String hostname, final long sentBytes, final int countOfFiles);

    /**
     * Track exception.
     *
     * @param hostname
     *            hostname
     * @param ex
     *            exception caught
     * @param lostBytes
     *            number of bytes lost during the connection issue
     * @param willRetry
     *            {@code true} if we are going to retry again, {@code false} otherwise
     */
    void addException(final String hostname, final Exception ex, final long lostBytes, final boolean willRetry);

    /**
     * Get list of host summaries
     *
     * @return List of host summaries
     */ 
    List<TransportHostSummary> hostSummaries();

    /**
     * Clear out the existing {@link TransportHostSummary} instances.
     */
    void clear();

    /**
     * Looks up the registered OSGi service; if none is registered, the reference is null and the
     * lookup fails.
     */
    static TransportHostTracker getInstance(BundleContext bundleContext) {
        ServiceReference<TransportHostTracker> svcRef =
                        bundleContext.getServiceReference(TransportHostTracker.class);
        return bundleContext.getService(svcRef);
    }

}
