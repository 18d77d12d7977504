/*
 * Static helpers over a BuildDeliveryFile: one adapts it to the reservation identity interface,
 * and the other finds the upload part size.
 */
package com.apple.transporter.software.impl;

import com.apple.transporter.core.transport.reservations.ReservationIdentifiable;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFile;
import com.apple.transporter.iris.contentdelivery.model.DeliveryFileUploadOperation;
import com.apple.transporter.params.api.ParamCheck;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public class BuildDeliveryFileHelper {

	private BuildDeliveryFileHelper() {}

	public static ReservationIdentifiable intoReservationIdentifiable(@Nonnull BuildDeliveryFile buildDeliveryFile) {
		ParamCheck.requireNonNull(buildDeliveryFile, "buildDeliveryFile");
		return new ReservationIdentifiable() {
			@Nonnull
			public String getReservationType() {
				// Type and id are read from the delivery file on every call, not captured when the
				// wrapper is created.
				return buildDeliveryFile.getType().getValue();
			}

			@Nonnull
			public String getReservationId() {
				return buildDeliveryFile.getId();
			}
		};
	}

	public static Optional<Long> getPartSize(@Nonnull BuildDeliveryFile buildDeliveryFile) {
		ParamCheck.requireNonNull(buildDeliveryFile, "buildDeliveryFile");
		List<DeliveryFileUploadOperation> uploadOps = buildDeliveryFile.getAttributes().getUploadOperations();

		if (null == uploadOps)
			return Optional.empty();

		// Takes the length of the lowest-numbered operation, e.g. parts 2 (length 100) and 1
		// (length 500) give 500; an empty list gives an empty Optional.
		return uploadOps.stream()
			.sorted((a,b) -> Long.compare(a.getPartNumber(), b.getPartNumber()))
			.findFirst()
			.map(DeliveryFileUploadOperation::getLength);
	}
}
