/*
 * Tracks byte-level upload progress for one package and its files, and writes progress events and
 * readable percentage lines at a throttled rate. startPackage must run first: it records the start
 * time, creates one file tracker per File, and sums the file sizes into a package-level tracker.
 * Each previouslyTransferred, chunkWritten, updateWritten or rollback call updates the file's
 * per-part counters. The file tracker then passes the same byte delta to the shared package
 * tracker, so package totals move with the file changes. Logging waits for a configurable interval
 * except at completion, and stop ends the run by posting the total bytes written.
 */
package com.apple.transporter.core.transport.log;

import com.apple.transporter.core.api.ThroughputCalculation;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.TransferMetrics;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.log.event.ImmutableFileProgressEvent;
import com.apple.transporter.core.transport.log.event.ImmutablePackageProgressEvent;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.XMLUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.DoubleAccumulator;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;

@Component
public class PackageProgressReporter implements TransportPackageReporter {

    /**
     * Package-wide counters. The class is non-static so it can read the reporter's startInstant
     * and fileCount when it builds events.
     */
    private class PackageHolder implements TransferMetrics {

        public final String pkgName;
        private final AtomicLong totalPackageSize = new AtomicLong();
        /**
         * Bytes reported as transferred before this run; they count toward the percentage but not
         * toward totalBytesSent.
         */
        private final AtomicLong previousBytesSent = new AtomicLong();
        private final AtomicLong retransmittedByteCount = new AtomicLong();
        private final AtomicLong totalBytesSent = new AtomicLong();
        /**
         * The last formatted percentage text, kept so an identical info line is not logged twice
         * in a row.
         */
        private final AtomicReference<String> lastLoggedPercentageString = new AtomicReference<>("");
        private final AtomicLong lastLoggedTime = new AtomicLong();
        /**
         * With the (x, y) -> y function, accumulate just replaces the value, so this works as a
         * settable double holding the last logged fraction from 0.0 to 1.0.
         */
        private final DoubleAccumulator lastLoggedPercentage = new DoubleAccumulator((x, y) -> y, 0.0);

        public PackageHolder(String pkgName) {
            this.pkgName = pkgName;
        }

        /**
         * Used to identify the object implementing this interface
         *
         * @return the id
         */
        @Override
        public String id() {
            return pkgName;
        }

        public PackageHolder setTotalPackageSize(long totalPackageSize) {
            this.totalPackageSize.set(totalPackageSize);
            return this;
        }

        public PackageHolder updatePreviousBytesSent(long bytesSent) {
            previousBytesSent.addAndGet(bytesSent);
            return this;
        }

        public PackageHolder updateBytesSent(long bytesSent) {
            totalBytesSent.addAndGet(bytesSent);
            return this;
        }

        /**
         * Replaces the retransmitted count with a total from the caller, whereas rollback adds to
         * it.
         */
        public PackageHolder setRetransmitted(long totalBytesLost) {
            retransmittedByteCount.set(totalBytesLost);
            return this;
        }

        /**
         * Moves a discarded part's bytes from sent to retransmitted: for example, sent 1000 with
         * rollback 400 leaves sent at 600 and adds 400 to retransmitted.
         */
        public PackageHolder rollback(long rollbackByteCount) {
            retransmittedByteCount.addAndGet(rollbackByteCount);
            totalBytesSent.addAndGet(-rollbackByteCount);
            return this;
        }

