package com.apple.transporter.transport.http.api;

import com.apple.transporter.core.transport.reservations.ReservationIdentifiable;
import com.apple.transporter.results.api.ServiceErrorCollector;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An HTTP reservation is used to group related {@link HttpOperation} objects. A {@link HttpReservationService} is
 * responsible for converting {@code FileWrapper} objects to HttpReservations. Reservations track errors and represent
 * whether a package has finished and is safe to commit. Once a reservation is done, it should be "committed",
 * completing the transfer of file entries.
 */
public interface HttpReservation extends ReservationIdentifiable, ServiceErrorCollector {

    /**
     * Enum for indicating whether a reservation has been committed.
     */
    enum CommitStatus {
        NOT_ATTEMPTED,
        SUCCESSFUL,
        FAILED,
        FAILED_RETRIABLE;

        /**
         * Returns true if this outcome represents success
         *
         * @return True if the commit was successful, false otherwise
         */
        public boolean isSuccessful() {
            return this == SUCCESSFUL;
        }

        /**
         * Returns true if this outcome represents a failure
         *
         * @return True if the commit failed, false otherwise
         */
        public boolean isFailed() {
            return this == FAILED || this == FAILED_RETRIABLE;
        }

        /**
         * Only a never-tried or retriable commit may be attempted; SUCCESSFUL and FAILED are final
         * for canCommit.
         */
        public boolean isCommittable() {
            return this == NOT_ATTEMPTED || this == FAILED_RETRIABLE;
        }
    }

    /**
     * Upper bound on commit attempts, meant to be compared with getCommitFailureCount.
     */
    int getMaxCommitFailures();

    int getCommitFailureCount();

    @Nonnull
    CommitStatus getCommitStatus();

    void setCommitStatus(@Nonnull CommitStatus commitStatus);

    /**
     * A reservation with no operations has nothing to transfer, so it is marked committed;
     * otherwise the status is left unchanged.
     */
    default void updateCommitStatusIfNecessary() {
        List<HttpOperation> operations = getOperations();
        if (null == operations || operations.isEmpty()) {
            setCommitStatus(CommitStatus.SUCCESSFUL);
        }
    }

    /**
     * Unique identifier used by web service to identify the reservation and find associated operations.
     *
     * @return An identifier that should uniquely represent this reservation
     */
    @Override
    @Nonnull
    String getReservationId();

    /**
     * Returns an arbitrary string associated with the reservation (MIME type, namespace, etc.)
     * @return A reservation type string
     */
    @Nonnull
    String getReservationType();

    /**
     * Returns a list of related {@link HttpOperation} objects.
     * @return A list of HttpOperation objects
     */
    @Nonnull
    List<HttpOperation> getOperations();

    /**
     * Returns the path to the wrapped file
     *
     * @return The path to the wrapped file
     */
    @Nonnull
    Path getPath();

    /**
     * Returns the name of the (possibly) decrypted file
     *
     * @return The filename of the (possibly) decrypted file
     */
    @Nonnull
    default String getFileName() {
        // Throws if the path has no name element, such as a bare root.
        return getPath().getFileName().toString();
    }

    /**
     * Returns true if every related {@link HttpOperation} is in a 'finished' state.
     * Note that this does not necessarily imply that all files finished uploading or downloading
     * successfully.
     * @return True if the reservation is finished.
     */
    default boolean isFinished() {
        // Returns true for an empty operation list, because allMatch over no elements is true.
        return getOperations().stream().allMatch(HttpOperation::isFinished);
    }

    default boolean canCommit() {
        return getCommitStatus().isCommittable();
    }

    default boolean isCommitted() {
        return getCommitStatus().isSuccessful();
    }
}
