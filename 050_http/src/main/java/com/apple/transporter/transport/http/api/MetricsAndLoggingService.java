/*
 * Declares two calls that send a package's log messages and its transfer throughput metrics to a
 * service; both take the package context and may throw ServiceException.
 */
package com.apple.transporter.transport.http.api;

import com.apple.transporter.core.api.ThroughputMonitor;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.results.api.ServiceException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface MetricsAndLoggingService {
    /**
     * The throwable may be null when no exception goes with the message.
     */
    void logMessage(@Nonnull HttpPackageContext ctx,
                    @Nonnull Logger.LogLevel level,
                    @Nonnull String logMessage,
                    @Nullable Throwable throwable) throws ServiceException;

    void reportTransferMetrics(@Nonnull HttpPackageContext ctx,
                               @Nonnull ThroughputMonitor throughputMonitor) throws ServiceException;
}