        public PackageHolder logIfNeeded(boolean shouldLog) {
            // A zero total, from no files or only empty ones, skips reporting entirely.
            if (totalPackageSize.get() == 0) {
                return this;
            }

            boolean shouldLogThisTime = true;
            double percentComplete;
            // Progress counts both bytes from earlier runs and bytes sent in this run.
            long alreadySent = previousBytesSent.get() + totalBytesSent.get();
            // Only exact equality counts as 100%; any other value is computed as a fraction.
            if (alreadySent == totalPackageSize.get())
            {
                percentComplete = 1.0;
                if (lastLoggedPercentage.get() == 1.0) {
                    // we have already printed 100.00%, and we only want to print it once
                    shouldLogThisTime = false;
                }
                else {
                    // next time we need to print even if we are at 100%
                    lastLoggedPercentage.accumulate(0.0);
                }
            }
            else {
                percentComplete = (double)alreadySent / (double)totalPackageSize.get();
                // Rounds the fraction to four places: for example, 1/3 = 0.33333… becomes 0.3333,
                // which the percent format shows as 33.33%.
                percentComplete = BigDecimal.valueOf(percentComplete).setScale(4, RoundingMode.HALF_EVEN).doubleValue();
            }
            if (shouldLogThisTime) {
                long currentTime = System.currentTimeMillis();
                // lastLoggedTime starts at 0, so the first call always passes the interval check.
                long timeSinceLastLog = currentTime - lastLoggedTime.get();
                // The interval is held in milliseconds; reaching 100% skips the wait so completion
                // is reported at once.
                if (timeSinceLastLog > TRANSPORT_LOGGING_INTERVAL_SECS || percentComplete >= 1.0)
                {
                    lastLoggedTime.set(currentTime);
                    // The fraction is stored before the event is built, because toProgressEvent
                    // reads lastLoggedPercentage.
                    lastLoggedPercentage.accumulate(percentComplete);
                    // always write the progress event
                    // used for reporting throughput progress
                    toProgressEvent().map(Logger::writeEvent);
                    String percentCompleteRounded = percentFormat.get().format(percentComplete);
                    // getAndSet stores the new text and returns the old one, so a line is logged
                    // only when the visible percentage changes; two results of 50.00% in a row
                    // produce one line.
                    if (!percentCompleteRounded.equals(lastLoggedPercentageString.getAndSet(percentCompleteRounded))) {
                        // shouldLog controls only the text line; the event above is written either
                        // way.
                        if (shouldLog)
                            Logger.info("Package upload progress: " + percentCompleteRounded + " completed");
                    }
                }
            }
            return this;
        }

        /**
         * @return the totalSize
         */
        @Override
        public long totalSize() {
            return totalPackageSize.get();
        }

        /**
         * @return the previously sent byte count
         */
        @Override
        public long previousBytesSent() {
            return previousBytesSent.get();
        }

        /**
         * @return the lostBytesSent
         */
        @Override
        public long lostBytesSent() {
            return retransmittedByteCount.get();
        }

        /**
         * @return the bytesSent
         */
        @Override
        public long totalBytesSent() {
            return totalBytesSent.get();
        }

        /**
         * Time elapsed since startPackage; it throws if the package was never started, so
         * toProgressEvent fails as well.
         */
        private Duration currentDuration() {
            if (null == startInstant) {
                throw new IllegalStateException("startPackage() was never called called");
            }
            return Duration.between(startInstant, Instant.now());
        }

        private ImmutablePackageProgressEvent toProgressEvent() {
            // Throughput counts only bytes sent in this run, not bytes sent before it.
            ThroughputCalculation tpc = ThroughputCalculation.compute(this.totalBytesSent(), this.currentDuration());
            // Turns the stored fraction into a percentage with four decimals, e.g. 0.3333 × 100 =
            // 33.3300.
            BigDecimal bd = BigDecimal.valueOf(lastLoggedPercentage.doubleValue())
                    .multiply(PCT_MULTIPLIER)
                    .setScale(4, RoundingMode.HALF_EVEN);
            return ImmutablePackageProgressEvent.builder()
                    .packageName(pkgName)
                    .fileCount(fileCount)
                    .size(totalPackageSize.get())
                    .percentage(bd.doubleValue())
                    .retransmitted(retransmittedByteCount.get())
                    .sent(this.totalBytesSent())
                    .throughput(tpc.throughput)
                    .throughputUnit(tpc.uom.suffix)
                    .seconds(tpc.seconds)
                    .build();
        }
    }

    /**
     * Per-file counters kept by part number; each change also passes its delta to the owning
     * PackageHolder so the package totals follow.
     */
    private static class FileUploadProgressItem implements TransferMetrics {

