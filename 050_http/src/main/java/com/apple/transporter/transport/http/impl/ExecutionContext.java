/*
 * Holds the state of one HTTP operation on one reservation: the part being sent, its checksum,
 * etag and Content-MD5, retry flags, an attempt count and the errors collected along the way.
 * Upload code reports each attempt, status code, success or failure here. The context forwards
 * these to the package's part outcome tracker, to the reservation tracking file and to the host
 * tracker. A context built without an operation is commit-only, and the methods that read the
 * operation's file part info, host or URI need one. The progress reporter and host tracker are
 * attached after construction through the with methods, and trackException fails unless both are
 * set.
 */
package com.apple.transporter.transport.http.impl;

import com.apple.transporter.core.api.ExceptionTracker;
import com.apple.transporter.core.api.ThroughputMonitor;
import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.reservations.ReservationTrackingFile;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.transport.http.HTTPTransportProperties;
import com.apple.transporter.transport.http.api.HttpOperation;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.HttpReservation;
import com.apple.transporter.transport.s3.model.S3Error;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExecutionContext
    implements ExceptionTracker,
               AutoCloseable {

    public final HttpPackageContext packageContext;
    public final HttpReservation    reservation;
    public final HttpOperation      operation;

    /**
     * Filled from several threads, hence concurrent queues; clearErrors empties both.
     */
    public final ConcurrentLinkedQueue<Throwable> exceptions =
        new ConcurrentLinkedQueue<>();

    public final ConcurrentLinkedQueue<S3Error> s3errors =
        new ConcurrentLinkedQueue<>();

    /**
     * needsRetry is an atomic boolean that reflects the status of whether the http operation needs
     * to be retried. It is set in methods such as shouldRetry.
     */
    public final AtomicBoolean needsRetry = new AtomicBoolean(false);

    /**
     * Read and written through shouldBackoff and setShouldBackoff; no code here changes it on its
     * own.
     */
    public final AtomicBoolean shouldBackOff = new AtomicBoolean(false);

    /**
     * Incremented once per trackConnectionAttempt and reported in the log message below; willRetry
     * does not reset it.
     */
    public final AtomicInteger attempts = new AtomicInteger(0);

    /**
     * Caches the hex form of checksumSupplier's bytes and stays null until getChecksum first runs.
     */
    private String checksum;
    private Supplier<byte[]> checksumSupplier;
    private String etag;
    private String contentMd5;
    private ThroughputMonitor throughputMonitor;
    private TransportPackageReporter progressReporter;
    private TransportHostTracker hostTracker;

    public ExecutionContext(@Nonnull HttpPackageContext pkgContext,
                            @Nonnull HttpReservation reservation,
                            @Nullable HttpOperation operation) {
        this.packageContext = ParamCheck.requireNonNull(pkgContext, "packageContext");
        this.reservation = ParamCheck.requireNonNull(reservation, "reservation");
        this.operation = operation;
    }

    public ExecutionContext(@Nonnull HttpPackageContext pkgContext,
                            @Nonnull HttpReservation reservation) {
        this(pkgContext, reservation, null);
    }

    public boolean isCommitOnly() {
        return null == operation;
    }

    /**
     * An operation whose etag is already verified counts as done, so only unverified operations
     * are real work.
     */
    public boolean isRealOperation() {
        return (null != operation) && !this.operation.isEtagVerified();
    }

    public synchronized String getChecksum() {
        // Computed once and then cached; willRetry clears the cache so the next call asks the
        // supplier again. Calling this before setChecksumSupplier, or after close when nothing is
        // cached, throws IllegalStateException.
        if (null == this.checksum) {
            if (null == this.checksumSupplier) {
                throw new IllegalStateException("checksumSupplier not set");
            }
            this.checksum = StringUtil.byteArrayToHexString(this.checksumSupplier.get());
        }
        return this.checksum;
    }

    public synchronized void setChecksumSupplier(@Nonnull Supplier<byte[]> value) {
        Objects.requireNonNull(value, "Checksum supplier is required");
        this.checksumSupplier = value;
    }

    public synchronized Optional<String> getEtag() {
        return Optional.ofNullable(etag);
    }

    public synchronized void setEtag(String value) {
        this.etag = value;
    }

    public synchronized Optional<String> getContentMd5() {
        return Optional.ofNullable(contentMd5);
    }

    public synchronized void setContentMd5(String value) {
        this.contentMd5 = value;
    }

    /**
     * Writes the current etag for this reservation and part number into the package's tracking
     * file, if the package has one. It needs a non-null operation.
     */
    public synchronized void updateTrackingFileEtag()
        throws IOException {
        final Optional<ReservationTrackingFile> optRTF = this.packageContext.getReservationTrackingFile();
        if (optRTF.isPresent()) {
            final ReservationTrackingFile rtf = optRTF.get();
            final FilePartInfo fpi = this.operation.getFilePartInfo();
            rtf.setEtag(this.reservation, etag, fpi.getPartNumber());
        }
    }

    public Optional<TransportPackageReporter> getProgressReporter() {
        return Optional.ofNullable(this.progressReporter);
    }

    public ExecutionContext with(TransportPackageReporter value) {
        this.progressReporter = value;
        return this;
    }

    public Optional<TransportHostTracker> getHostTracker() {
        return Optional.ofNullable(this.hostTracker);
    }

    public ExecutionContext with(TransportHostTracker hostTracker) {
        this.hostTracker = hostTracker;
        return this;
    }

    public Optional<ThroughputMonitor> getThroughputMonitor() {
        return Optional.ofNullable(throughputMonitor);
    }

    public void setThroughputMonitor(ThroughputMonitor value) {
        this.throughputMonitor = value;
    }

    public boolean shouldBackoff() {
        return this.shouldBackOff.get();
    }

    public void setShouldBackoff(boolean value) {
        this.shouldBackOff.set(value);
    }

    public int getMaxRetries() {
        // Read from the transport properties on each call rather than stored.
        return HTTPTransportProperties.maxUploadRetries();
    }

    /**
     * Return true if upload can be retried and also
     * set the atomic needsRetry boolean value. Otherwise, return false and
     * add an exception in the exceptions queue.
     *
     * @param executionCount -- the number of times the operation has been executed.
     * @return true if upload can be retried, otherwise false.
     */
    public boolean shouldRetry(int executionCount) {
        // executionCount is compared with the limit directly. With a limit of 3, counts 1 to 3
        // allow a retry. Count 4 clears needsRetry and records a "Retry count exceeded" exception
        // naming the part and file.
        if (executionCount > getMaxRetries()) {
            this.needsRetry.set(false);
            final FilePartInfo fpi = this.operation.getFilePartInfo();
            this.exceptions.add(
                    new Exception("Retry count exceeded, could not send part " + fpi.getPartNumber() + " of " + fpi.getFileName() + " ."));
            return false;
        }
        this.needsRetry.set(true);
        return true;
    }

    /**
     * Clears out the etag, checksum and all errors from this execution context.
     */
    public synchronized void willRetry() {
        // Clearing etag and checksum makes the next attempt compute them afresh instead of reusing
        // the failed attempt's values. The checksum supplier and Content-MD5 are kept.
        this.etag = null;
        this.checksum = null;
        clearErrors();
    }

    public void incrementBadChecksumCount() {
        final FilePartInfo filePartInfo = this.operation.getFilePartInfo();
        // Forwards to the package's part outcome tracker, keyed by this operation's file name and
        // part number, as the other track methods below do.
        this.packageContext.getPartOutcomeTracker()
                .incrementBadChecksum(filePartInfo.getFileName(), filePartInfo.getPartNumber());
    }

    public void trackStatusCode(int statusCode) {

        final FilePartInfo filePartInfo = this.operation.getFilePartInfo();
        this.packageContext.getPartOutcomeTracker()
                .addStatusCode(filePartInfo.getFileName(), filePartInfo.getPartNumber(), statusCode);
    }

    public void trackConnectionAttempt() {
        // Both the local counter and the tracker's execution count grow here, once per attempt.
        this.attempts.incrementAndGet();

        final FilePartInfo filePartInfo = this.operation.getFilePartInfo();
        this.packageContext.getPartOutcomeTracker()
                .incrementExecutionCount(filePartInfo.getFileName(), filePartInfo.getPartNumber());
        // The host is registered before the attempt is counted against it. Without a host tracker
        // an error is logged, but the attempt is still counted in the part tracker.
        if (null != this.hostTracker) {
            Pair<String, Optional<Integer>> hostAndPort = this.operation.hostAndPort();
            this.hostTracker.addHost(hostAndPort.left, TransportType.HTTP, hostAndPort.right);
            this.hostTracker.addConnectionAttempt(hostAndPort.left);
        } else {
            Logger.error("TransportHostTracker is not set");
        }
    }

    public void trackSuccess() {
        final FilePartInfo filePartInfo = this.operation.getFilePartInfo();
        this.packageContext.getPartOutcomeTracker()
                .setSuccessful(filePartInfo.getFileName(), filePartInfo.getPartNumber(), true);

        // The etag is written for this part only if there is a tracking file, an etag has been set
        // and the tracking file knows this reservation. If any of these is missing, the write is
        // skipped without notice.
        this.packageContext.getReservationTrackingFile().ifPresent(rtf -> {
            final Optional<String> etag = getEtag();
            etag.ifPresent(s -> rtf.findReservation(reservation).ifPresent(tr -> tr.setEtagForPartNumber(s, filePartInfo.getPartNumber())));
        });
        if (null != this.hostTracker) {
            final Pair<String, Optional<Integer>> hostAndPort = this.operation.hostAndPort();
            // Counts one success for the host, with the part's full size.
            this.hostTracker.addUploadSuccess(hostAndPort.left, this.operation.getFilePartInfo().getSize(), 1);
        } else {
            Logger.error("TransportHostTracker is not set");
        }
    }

    public void trackException(Exception ex) {
        // Unlike the other track methods, this one fails at once if the reporter or the host
        // tracker was never set.
        ParamCheck.requirePreviouslySet(this.progressReporter, "progressReporter");
        ParamCheck.requirePreviouslySet(this.hostTracker, "hostTracker");
        final FilePartInfo fpi = this.operation.getFilePartInfo();
        // The bytes already sent for this file and part tell the host tracker how far the failed
        // attempt got. The current needsRetry value tells it whether a retry follows.
        long bytesSent = this.progressReporter.bytesSent(fpi.getPath().toFile(), fpi.getPartNumber());
        final Pair<String, Optional<Integer>> hostAndPort = this.operation.hostAndPort();
        this.hostTracker.addException(hostAndPort.left, ex, bytesSent, this.needsRetry.get());
    }

    public void addException(@Nonnull Throwable exception) {
        this.exceptions.add(exception);
    }

    public boolean hasExceptions() {
        return !this.exceptions.isEmpty();
    }

    public void clearErrors() {
        this.exceptions.clear();
        this.s3errors.clear();
    }

    public StringBuilder appendLoggingInfo(StringBuilder sb) {
        // A null builder is replaced with a new one, so callers should use the returned builder.
        if (null == sb) {
            sb = new StringBuilder();
        }
        return sb
                .append("(")
                .append("id: ")
                .append(reservation.getReservationId())
                .append(' ')
                .append("file: ")
                .append(this.operation.getFilePartInfo().getFileName())
                .append(' ')
                .append("part: ")
                .append(this.operation.getFilePartInfo().getPartNumber())
                .append(')');
    }

    public StringBuilder appendDebugInfo(StringBuilder sb) {
        return sb
                .append("(uri: ")
                .append(this.operation.getURI())
                .append(')');
    }

    /**
     * Builds one line with the host, attempt count, part size and bytes sent. It needs the
     * progress reporter to be set and an operation to be present.
     */
    public String logToSplunkMessage() {
        final Pair<String, Optional<Integer>> hostAndPort = this.operation.hostAndPort();
        FilePartInfo fpi = this.operation.getFilePartInfo();
        long bytesSent = this.progressReporter.bytesSent(fpi.getPath().toFile(), fpi.getPartNumber());
        return String.format("host: %s; attempts: %s; partSize: %d; bytesSent: %d", hostAndPort.left, this.attempts.get(), fpi.getSize(), bytesSent);
    }

    @Override
    public void close() {
        // Stops referencing the supplier. A cached checksum stays readable, but an uncached one
        // can no longer be computed.
        this.checksumSupplier = null;
    }
}
