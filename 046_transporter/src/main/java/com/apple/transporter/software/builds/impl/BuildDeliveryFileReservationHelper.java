/*
 * Bridges build delivery files to the generic reservation helper by exposing a file's type value
 * and id as a reservation identity, and by reporting the part size as the largest length among the
 * file's upload operations.
 */
package com.apple.transporter.software.builds.impl;

import com.apple.transporter.core.transport.reservations.ReservationIdentifiable;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFile;
import com.apple.transporter.iris.contentdelivery.model.DeliveryFileUploadOperation;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.software.common.UploadFileReservationHelper;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

public class BuildDeliveryFileReservationHelper implements UploadFileReservationHelper<BuildDeliveryFile> {
    public ReservationIdentifiable intoReservationIdentifiable(@Nonnull final BuildDeliveryFile buildDeliveryFile) {
        ParamCheck.requireNonNull(buildDeliveryFile, "buildDeliveryFile");
        // The anonymous identity reads the build delivery file on every call instead of copying
        // its values, so it reflects the file's type and id at lookup time.
        return new ReservationIdentifiable() {
            @Nonnull
            public String getReservationType() {
                return buildDeliveryFile.getType().getValue();
            }

            @Nonnull
            public String getReservationId() {
                return buildDeliveryFile.getId();
            }
        };
    }

    public Optional<Long> getPartSize(@Nonnull BuildDeliveryFile buildDeliveryFile) {
        ParamCheck.requireNonNull(buildDeliveryFile, "buildDeliveryFile");
        // Missing attributes, a missing operation list, an empty list or only null lengths each
        // give an empty Optional; lengths 5, null and 8 give 8.
        return Optional.ofNullable(buildDeliveryFile.getAttributes()).flatMap((attr) -> {
            return Optional.ofNullable(attr.getUploadOperations());
        }).flatMap((ops) -> {
            return ops.stream().map(DeliveryFileUploadOperation::getLength).filter(Objects::nonNull).max(Comparator.comparingLong(Long::longValue));
        });
    }
}