        private final PackageHolder packageHolder;
        private final String fileName;
        private final long fileSize;
        private final AtomicLong previousBytesSent = new AtomicLong();
        private final AtomicLong totalBytesSent = new AtomicLong();
        private final AtomicLong retransmittedByteCount = new AtomicLong();
        private final DoubleAccumulator lastLoggedPercentage = new DoubleAccumulator((x, y) -> y, 0.0);
        private final AtomicLong lastLoggedTime = new AtomicLong();
        /**
         * Bytes reported as transferred before this run, per part.
         */
        private final ConcurrentHashMap<Long, AtomicLong> partNumberPreviousBytesSentMap = new ConcurrentHashMap<>();
        /**
         * Bytes counted for each part in this run; rollback sets a part's entry to zero and
         * getPartBytesSent reads it.
         */
        private final ConcurrentMap<Long, AtomicLong> partNumberRollbackBytesSentMap = new ConcurrentHashMap<>();

        public FileUploadProgressItem(PackageHolder packageHolder, File file) {
            Objects.requireNonNull(packageHolder, "packageHolder is null");
            Objects.requireNonNull(file, "file is null");
            this.packageHolder = packageHolder;
            this.fileName = file.getName();
            // The size is read once here, so later changes to the file on disk don't change the
            // percentage.
            this.fileSize = file.length();
        }

        /**
         * Used to identify the object implementing this interface
         *
         * @return the id
         */
        @Override
        public String id() {
            return fileName;
        }

        /**
         * Counts parts with positive bytes in this run, so a part rolled back to zero is left out.
         */
        public int getPartCount() {
            return partNumberRollbackBytesSentMap.values()
                    .stream()
                    .filter(v -> v.get() > 0)
                    .collect(Collectors.toList())
                    .size();
        }

        public int getPreviousPartCount() {
            return partNumberPreviousBytesSentMap.values()
                    .stream()
                    .filter(v -> v.get() > 0)
                    .collect(Collectors.toList())
                    .size();
        }

        /**
         * Adds bytesSent to the part's earlier count, the file's earlier total and the package's
         * earlier total.
         */
        public FileUploadProgressItem updatePreviouslySent(long partNumber, long bytesSent) {
            AtomicLong partPreviousBytesSent = partNumberPreviousBytesSentMap.get(partNumber);
            if (null == partPreviousBytesSent) {
                partNumberPreviousBytesSentMap.put(partNumber, new AtomicLong(bytesSent));
            }
            else {
                partPreviousBytesSent.addAndGet(bytesSent);
            }
            previousBytesSent.addAndGet(bytesSent);
            packageHolder.updatePreviousBytesSent(bytesSent);
            return this;
        }

        /**
         * Treats bytesSent as an increment: the file total, the part count and the package total
         * each grow by it.
         */
        public FileUploadProgressItem accumulateBytesSent(long partNumber, long bytesSent) {
            totalBytesSent.addAndGet(bytesSent);
            AtomicLong rollbackBytes = partNumberRollbackBytesSentMap.get(partNumber);
            if (null == rollbackBytes) {
                partNumberRollbackBytesSentMap.put(partNumber, new AtomicLong(bytesSent));
            }
            else {
                rollbackBytes.addAndGet(bytesSent);
            }
            packageHolder.updateBytesSent(bytesSent);
            return this;
        }

        /**
         * Treats newTotalBytesSent as the file's new running total and passes on only the
         * difference: a total of 1000 followed by 1500 adds 500 to the part and to the package,
         * and a smaller value gives a negative delta.
         */
        public FileUploadProgressItem updateBytesSent(long partNumber, long newTotalBytesSent) {
            long previousSent = totalBytesSent.getAndSet(newTotalBytesSent);
            long bytesSent = newTotalBytesSent - previousSent;
            AtomicLong rollbackBytes = partNumberRollbackBytesSentMap.get(partNumber);
            if (null == rollbackBytes) {
                partNumberRollbackBytesSentMap.put(partNumber, new AtomicLong(bytesSent));
            }
            else {
                rollbackBytes.addAndGet(bytesSent);
            }
            packageHolder.updateBytesSent(bytesSent);
            return this;
        }

