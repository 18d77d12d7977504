package com.apple.transporter.core.transport.reservations;

import com.apple.transporter.core.digest.ParallelDigester;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.io.PartSizeComputer;
import com.apple.transporter.core.io.PartSizeStrategy;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.params.api.ParamCheck;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Persists the reservations of one upload as pretty-printed JSON so that an interrupted upload can
 * be resumed. It holds an exclusive file lock from the first write until close. Mutating methods
 * rewrite the whole file after each change.
 */
public class ReservationTrackingFile implements AutoCloseable {

    /**
     * Tracking files are recognised on disk only by this suffix, so renaming it orphans existing
     * files.
     */
    public static String FILE_SUFFIX = ".upload.json";

    private Path trackingFilePath;

    private String uploadType;

    private String uploadIdentifier;

    private String checksumAlgorithm;

    private List<TrackedReservation> trackedReservations;

    /**
     * Transient fields are runtime state: the open channel, its lock and whether this instance was
     * loaded from disk.
     */
    private transient ObjectMapper objectMapper;

    private transient FileChannel fileChannel;

    private transient FileLock lock;

    private transient boolean restart;

    private ReservationTrackingFile() {
    }

    public @Nonnull String getChecksumAlgorithm() {
        return this.checksumAlgorithm;
    }

    public @Nonnull String getUploadType() {
        return this.uploadType;
    }

    /**
     * @return the uploadIdentifier
     */
    public @Nonnull String getUploadIdentifier() {
        return this.uploadIdentifier;
    }

    /**
     * @return the trackingFilePath
     */
    public @Nonnull Path getTrackingFilePath() {
        return this.trackingFilePath;
    }

    /**
     * @return the trackedReservations
     */
    public synchronized @Nonnull List<TrackedReservation> getTrackedReservations() {
        return this.trackedReservations;
    }

    public synchronized @JsonIgnore boolean isEmpty() {
        return (null == this.trackedReservations || this.trackedReservations.isEmpty());
    }

    public synchronized @JsonIgnore boolean isRestart() {
        return this.restart;
    }

    public synchronized void addReservation(@Nonnull final TrackedReservation reservation) throws IOException {
        ParamCheck.requireNonNull(reservation, "reservation");
        try {
            // A deserialized list may not accept additions, so the add is retried on a mutable
            // copy.
            this.trackedReservations.add(reservation);
        } catch (final UnsupportedOperationException ex) {
            // The list may be immutable; replace it with a mutable copy
            this.trackedReservations = new ArrayList<>(this.trackedReservations);
            this.trackedReservations.add(reservation);
        }
        // Each change is written through immediately, so a crash loses at most the change in
        // progress.
        this.write();
    }

    public synchronized Optional<TrackedReservation> findReservation(@Nonnull final ReservationIdentifiable reservation) {
        ParamCheck.requireNonNull(reservation, "reservation");
        // Matching uses type and id case-insensitively, and the first match wins when entries
        // duplicate each other.
        return this.trackedReservations.stream().filter(tr -> tr.areEquivalent(reservation)).findFirst();
    }

    public synchronized @Nonnull TrackedReservation findReservationOrThrow(@Nonnull final ReservationIdentifiable reservation) {
        return this.findReservation(reservation).orElseThrow(() -> new NoSuchElementException("could not find reservation for id: " + reservation.getReservationId()));
    }

    /**
     * Updates the reservation in the file
     */
    public synchronized void setEtag(@Nonnull final ReservationIdentifiable reservation, @Nonnull final String etag, final long partNumber) throws IOException {
        ParamCheck.requireNonNullNonEmpty(etag, "etag");
        ParamCheck.requireGreaterThanZero(partNumber, "partNumber");

        // Throws NoSuchElementException if the reservation is not tracked, and nothing is written
        // in that case.
        this.findReservationOrThrow(reservation).setEtagForPartNumber(etag, partNumber);
        this.write();
    }

