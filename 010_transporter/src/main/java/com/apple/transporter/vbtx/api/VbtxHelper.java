/*
 * Collects the outcome of each download and later prints a summary. collectDownloadResult records
 * each request, response and vendor id in order and logs one line for it. generateDownloadSummary
 * then splits the records into successes and failures, prints each group through
 * logErrorsAndStatistics, lists extra exceptions, and throws if any download failed. A download
 * counts as failed when any file status carries error messages; the Status value plays no part in
 * that.
 */
package com.apple.transporter.vbtx.api;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.params.api.ParamCheck;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Triple;

public class VbtxHelper {
    /**
     * Records in arrival order as request, response and vendor id; only appended to, so a second
     * summary prints earlier results again.
     */
    private final List<Triple<VbtxDownloadRequest, VbtxDownloadResponse, String>> downloads = new ArrayList<>();
    private final String assetTypeName;

    public VbtxHelper(@Nonnull String assetTypeName) {
        // ParamCheck rejects a null or empty name; it appears in every log and summary line.
        this.assetTypeName = ParamCheck.requireNonNullNonEmptyTrimmed(assetTypeName, "assetTypeName");
    }

    public void collectDownloadResult(@Nonnull VbtxDownloadRequest request,
                                      @Nonnull VbtxDownloadResponse response,
                                      @Nonnull String vendorId) {
        ParamCheck.requireNonNull(request, "request");
        ParamCheck.requireNonNull(response, "response");
        ParamCheck.requireNonNullNonEmpty(vendorId, "vendorId");

        Triple<VbtxDownloadRequest, VbtxDownloadResponse, String> triple = Triple.of(request, response, vendorId);

        downloads.add(triple);

        // Failure here means some file status has error messages; response.requestId is logged as
        // the public id.
        if (responseHasErrors(response)) {
            Logger.info("Download failed for "+ assetTypeName + "; vendor id: " + vendorId + " public id: " + response.requestId);
        } else {
            Logger.info("Download complete for "+ assetTypeName + "; vendor id: " + vendorId  + " public id: " + response.requestId);
        }
    }

    public void generateDownloadSummary(@Nonnull PrintStream printStream,
                                        @Nonnull List<Exception> exceptions)
            throws VbtxDownloadException {
        ParamCheck.requireNonNull(printStream, "printStream");
        ParamCheck.requireNonNull(exceptions, "exceptions");

        // Headers are indented three spaces and details seven; lines from logErrorsAndStatistics
        // add four more, giving eleven.
        Consumer<String> printHeader = msg -> {
            printStream.print("   ");
            printStream.println(msg);
        };
        Consumer<String> printDetail = msg -> {
            printStream.print("       ");
            printStream.println(msg);
        };
        // Prints one verdict line per download, then its per-file lines and totals through the
        // same detail printer.
        Consumer<Triple<VbtxDownloadRequest, VbtxDownloadResponse, String>> logTriple = entry -> {
            VbtxDownloadRequest request = entry.getLeft();
            VbtxDownloadResponse response = entry.getMiddle();
            String vendorId = entry.getRight();

            if (responseHasErrors(response)) {
                // The failure line starts with the fixed code 9101; the success line names
                // request.rootPath as the destination.
                String msg = String.format("9101 Could not download the %s for vendor ID: %s - File Download Errors.",
                        assetTypeName, vendorId);
                printDetail.accept(msg);
            } else {
                String msg = String.format("Download successful for the %s with vendor ID: %s to path: %s.",
                        assetTypeName, vendorId, request.rootPath);
                printDetail.accept(msg);
            }

            logErrorsAndStatistics(request, response, printDetail);
        };

        printStream.println("Retrieve Asset Summary:");
        printStream.println();

        ArrayList<Triple<VbtxDownloadRequest, VbtxDownloadResponse, String>> successful = new ArrayList<>();
        ArrayList<Triple<VbtxDownloadRequest, VbtxDownloadResponse, String>> failures = new ArrayList<>();

        // Keeps the collection order within each group.
        for (Triple<VbtxDownloadRequest, VbtxDownloadResponse, String> triple : this.downloads) {
            if (responseHasErrors(triple.getMiddle())) {
                failures.add(triple);
            } else {
                successful.add(triple);
            }
        }

        // A heading is printed only when its group is non-empty, so with nothing collected only
        // the title and blank lines appear.
        if (! successful.isEmpty()) {
            printHeader.accept("Successful Downloads:");

            successful.forEach(logTriple);
        }

        if (! failures.isEmpty()) {
            printHeader.accept("Failed Downloads:");

            failures.forEach(logTriple);
        }

        if (! exceptions.isEmpty()) {
            printHeader.accept("Other Errors:");

            // Only each exception's message is printed; a null message prints as null.
            exceptions.stream().map(Exception::getMessage).forEach(printDetail);
        }

        printStream.println();
        printStream.println();

        // Thrown only after the whole summary is printed and only for failed downloads; extra
        // exceptions alone do not cause it.
        if (! failures.isEmpty()) {
            throw new VbtxDownloadException("Download has failures", null);
        }
    }