        /**
         * Unknown parts are ignored. Otherwise the part's bytes are set to zero and moved from
         * sent to retransmitted in both the file and the package, so a retried part is not counted
         * twice.
         */
        public FileUploadProgressItem rollback(long partNumber) {
            AtomicLong rollbackBytes = partNumberRollbackBytesSentMap.get(partNumber);
            if(null != rollbackBytes) {
                long rollbackByteCount = rollbackBytes.get();
                rollbackBytes.set(0);
                retransmittedByteCount.addAndGet(rollbackByteCount);
                totalBytesSent.addAndGet(-rollbackByteCount);
                packageHolder.rollback(rollbackByteCount);
            }
            return this;
        }

        /**
         * Uses the same throttling and single-100% rules as the package version; a zero-length
         * file with nothing sent counts as complete. Unlike the package version, the text line is
         * not checked against the previous one.
         */
        public FileUploadProgressItem logIfNeeded(boolean shouldLog) {
            boolean shouldLogThisTime = true;
            double percentComplete;
            long alreadySent = previousBytesSent.get() + totalBytesSent.get();
            if (alreadySent == fileSize)
            {
                percentComplete = 1.0;
                if (lastLoggedPercentage.get() == 1.0) {
                    // we have already printed 100.00%, and we only want to print it once
                    shouldLogThisTime = false;
                }
                else {
                    // next time we need to print even if we are at 100%
                    lastLoggedPercentage.accumulate(0.0);
                }
            }
            else {
                percentComplete = (double)alreadySent / (double)fileSize;
                percentComplete = BigDecimal.valueOf(percentComplete).setScale(4, RoundingMode.HALF_EVEN).doubleValue();
            }
            if (shouldLogThisTime) {
                long currentTime = System.currentTimeMillis();
                long timeSinceLastLog = currentTime - lastLoggedTime.get();
                if (timeSinceLastLog > TRANSPORT_LOGGING_INTERVAL_SECS || percentComplete >= 1.0)
                {
                    lastLoggedTime.set(currentTime);
                    lastLoggedPercentage.accumulate(percentComplete);
                    // always write the progress event
                    // used for reporting throughput progress
                    toProgressEvent().map(Logger::writeEvent);
                    if (shouldLog) {
                        // In XML mode the progress is written as a file_progress element with raw
                        // byte counts instead of a formatted text line.
                        if (XMLUtil.shouldGenerateXML()) {
                            XMLUtil.XMLTag tag = new XMLUtil.XMLTag("file_progress", 1);
                            tag.addAttribute("filename", fileName);
                            tag.addAttribute("size", String.valueOf(fileSize));
                            tag.addAttribute("bytes_written", String.valueOf(alreadySent));
                            final String xml = tag.marshall();
                            XMLUtil.writeXML(xml);
                        }
                        else {
                            String percentCompleteRounded = percentFormat.get().format(percentComplete);
                            Logger.info("     File: " + fileName + " " + alreadySent + "/" + fileSize + ", " + percentCompleteRounded + " completed");
                        }
                    }
                }
            }
            return this;
        }

        /**
         * Bytes counted for the part in this run: 0 for a part never written, or for one that was
         * rolled back.
         */
        public long getPartBytesSent(long partNumber) {
            AtomicLong rollbackBytes = partNumberRollbackBytesSentMap.get(partNumber);
            if (null == rollbackBytes)
                return 0;
            return rollbackBytes.get();
        }

        /**
         * @return the fileSize
         */
        @Override
        public long totalSize() {
            return fileSize;
        }

        /**
         * @return the previously sent byte count
         */
        @Override
        public long previousBytesSent() {
            return previousBytesSent.get();
        }

        /**
         * @return the lostBytesSent
         */
        @Override
        public long lostBytesSent() {
            return retransmittedByteCount.get();
        }

        /**
         * @return the bytesSent
         */
        @Override
        public long totalBytesSent() {
            return totalBytesSent.get();
        }

