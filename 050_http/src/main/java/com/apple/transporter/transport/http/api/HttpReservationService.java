package com.apple.transporter.transport.http.api;

import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.transport.reservations.ReservationIdentifiable;
import com.apple.transporter.core.transport.reservations.ReservationTrackingFile;
import com.apple.transporter.core.transport.reservations.TrackedReservation;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.ServiceException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The reservation service is responsible creating reservations for a set of files/checksums in a single request.
 */
public interface HttpReservationService {

    /**
     * Creates one or more reservations for a set of files. This is implementation-specific, but should return a list of
     * HttpReservation objects where each reservation object tracks a related list of {@link HttpOperation} implementations
     * which track the actual transfer details.
     *
     * @param ctx   An HTTP transfer context representing the current connection and application state
     * @param files A list of files
     * @return A list of HttpReservation objects
     * @throws ServiceException On error preparing the request or executing it remotely
     * @see HttpReservation
     */
    @Nonnull
    List<HttpReservation> create(@Nonnull HttpPackageContext ctx,
                                 @Nonnull List<FileWrapper> files) throws ServiceException;

    /**
     * Retrieves a list of reservations which have already been created.
     *
     * @param ctx A package-specific context representing information needed to perform the reservation
     * @param reservationIds One or more reservation identifiable objects containing the external ids of existing reservations
     * @return A list of {@link HttpReservation} objects which have been created
     * @throws ServiceException On error retrieving the reservations
     */
    @Nonnull
    List<HttpReservation> get(@Nonnull HttpPackageContext ctx,
                              @Nonnull List<ReservationIdentifiable> reservationIds) throws ServiceException;

    /**
     * Used to tell the web service that the reservations are complete and that the files have been transferred
     * successfully. It is up to the web service to make the uploaded files accessible to the user.
     *
     * @param ctx          A package-specific context representing information needed to perform the reservation
     * @param reservations A list of reservations
     * @return True if the reservations were committed, false otherwise
     * @throws ServiceException On error committing the reservations
     */
    boolean commit(@Nonnull HttpPackageContext ctx,
                   @Nonnull List<HttpReservation> reservations) throws ServiceException;

    /**
     * When true, get may find reservations even with an empty id list, so an empty tracking file
     * does not end the lookup.
     */
    boolean canFindReservationsWithoutId();

    default void setTransportLogger(@Nonnull TransportLogger transportLogger) {}
    
    default Optional<List<HttpReservation>> getReservations(@Nonnull HttpPackageContext context,
                                                            @Nonnull ReservationTrackingFile reservationTrackingFile) throws ServiceException {
        ParamCheck.requireNonNull(context, "context");
        ParamCheck.requireNonNull(reservationTrackingFile, "reservationTrackingFile");

        // With no tracked ids and no way to search without them, there is nothing to look up;
        // empty means "not found", not failure.
        if (reservationTrackingFile.isEmpty() && !canFindReservationsWithoutId()) {
            return Optional.empty();
        }

        List<ReservationIdentifiable> reservationIds = reservationTrackingFile.getTrackedReservations().stream()
            .map((r) -> (ReservationIdentifiable) r)
            .collect(Collectors.toList());

        List<HttpReservation> allReservations = get(context, reservationIds);

        // Random sentinel that no stored etag can equal, so an operation with no etag always fails
        // verification.
        String neverMatchValue = "ABC-" + UUID.randomUUID() + "-ZZZ";

        for (HttpReservation httpReservation: allReservations) {
            Optional<TrackedReservation> trackingFileReservation = reservationTrackingFile.findReservation(httpReservation);

            if (trackingFileReservation.isPresent()) {
                Map<Long, String> etagByPartNumber = trackingFileReservation.get().getEtagByPartNumber();

                // If there are no etags, then we have no way to verify. Leave the etagVerified flag unset/null
                if (etagByPartNumber.isEmpty()) continue;

                for (HttpOperation op: httpReservation.getOperations()) {
                    long partNumber = op.getFilePartInfo().getPartNumber();

                    // Map keys are Long, so partNumber autoboxes to Long; a part absent from the
                    // file gives empty here.
                    Optional<String> trEtag = Optional.ofNullable(etagByPartNumber.get(partNumber));

                    // We should have an etag (since we have some etags), but let's be safe
                    String opEtag = op.getEntityTag().orElse(neverMatchValue);

                    // A tracked part whose etag differs, or that has no stored etag, is marked
                    // false.
                    Boolean etagVerified = trEtag.map((v) -> v.equals(opEtag)).orElse(false); // default to false if we have no existing etag

                    op.setEtagVerified(etagVerified);
                }
            }
        }

        // Returns every reservation from get, including those not present in the tracking file,
        // whose etagVerified is left untouched.
        return Optional.of(allReservations);
    }
}