    public synchronized void markReservationComplete(@Nonnull final ReservationIdentifiable reservation) throws IOException {
        ParamCheck.requireNonNull(reservation, "reservation");
        this.findReservationOrThrow(reservation).markComplete();
        this.write();
    }

    /**
     * @return true if the tracking file is currently locked
     */
    public synchronized @JsonIgnore boolean isLocked() {
        return (null != this.lock);
    }

    /**
     * @param trackedReservation the reservation that has an invalid file path
     * @return the path of an equivalent file, if one was found
     */
    private synchronized Optional<Path> updateReservationWithEquivalentFile(@Nonnull final TrackedReservation trackedReservation, @Nonnull final List<FileWrapper> files) {
        ParamCheck.requireNonNull(trackedReservation, "trackedReservation");
        ParamCheck.requireNonNull(files, "files");

        for (final FileWrapper fileWrapper : files) {
            try {
                // An IOException while comparing one candidate only skips that candidate. The
                // reservation's stored path is changed in memory; the caller decides whether to
                // persist it.
                if (trackedReservation.areEquivalent(fileWrapper)) {
                    final Path path = fileWrapper.getPath();
                    trackedReservation.setFilePath(path);
                    return Optional.of(path);
                }
            } catch (final IOException iox) {
                // ignore
            }
        }

        return Optional.empty();
    }

    /**
     * Returns true if the reservations are valid: every tracked file exists,
     * has the recorded size and matches the recorded parallel checksum.
     * An invalid tracking file is deleted.
     *
     * @return true if the reservation is valid
     */
    public synchronized @JsonIgnore boolean isValid() {
        return this.isValid(List.of());
    }

    /**
     * Returns true if the reservations are valid: every tracked file exists
     * (or an equivalent file is found in the given list), has the recorded size
     * and matches the recorded parallel checksum. An invalid tracking file is
     * deleted.
     *
     * @param files the list of files
     * @return whether or not the reservation file is valid
     */
    public synchronized @JsonIgnore boolean isValid(@Nonnull final List<FileWrapper> files) {
        // The finally block reads this flag, so every exit path must set it to false before
        // leaving when validation fails.
        boolean isValid = true;
        boolean wasUpdated = false;
        try {

            for (final TrackedReservation reservation : this.getTrackedReservations()) {
                // step 1: make sure the reservation has the correct file
                Path filePath = reservation.getFilePath();
                // A missing file is tolerated only if a file with the same name, ignoring case,
                // and the same size is found among the given files.
                if (!Files.isRegularFile(filePath)) {
                    // try to find an equivalent file that does exist
                    Optional<Path> newPath = this.updateReservationWithEquivalentFile(reservation, files);
                    if (newPath.isEmpty()) {
                        // the file -really- does not exist and has not been moved to a new location.
                        // short circuit the validation
                        isValid = false;
                        return false;
                    }
                    filePath = newPath.get();
                    wasUpdated = true;
                }

                // This is a cheap size check that runs before the more expensive checksum pass.
                if (reservation.getFileSize() != Files.size(filePath)) {
                    // the file has changed in size since the last upload time and is
                    // therefore invalid
                    isValid = false;
                    return false;
                }

            } // step 1: all of the reservation are valid wrt the file and its size

            if (wasUpdated) {
                // Relocated paths are saved before hashing so the next load sees the new
                // locations.
                this.write();
            }

            // step 2. validate the parallel checksums
            try (ParallelDigester parallelDigester = ParallelDigester.make(this.checksumAlgorithm);) {
                // keep track of the futures in order to evaluate them
                // after all of the calls to compute are made on the parallel digester
                ArrayList<Pair<TrackedReservation, Future<List<ParallelDigester.Result>>>> futures = new ArrayList<>();
                for (final TrackedReservation reservation : this.getTrackedReservations()) {
                    final Path reservationPath = reservation.getFilePath();
                    final long partSize = reservation.getPartSize();
                    final Map<Long, String> existingEtags = reservation.getEtagByPartNumber();
                    // A recorded part size of zero means the default part size strategy is used.
                    // The digests are all submitted first so they can run concurrently, and only
                    // then awaited.
                    Future<List<ParallelDigester.Result>> future = parallelDigester.compute(reservationPath, existingEtags,
                            (partSize != 0) ? fileSize -> partSize : (PartSizeComputer) PartSizeStrategy.DEFAULT);
                    futures.add(Pair.of(reservation, future));
                }

                for (Pair<TrackedReservation, Future<List<ParallelDigester.Result>>> entry : futures) {
                    // stop at the first reservation whose checksum does not match
                    var orig_parallel_checksum = entry.getLeft().getParallelChecksum();
                    // The result with part number 0 carries the whole-file parallel checksum. It
                    // is compared with the recorded one, and a null recorded checksum never
                    // matches.
                    var parallel_checksums_are_equal = entry.getRight().get().stream().filter(x -> x.filePartInfo.getPartNumber() == 0)
                            .anyMatch(x -> x.getChecksum().equals(orig_parallel_checksum));
                    isValid = isValid && parallel_checksums_are_equal;
                    if (false == isValid) {
                        break;
                    }
                }
            }

            return isValid;
        } catch (final IllegalArgumentException iax) {
            isValid = false;
            // Argument errors are rethrown, but the tracking file is still deleted by the finally
            // block.
            throw iax;
        } catch (final Exception ignored) {
            isValid = false;
            // Any other failure, such as an I/O error or an interrupted or failed future, counts
            // as invalid.
            return false;
        } finally {
            // an invalid tracking file cannot be used to resume, so remove it
            if (!isValid) {
                try {
                    Files.deleteIfExists(this.trackingFilePath);
                } catch (final Exception ex) {
                    // If deleting the file fails now, it is removed when the VM exits.
                    this.trackingFilePath.toFile().deleteOnExit();
                }
            }
        }
    }

