package com.apple.transporter.core.transport;

import static com.apple.transporter.core.transport.log.TransportLogger.LogDest.ALL;

import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.params.api.ParamCheck;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * {@link TransportPackageReporter} tracks transfer of package files, logging periodic status
 * and metrics when the transfer is finished.
 */
public interface TransportPackageReporter {

    /**
     * Start reporting on the given package and files.
     * @param packageName the name of the package
     * @param files the list of files in this package
     */
    void startPackage(@Nonnull String packageName, @Nonnull List<File> files);

    /**
     * Log progress if the logging window has expired.
     */
    void logIfNecessary();

    /**
     * Inform the reporter that a chunk of the file (or the whole file) was previously transferred.
     * @param file the file being transferred
     * @param bytes the size of the previously-transferred chunk
     * @param total the current total
     */
    void previouslyTransferred(File file, long bytes, long total);

    /**
     * Inform the reporter that a chunk of the file (or the whole file) was written.
     * Does not increment the general counter..
     * @param file the file being transferred
     * @param bytes the size of the chunk transferred
     * @param total the current total
     */
    void chunkWritten(File file, long bytes, long total);

    /**
     * Inform the reporter that a chunk of the file was written and sent to the server.
     * Increments the general counter.
     * @param file the file being transferred
     * @param bytes the size of the chunk transferred
     * @param total the current total
     */
    void updateWritten(File file, long bytes, long total);

    /**
     * Add the given number to the sent count and return the updated total.
     *
     * @param file The file being uploaded
     * @param bytes how much we sent
     * @return the total bytes sent so far
     */
    long bytesSent(File file, long bytes);

    /**
     * Rollback to the last known sent value.
     *
     * @param file The file being uploaded
     * @param lastKnownSent the last reported sent total (to which we should rollback)
     */
    void rollback(File file, long lastKnownSent);

    /**
     * Set the number of previously retransmitted bytes.
     * @param retransmitted the total number of retransmitted bytes
     */
    void setRetransmitted(long retransmitted);

    /**
     * Stop reporting.
     */
    void stop();

    /**
     * These two are separate flags, so a reporter can be neither started nor stopped yet.
     */
    boolean isStarted();
    boolean isStopped();

    /**
     * Get the list of files.
     *
     * @return a list of files represented by this package
     */
    List<File> getFiles();

    int getFileCount();

    int getPartCount();

    int getPreviousPartCount();

    Duration transferDuration();

    TransferMetrics transferMetrics();

    void overrideTransferMetrics(TransferMetrics transferMetrics);

    Optional<TransferMetrics> transferMetricsForFile(@Nonnull File file);

    /**
     * Prints overall totals first, then one block per file that has metrics; previous and
     * re-transmitted lines appear only when they are above zero.
     */
    default void logTransferMetrics(@Nonnull TransportLogger transportLogger) {
        ParamCheck.requireNonNull(transportLogger, "transportLogger");

        TransferMetrics transferMetrics = transferMetrics();

        // Log a summary of the transfer metrics
        transportLogger.info(ALL, "Transfer Metrics Summary:");
        // Bytes sent in an earlier, resumed session are reported separately from this session's
        // total.
        if (transferMetrics.previousBytesSent() > 0) {
            transportLogger.info(ALL, "    bytes previously transmitted: " + transferMetrics.previousBytesSent());
        }
        transportLogger.info(ALL, "    bytes transmitted: " + transferMetrics.totalBytesSent());
        if (transferMetrics.lostBytesSent() > 0) {
            transportLogger.info(ALL, "    bytes re-transmitted due to connection issues: " + transferMetrics.lostBytesSent());
        }

        // Also log the metrics for each file
        getFiles().stream().forEach(f -> transferMetricsForFile(f).ifPresent(m -> {
            transportLogger.info(ALL, "    " + f.getName() + " transfer metrics:");
            if (m.previousBytesSent() > 0) {
                transportLogger.info(ALL, "        bytes previously transmitted: " + m.previousBytesSent());
            }
            transportLogger.info(ALL, "        bytes transmitted: " + m.totalBytesSent());
            if (m.lostBytesSent() > 0) {
                transportLogger.info(ALL, "        bytes re-transmitted due to connection issues: " + m.lostBytesSent());
            }
        }));
    }
}