        /**
         * The percentage comes from the last logged fraction, not from the current counters.
         */
        private ImmutableFileProgressEvent toProgressEvent() {
            BigDecimal bd = BigDecimal.valueOf(lastLoggedPercentage.doubleValue())
                    .multiply(PCT_MULTIPLIER)
                    .setScale(4, RoundingMode.HALF_EVEN);
            return ImmutableFileProgressEvent.builder()
                    .packageName(packageHolder.pkgName)
                    .file(fileName)
                    .size(fileSize)
                    .previouslySent(this.previousBytesSent())
                    .retransmitted(retransmittedByteCount.get())
                    .sent(this.totalBytesSent())
                    .percentage(bd.doubleValue())
                    .build();
        }

    }

    /**
     * Scale 6 keeps the product exact before it is rounded to four places.
     */
    private static final BigDecimal PCT_MULTIPLIER = new BigDecimal(100).setScale(6, RoundingMode.HALF_EVEN);
    private static final long TRANSPORT_LOGGING_INTERVAL_SECS;
    static {
        // Read from the system property transport.logging.interval.secs, which defaults to 3 when
        // missing or not an integer. Values of 0 or less become 3 and values above 60 become 60
        // (for example, 120 becomes 60). The result is stored times 1000, in milliseconds, to
        // match currentTimeMillis differences.
        Integer seconds = Integer.getInteger("transport.logging.interval.secs", 3);
        if (seconds <= 0) {
            seconds = 3;
        }
        else if (seconds > 60) {
            seconds = 60;
        }
        TRANSPORT_LOGGING_INTERVAL_SECS = seconds * 1000;
    }

    /**
     * Keyed by File, whose equality is path-based, so callers must pass Files with the same path
     * as in startPackage.
     */
    private final ConcurrentMap<File, FileUploadProgressItem> progressItemMap = new ConcurrentHashMap<>();
    /**
     * Orders by file name only, ignoring case and directory.
     */
    private final Comparator<File> caseInsensitiveComparator = Comparator.comparing(File::getName, String::compareToIgnoreCase);
    private final boolean shouldDisplayProgress;

    /**
     * NumberFormat instances are not thread-safe, so each thread gets its own. Percent formatting
     * multiplies by 100 and shows 2 to 4 decimals, e.g. 0.5 gives 50.00%.
     */
    private static final ThreadLocal<NumberFormat> percentFormat = ThreadLocal.withInitial(() -> {
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(4);
        return format;
    });
    /**
     * Null until startPackage runs; logIfNecessary skips logging while it is null.
     */
    private PackageHolder holder;
    private int fileCount;
    private Instant startInstant;
    private Instant stopInstant;
    /**
     * When present, transferMetrics returns this instead of holder.
     */
    private Optional<TransferMetrics> replacementMetrics = Optional.empty();

    public PackageProgressReporter() {
        this.shouldDisplayProgress = UploadProgressReporter.shouldDisplayProgress();
    }

    @Override
    public void startPackage(@Nonnull String pkgName, @Nonnull List<File> fileList) {
        if (null != startInstant) {
            throw new IllegalStateException("Package has already been started");
        }
        this.fileCount = fileList.size();
        startInstant = Instant.now();
        long totalPackageSize = 0;
        holder = new PackageHolder(pkgName);
        progressItemMap.clear();
        if (fileList.size() > 1) {
            fileList.sort(caseInsensitiveComparator);
        }
        Logger.info("Computing total size of files to upload ...");
        for (File file : fileList) {
            FileUploadProgressItem item = new FileUploadProgressItem(holder, file);
            FileUploadProgressItem existingItem = progressItemMap.putIfAbsent(file, item);
            if (null != existingItem) {
                Logger.warn("An upload progress item already exists for: " + file.getAbsolutePath() + " - " + existingItem.packageHolder.id());
            }
            else {
                Logger.extreme("  adding file for % complete logging: " + item.fileName + " , size: " + item.fileSize);
                totalPackageSize += item.fileSize;
            }
        }
        Logger.debug("Setting total size of files for upload to: " + totalPackageSize);
        holder.setTotalPackageSize(totalPackageSize);
        Logger.info("Done computing total size of files to upload.");
    }

    @Override
    public List<File> getFiles() {
        return progressItemMap.keySet().stream().sorted(caseInsensitiveComparator).collect(Collectors.toList());
    }