    public synchronized void updatePackageReporter(@Nonnull final TransportPackageReporter packageReporter) {
        ParamCheck.requireNonNull(packageReporter, "packageReporter");

        // Only a file loaded from disk has parts uploaded by an earlier run to report.
        if (!this.isRestart()) {
            return;
        }

        for (final TrackedReservation tr : this.trackedReservations) {
            long partSize = tr.getPartSize();
            // not a multipart upload, there are no parts to report
            if (partSize == 0) {
                continue;
            }

            // Example: a file size of 10 with a part size of 4 gives 3 parts, where the last part
            // has size 2. A file size of 8 gives 2 parts, both of size 4.
            final long quotient = tr.getFileSize() / partSize;
            final long remainder = tr.getFileSize() % partSize;
            long lastPartSize = tr.getFileSize() % partSize;
            lastPartSize = (lastPartSize == 0) ? partSize : lastPartSize;
            long partCount = (remainder == 0) ? quotient : quotient + 1;

            final File file = tr.getFilePath().toFile();

            // The map is keyed by part number
            for (final Map.Entry<Long, String> entry : tr.getEtagByPartNumber().entrySet()) {

                // Only count the ones that have been uploaded
                if (null == entry.getValue()) {
                    continue;
                }

                // the last part may be smaller than the part size
                if (entry.getKey() == partCount) {
                    packageReporter.previouslyTransferred(file, entry.getKey(), lastPartSize);
                } else {
                    packageReporter.previouslyTransferred(file, entry.getKey(), partSize);
                }
            }
        }

    }

    /**
     * Opens the tracking file channel if needed and acquires an exclusive lock on it.
     *
     * @throws IOException
     */
    public synchronized void lock() throws IOException {
        // Calling this again is a no-op, because FileChannel.lock throws
        // OverlappingFileLockException if the same JVM locks the file twice.
        if (null != this.lock) {
            return;
        }

        if (null == this.fileChannel) {
            this.fileChannel = new RandomAccessFile(this.trackingFilePath.toFile(), "rw").getChannel();
        }

        // This call blocks until no other process holds the lock on the file.
        this.lock = this.fileChannel.lock();
    }

