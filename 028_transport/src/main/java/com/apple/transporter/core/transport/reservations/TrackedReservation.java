/*
 * Holds one upload reservation's file path, size, part size, checksums, reservation id and type,
 * expiry, per-part etags and completion flag, with setters that return this so calls can be
 * chained. Instances are built by from() and then stored by ReservationTrackingFile, which writes
 * them to JSON through their getters. The getters marked JsonIgnore (fileName, expired) are
 * derived from other fields and are left out of that JSON. Equivalence is checked either by file
 * name and size or by reservation id and type.
 */
package com.apple.transporter.core.transport.reservations;

import com.apple.transporter.core.io.FileIdentifiable;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.params.api.ParamCheck;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TrackedReservation implements FileIdentifiable, ReservationIdentifiable {

    private Path filePath;

    private long fileSize;

    private long partSize;

    private String checksumAlgorithm;

    private String checksum;

    private String parallelChecksum;

    private String reservationType;

    private String reservationId;

    private OffsetDateTime expires;

    /**
     * Keyed by part number. A ConcurrentHashMap cannot hold null keys or values, and
     * setEtagForPartNumber also rejects empty etags and part numbers below 1.
     */
    private final ConcurrentHashMap<Long, String> etagByPartNumber = new ConcurrentHashMap<>();

    private boolean complete;

    public TrackedReservation setFilePath(@Nonnull final Path filePath) {
        this.filePath = ParamCheck.requireNonNull(filePath, "filePath");
        return this;
    }

    /**
     * The boxed Long is null-checked and then unboxed into the primitive field.
     */
    public TrackedReservation setFileSize(@Nonnull final Long fileSize) {
        this.fileSize = ParamCheck.requireNonNull(fileSize, "fileSize");
        return this;
    }

    public long getPartSize() {
        return this.partSize;
    }

    /**
     * No range check here; ReservationTrackingFile treats 0 as a non-multipart upload and then
     * uses the default part-size strategy when re-validating checksums.
     */
    public TrackedReservation setPartSize(final long partSize) {
        this.partSize = partSize;
        return this;
    }

    public TrackedReservation setChecksumAlgorithm(@Nonnull final String checksumAlgorithm) {
        this.checksumAlgorithm = ParamCheck.requireNonNull(checksumAlgorithm, "checksumAlgorithm");
        return this;
    }

    public TrackedReservation setChecksum(@Nonnull final String checksum) {
        this.checksum = ParamCheck.requireNonNull(checksum, "checksum");
        return this;
    }

    public @Nonnull Map<Long, String> getEtagByPartNumber() {
        return this.etagByPartNumber;
    }

    /**
     * put() replaces any etag already recorded for the same part number, so resending a part keeps
     * only the latest etag.
     */
    public TrackedReservation setEtagForPartNumber(@Nonnull final String etag, final long partNumber) {
        ParamCheck.requireNonNullNonEmpty(etag, "etag");
        ParamCheck.requireGreaterThanZero(partNumber, "partNumber");
        this.getEtagByPartNumber().put(partNumber, etag);
        return this;
    }

    public TrackedReservation setReservationId(@Nonnull final String reservationId) {
        this.reservationId = ParamCheck.requireNonNull(reservationId, "reservationId");
        return this;
    }

    public TrackedReservation setReservationType(@Nonnull final String reservationType) {
        this.reservationType = ParamCheck.requireNonNull(reservationType, "reservationType");
        return this;
    }

    /**
     * A null expiry means the reservation never expires (see isExpired).
     */
    public TrackedReservation setExpires(@Nullable final OffsetDateTime expires) {
        this.expires = expires;
        return this;
    }

    public void markComplete() {
        this.complete = true;
    }

    public boolean isComplete() {
        return this.complete;
    }

    public @Nonnull Path getFilePath() {
        return this.filePath;
    }

    /**
     * Uses only the final path component, so two files in different directories yield the same
     * name.
     */
    public @JsonIgnore @Nonnull String getFileName() {
        return this.filePath.getFileName().toString();
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public @Nonnull String getChecksum() {
        return this.checksum;
    }

    public @Nonnull String getChecksumAlgorithm() {
        return this.checksumAlgorithm;
    }

    /**
     * @return the parallelChecksum
     */
    public @Nonnull String getParallelChecksum() {
        return this.parallelChecksum;
    }

    /**
     * @param parallelChecksum the parallelChecksum to set
     */
    public TrackedReservation setParallelChecksum(final @Nullable String parallelChecksum) {
        this.parallelChecksum = parallelChecksum;
        return this;
    }

    @Override
    public @Nonnull String getReservationId() {
        return this.reservationId;
    }

    @Override
    public @Nonnull String getReservationType() {
        return this.reservationType;
    }

    /**
     * @return the expires
     */
    public @Nullable OffsetDateTime getExpires() {
        return this.expires;
    }

    /**
     * Compared against the clock on each call; an expiry equal to the current instant does not
     * count as expired.
     */
    public @JsonIgnore boolean isExpired() {
        if (null == this.expires) {
            return false;
        }
        return this.expires.isBefore(OffsetDateTime.now());
    }

    /**
     * Ignores directories and compares the name without regard to case. For example, a record for
     * "Movie.mov" of 100 bytes matches an existing "movie.MOV" of 100 bytes anywhere, which lets
     * ReservationTrackingFile relocate moved files.
     */
    public boolean areEquivalent(@Nonnull final FileWrapper fileWrapper) throws IOException {
        ParamCheck.requireNonNull(fileWrapper, "fileWrapper");
        return Files.exists(fileWrapper.getPath()) && fileWrapper.getFileName().equalsIgnoreCase(this.getFileName()) && fileWrapper.getFileSize() == this.getFileSize();
    }

    public boolean areEquivalent(final TrackedReservation other) throws IOException {
        // Assigning to the interface type selects the FileIdentifiable overload instead of
        // recursing into this method.
        FileIdentifiable otherFI = other;
        if (!this.areEquivalent(otherFI)) {
            return false;
        }
        // Likewise picks the default id-and-type comparison; both checks must pass.
        ReservationIdentifiable otherRI = other;
        return this.areEquivalent(otherRI);
    }

    /**
     * Creates a tracked reservation for the given file and reservation.
     *
     * @param file the file being uploaded
     * @param reservation the reservation for the file
     * @return the tracked reservation
     */
    public static TrackedReservation from(@Nonnull final FileWrapper file, @Nonnull final ReservationIdentifiable reservation) throws IOException {
        // The part size comes from the file's parallel-checksum part size. The parallel checksum
        // is set only when present, otherwise it stays null. Expiry and etags start unset.
        final String checksum = file.getChecksum();
        final TrackedReservation trackedReservation = new TrackedReservation().setFilePath(file.getPath()).setFileSize(file.getFileSize())
                .setPartSize(file.getParallelChecksumPartSize()).setChecksumAlgorithm(file.getChecksumAlgorithm()).setChecksum(checksum)
                .setReservationType(reservation.getReservationType()).setReservationId(reservation.getReservationId());
        file.getParallelChecksum().ifPresent(trackedReservation::setParallelChecksum);
        return trackedReservation;
    }

}
