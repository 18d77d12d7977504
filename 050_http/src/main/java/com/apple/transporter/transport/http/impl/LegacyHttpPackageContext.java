/*
 * Holds one reservation request, which is either a create request or a get request, together with
 * the reservation results and an optional upload reservation file. The constructor that is called
 * decides which of the two public request fields is present; the other field is empty. The
 * reservation results supply the upload identifiers. A host tracker can be stored, and close does
 * nothing.
 */
package com.apple.transporter.transport.http.impl;

import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.transport.http.api.UploadReservationFile;
import com.apple.transporter.transport.http.ws.CreateReservation;
import com.apple.transporter.transport.http.ws.GetReservation;
import com.apple.transporter.transport.http.ws.Reservations;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class LegacyHttpPackageContext  {

    public final Optional<CreateReservation.Request> createRequest;
    public final Optional<GetReservation.Request> getRequest;
    private final Reservations.Results reservationResults;
    private final Optional<UploadReservationFile> uploadReservationFile;
    private TransportHostTracker hostTracker;

    public LegacyHttpPackageContext(
            CreateReservation.Request request,
            Reservations.Results reservationResults,
            UploadReservationFile uploadReservationFile)
    {
        // Optional.of throws NullPointerException for a null request, so the request must be
        // non-null.
        this.createRequest = Optional.of(request);
        this.getRequest = Optional.empty();
        this.reservationResults = reservationResults;
        // A null upload file is accepted and is stored as an empty Optional.
        this.uploadReservationFile = Optional.ofNullable(uploadReservationFile);
    }

    public LegacyHttpPackageContext(
            GetReservation.Request request,
            Reservations.Results reservationResults,
            UploadReservationFile uploadReservationFile)
    {
        this.createRequest = Optional.empty();
        this.getRequest = Optional.of(request);
        this.reservationResults = reservationResults;
        this.uploadReservationFile = Optional.ofNullable(uploadReservationFile);
    }

    public Optional<UploadReservationFile> getUploadReservationFile() {
        return uploadReservationFile;
    }

    /**
     * Maps each reservation to its id in the order of the results list, so an empty list gives an
     * empty result.
     */
    public List<String> getUploadIdentifiers() {
        return reservationResults.reservations()
                .stream()
                .map(Reservations.Reservation::id)
                .collect(Collectors.toList());
    }

    public void setHostTracker(TransportHostTracker hostTracker) {
        this.hostTracker = hostTracker;
    }

    public void close() {
    }
}