    /**
     * Writes this tracking file as JSON, replacing the file's contents.
     *
     * @throws IOException
     */
    public synchronized void write() throws IOException {
        this.lock();
        // The file is truncated before writing, because a shorter JSON body would otherwise leave
        // stale trailing bytes. The force call only flushes the content, not the metadata.
        this.fileChannel.truncate(0L);

        if (null == this.objectMapper) {
            this.objectMapper = new ObjectMapper();
        }
        // The writer is built for the concrete class, and getters marked JsonIgnore are excluded
        // from the output.
        final byte[] bytes = this.objectMapper.writerFor(this.getClass()).withDefaultPrettyPrinter().writeValueAsBytes(this);
        this.fileChannel.write(ByteBuffer.wrap(bytes));
        this.fileChannel.force(false);
    }

    @Override
    public synchronized void close() {
        // The file is removed only when every reservation is complete, which also holds for an
        // empty list. Otherwise it is left on disk so the upload can resume.
        if (null != this.fileChannel && this.getTrackedReservations().stream().allMatch(TrackedReservation::isComplete)) {
            // all reservations are complete: clean up the tracking file
            try {
                // clear the file
                this.fileChannel.truncate(0L);
                // attempt to delete it now
                if (!Files.deleteIfExists(this.trackingFilePath)) {
                    // otherwise delete it when the VM exits
                    this.trackingFilePath.toFile().deleteOnExit();
                }
            } catch (final IOException iox) {
                this.trackingFilePath.toFile().deleteOnExit();
            }
        }

        try {
            if (null != this.lock) {
                // The lock is released before the channel is closed. Both fields are reset, so
                // close is idempotent and a later write reopens the channel.
                this.lock.close();
            }
        } catch (final IOException iox) {
            // ignore
        } finally {
            this.lock = null;
        }

        try {
            if (null != this.fileChannel) {
                this.fileChannel.close();
            }
        } catch (final IOException iox) {
            // ignoring these as well
        } finally {
            this.fileChannel = null;
        }
    }

