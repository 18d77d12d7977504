/*
 * Per-type hooks for the uploader: a reservation identity used in tracking files, and an optional
 * part size for an upload file.
 */
package com.apple.transporter.software.common;

import com.apple.transporter.core.transport.reservations.ReservationIdentifiable;

import java.util.Optional;

import javax.annotation.Nonnull;

public interface UploadFileReservationHelper<T> {
	ReservationIdentifiable intoReservationIdentifiable(@Nonnull final T uploadFile);
	Optional<Long> getPartSize(@Nonnull final T uploadFile);
}
