/*
 * Flattens a reservation into its id, the absolute path of its file and its operations converted
 * by VbtxOperation.from, in the same order, as an unmodifiable list.
 */
package com.apple.transporter.transport.http.vbtx;

import com.apple.transporter.transport.http.api.HttpReservation;

import java.util.List;

import javax.annotation.Nonnull;

public class VbtxReservation {

    public String id;

    public String file;

    public List<VbtxOperation> operations;

    @Nonnull
    public static VbtxReservation from(@Nonnull HttpReservation reservation) {
        VbtxReservation out = new VbtxReservation();
        out.id = reservation.getReservationId();
        out.file = reservation.getPath().toAbsolutePath().toString();
        out.operations = reservation.getOperations().stream().map(VbtxOperation::from).toList();
        return out;
    }
}