    public static ReservationTrackingFile create(@Nonnull final Path rootPath, @Nonnull final String uploadType, @Nonnull final String uploadIdentifier,
            @Nonnull final String checksumAlgorithm) throws IOException {
        ParamCheck.requireNonNull(rootPath, "rootPath");
        ParamCheck.requireNonNull(uploadType, "uploadType");
        ParamCheck.requireNonNull(uploadIdentifier, "uploadIdentifier");
        ParamCheck.requireNonNull(checksumAlgorithm, "checksumAlgorithm");

        // A plain file or symlink at the root location is replaced by a real directory.
        if (Files.isRegularFile(rootPath) || Files.isSymbolicLink(rootPath)) {
            Files.deleteIfExists(rootPath);
        }
        if (!Files.isDirectory(rootPath, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(rootPath);
        }
        final String sanitizedUploadIdentifier = sanitizedUploadIdentifier(uploadIdentifier);
        // The file name comes from the sanitized identifier, but the stored identifier keeps its
        // original form for matching. Two identifiers that sanitize to the same name share one
        // file.
        final Path trackingFilePath = rootPath.resolve(sanitizedUploadIdentifier + FILE_SUFFIX);
        final ReservationTrackingFile trackingFile = new ReservationTrackingFile();
        trackingFile.trackingFilePath = trackingFilePath;
        trackingFile.uploadType = uploadType;
        trackingFile.uploadIdentifier = uploadIdentifier;
        trackingFile.trackedReservations = new ArrayList<>();
        trackingFile.checksumAlgorithm = checksumAlgorithm;
        // Writing here creates the file and takes the lock, so a new tracking file is locked by
        // its creator.
        trackingFile.write();
        return trackingFile;
    }

    public static ReservationTrackingFile load(@Nonnull final Path trackingFilePath) throws IOException {
        ParamCheck.requireNonNull(trackingFilePath, "trackingFilePath");
        final ObjectMapper objectMapper = new ObjectMapper();
        try (InputStream is = Files.newInputStream(trackingFilePath, StandardOpenOption.READ);) {
            final ReservationTrackingFile rtf = objectMapper.readValue(is, ReservationTrackingFile.class);
            rtf.trackingFilePath = trackingFilePath;
            rtf.objectMapper = objectMapper;
            // Marking the instance as a restart enables updatePackageReporter. A loaded file is
            // not locked until its first write or lock call.
            rtf.restart = true;
            return rtf;
        }
    }

    public static List<ReservationTrackingFile> findTrackingFiles(@Nonnull final Path rootPath) throws IOException {
        // The directory stream returned by Files.list is closed once the candidates are collected.
        // Files that fail to parse are logged and skipped rather than aborting the search.
        final List<Path> candidates;
        try (Stream<Path> listing = Files.list(rootPath)) {
            candidates = listing.filter(file -> file.getFileName().toString().endsWith(FILE_SUFFIX)).collect(Collectors.toList());
        }
        final ArrayList<ReservationTrackingFile> results = new ArrayList<>(candidates.size());

        for (final Path candidate : candidates) {
            try {
                final ReservationTrackingFile rtf = load(candidate);
                results.add(rtf);
            } catch (final IOException iox) {
                // An unreadable tracking file is logged to standard error and skipped.
                iox.printStackTrace(System.err);
            }
        }

        return results;
    }

    public static List<ReservationTrackingFile> findTrackingFiles(@Nonnull final Path rootPath, @Nonnull final String uploadType, @Nonnull final String uploadIdentifier) throws IOException {
        ParamCheck.requireNonNull(rootPath, "rootPath");
        ParamCheck.requireNonNull(uploadType, "uploadType");
        ParamCheck.requireNonNullNonEmpty(uploadIdentifier, "uploadIdentifier");
        if (!Files.isDirectory(rootPath, LinkOption.NOFOLLOW_LINKS)) {
            return List.of();
        }
        // Upload type and identifier are matched case-insensitively.
        return findTrackingFiles(rootPath).stream().filter(rtf -> rtf.uploadType.equalsIgnoreCase(uploadType) && rtf.uploadIdentifier.equalsIgnoreCase(uploadIdentifier))
                .collect(Collectors.toList());
    }

    public static Optional<ReservationTrackingFile> findOrCreate(@Nonnull final Path rootPath, @Nonnull final String uploadType, @Nonnull final String uploadIdentifier,
            @Nonnull final String checksumAlgorithm) throws IOException {
        ParamCheck.requireNonNull(rootPath, "rootPath");
        ParamCheck.requireNonNull(uploadType, "uploadType");
        ParamCheck.requireNonNullNonEmpty(uploadIdentifier, "uploadIdentifier");
        ParamCheck.requireNonNullNonEmpty(checksumAlgorithm, "checksumAlgorithm");
        // The result is never empty. If several files match, the first one listed is used, and
        // listing order is not guaranteed.
        final Optional<ReservationTrackingFile> found = findTrackingFiles(rootPath, uploadType, uploadIdentifier).stream().findFirst();
        if (found.isPresent()) {
            return found;
        }
        return Optional.of(create(rootPath, uploadType, uploadIdentifier, checksumAlgorithm));
    }

    private static String sanitizedUploadIdentifier(@Nonnull final String uploadIdentifier) {
        ParamCheck.requireNonNullNonEmpty(uploadIdentifier, "uploadIdentifier");
        // Within the brackets, "|" and "^" are literal characters, so letters, digits, '-', '|'
        // and '^' are kept and everything else becomes '_'.
        return uploadIdentifier.replaceAll("[^a-z|^A-Z|^\\d|^\\-]", "_");
    }
}
