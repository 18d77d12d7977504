/*
 * Expands a reservation into one pair per operation, each holding the reservation file's absolute
 * path and the operation flattened by VbtxOperation.from. The uploader writes the combined list as
 * the JSON input file for the external tool.
 */
package com.apple.transporter.transport.http.vbtx;

import com.apple.transporter.transport.http.api.HttpReservation;

import java.util.List;

import javax.annotation.Nonnull;

public class VbtxOperationPair {

    public final String filePath;

    public final VbtxOperation operation;

    public VbtxOperationPair(String filePath, VbtxOperation operation) {
        this.filePath = filePath;
        this.operation = operation;
    }

    @Nonnull
    public static List<VbtxOperationPair> from(@Nonnull HttpReservation reservation) {
        final String filePath = reservation.getPath().toAbsolutePath().toString();
        // Stream.toList returns an unmodifiable list in operation order; a reservation with no
        // operations yields an empty list.
        return reservation.getOperations().stream().map(VbtxOperation::from).map(op -> new VbtxOperationPair(filePath, op)).toList();
    }
}
