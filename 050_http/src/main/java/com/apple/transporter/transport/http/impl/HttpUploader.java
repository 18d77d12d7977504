/*
 * Contract for an uploader that sends the parts of an UploadContext and reports throughput. Set
 * the commit hook, logger and package reporter before calling upload, which returns a success
 * flag.
 */
package com.apple.transporter.transport.http.impl;

import com.apple.transporter.core.api.ThroughputMonitor;
import com.apple.transporter.core.transport.TransportPackageReporter;

import java.io.IOException;
import java.util.function.Function;

public interface HttpUploader extends AutoCloseable {
    ThroughputMonitor getThroughputMonitor();

    void setCommitHook(Function<ExecutionContext, Void> commitHook);

    void setTransportLogger(TransportLogger transportLogger);

    void setTransportPackageReporter(TransportPackageReporter reporter);

    boolean upload(UploadContext uploadContext) throws IOException;
}