    @Override
    public void previouslyTransferred(File file, long partNumber, long byteCount) {
        FileUploadProgressItem item = progressItemMap.get(file);
        if (null == item) {
            throw new IllegalStateException("No progress item found for file: " + file.getAbsolutePath());
        }
        item.updatePreviouslySent(partNumber, byteCount);
    }

    @Override
    public void chunkWritten(File file, long partNumber, long byteCount) {
        FileUploadProgressItem item = progressItemMap.get(file);
        if (null == item) {
            throw new IllegalStateException("No progress item found for file: " + file.getAbsolutePath());
        }
        item.accumulateBytesSent(partNumber, byteCount);
        if(this.shouldDisplayProgress) {
            item.logIfNeeded(true);
            logIfNecessary();
        }
    }

    @Override
    public void updateWritten(File file, long partNumber, long byteCount) {
        FileUploadProgressItem item = progressItemMap.get(file);
        if (null == item) {
            throw new IllegalStateException("No progress item found for file: " + file.getAbsolutePath());
        }
        item.updateBytesSent(partNumber, byteCount);
        if(this.shouldDisplayProgress) {
            item.logIfNeeded(true);
            logIfNecessary();
        }
    }

    @Override
    public long bytesSent(File file, long partNumber) {
        FileUploadProgressItem item = progressItemMap.get(file);
        if (null == item) {
            throw new IllegalStateException("No progress item found for file: " + file.getAbsolutePath());
        }
        return item.getPartBytesSent(partNumber);
    }

    @Override
    public void rollback(File file, long partNumber) {
        FileUploadProgressItem item = progressItemMap.get(file);
        if (null == item) {
            throw new IllegalStateException("No progress item found for file: " + file.getAbsolutePath());
        }
        item.rollback(partNumber);
        if(this.shouldDisplayProgress) {
            item.logIfNeeded(true);
            logIfNecessary();
        }
    }

    @Override
    public void setRetransmitted(long totalRetransmitted) {
        holder.setRetransmitted(totalRetransmitted);
    }

    @Override
    public boolean isStarted() {
        return null != startInstant;
    }

    @Override
    public boolean isStopped() {
        return null != stopInstant;
    }

    @Override
    public void stop() {
        if (null == this.startInstant) {
            throw new IllegalStateException("startPackage() was never called called");
        }
        if (null != this.stopInstant) {
            throw new IllegalStateException("stop() already called");
        }
        this.stopInstant = Instant.now();
        long totalBytesSent = this.progressItemMap.values().stream().mapToLong(pi -> pi.totalBytesSent.get()).sum();
        TransportUtil.postTotalBytesWrittenToServerNotification(totalBytesSent);
    }

    @Override
    public int getFileCount() {
        return this.fileCount;
    }

    @Override
    public int getPartCount() {
        return this.progressItemMap.values().stream().mapToInt(FileUploadProgressItem::getPartCount).sum();
    }

    @Override
    public int getPreviousPartCount() {
        return this.progressItemMap.values().stream().mapToInt(FileUploadProgressItem::getPreviousPartCount).sum();
    }

    @Override
    public void logIfNecessary() {
        if (null != holder)
            holder.logIfNeeded(this.shouldDisplayProgress);
    }

    @Override
    public Duration transferDuration() {
        if (null == startInstant) {
            throw new IllegalStateException("startPackage() was never called called");
        }
        if (null == stopInstant) {
            throw new IllegalStateException("stop() was never called called");
        }
        return Duration.between(startInstant, stopInstant);
    }

    public Optional<Instant> startInstant() {
        return Optional.ofNullable(startInstant);
    }

    @Override
    public TransferMetrics transferMetrics() {
        return replacementMetrics.orElse(holder);
    }

    @Override
    public void overrideTransferMetrics(TransferMetrics metrics) {
        replacementMetrics = Optional.ofNullable(metrics);
    }

    @Override
    public Optional<TransferMetrics> transferMetricsForFile(File file) {
        return Optional.ofNullable(progressItemMap.get(file));
    }
}