    /**
     * A null fileStatuses list is treated as empty, so such a response counts as successful.
     */
    private boolean responseHasErrors(@Nonnull VbtxDownloadResponse response) {
        ParamCheck.requireNonNull(response, "response");

        return Optional.ofNullable(response.fileStatuses).orElse(List.of()).stream()
                .anyMatch(VbtxFileStatus::hasErrors);
    }

    /**
     * Prints one line per paired file, then the byte total, a rate when the duration is usable,
     * and any lost bytes.
     */
    public void logErrorsAndStatistics(@Nonnull VbtxDownloadRequest request,
                                       @Nonnull VbtxDownloadResponse response,
                                       @Nonnull Consumer<String> logger) {
        ParamCheck.requireNonNull(request, "request");
        ParamCheck.requireNonNull(response, "response");
        ParamCheck.requireNonNull(logger, "logger");

        List<VbtxFileDownload> downloads = request.downloads;
        List<VbtxFileStatus> statuses = response.fileStatuses;
        ArrayList<Pair<VbtxFileDownload, VbtxFileStatus>> pairs = new ArrayList<>();

        // Each requested file is paired with the first status with the same id; files without a
        // status are left out of the totals, and unmatched statuses are ignored.
        for (VbtxFileDownload download: downloads) {
            for (VbtxFileStatus status : statuses) {
                if (download.id.equals(status.id)) {
                    pairs.add(Pair.of(download, status));

                    break;
                }
            }
        }

        long totalBytes = 0;
        long totalBytesLost = 0;
        Double durationSecs = response.durationSecs;
        boolean allOk = true;

        for (Pair<VbtxFileDownload, VbtxFileStatus> pair : pairs) {
            VbtxFileDownload download = pair.left;
            VbtxFileStatus status = pair.right;
            VbtxStatistic statistic = status.statistic;

            totalBytes += statistic.bytesTransferred;
            totalBytesLost += statistic.bytesLost;

            // A non-null but empty error set prints nothing for that file, since the size line is
            // skipped too.
            if (null != status.errorMessages) {
                String path = request.rootPath;
                for (String message : status.errorMessages) {
                    String fileMsg = String.format("9102 Could not download the %s file at path: %s -  %s",
                            download.fileName, path, message);
                    logger.accept("    " + fileMsg);
                }
            } else {
                // In an English locale, 1234567 bytes in 3.456 secs prints as size: 1,234,567 in
                // 3.46 secs.
                String msg = String.format("    file: %s size: %,d in %,.2f secs", download.fileName, download.fileSize,
                        statistic.durationSecs);
                logger.accept(msg);
            }

            allOk = allOk && status.status.isOk();
        }

        // A missing, NaN or infinite duration drops the rate and prints only the byte total.
        if (null != durationSecs && ! durationSecs.isNaN() && ! durationSecs.isInfinite()) {
            // Example: 10,000,000 bytes over 4.0 secs gives 2,500,000 bytes/sec, printed without
            // decimals.
            double bytesPerSecond = totalBytes / durationSecs;
            String msg = String.format("    total bytes transferred: %,d in %,.2f secs @ %,.0f bytes/sec",
                    totalBytes, durationSecs, bytesPerSecond);

            logger.accept(msg);
        } else {
            String msg = String.format("    total bytes transferred: %,d", totalBytes);

            logger.accept(msg);
        }

        // Shown only when positive; the suffix is added when every paired status is OK, which also
        // holds when nothing was paired.
        if (totalBytesLost > 0) {
            String msg = String.format("    total bytes lost: %,d due to communications errors", totalBytesLost);

            if (allOk) {
                msg += "; however all transfers were successful.";
            }

            logger.accept(msg);
        }
    }
}
