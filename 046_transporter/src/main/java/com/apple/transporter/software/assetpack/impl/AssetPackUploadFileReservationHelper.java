/*
 * Adapts a background asset upload file to the shared reservation code. It exposes the file's id
 * and a fixed type string as a reservation identity, and it derives a part size from the lengths
 * of the file's upload operations.
 */
package com.apple.transporter.software.assetpack.impl;

import com.apple.transporter.core.transport.reservations.ReservationIdentifiable;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFile;
import com.apple.transporter.iris.asc.backgroundassets.model.DeliveryFileUploadOperation;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.software.common.UploadFileReservationHelper;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

public class AssetPackUploadFileReservationHelper implements UploadFileReservationHelper<BackgroundAssetUploadFile> {
    @Override
    public ReservationIdentifiable intoReservationIdentifiable(@Nonnull BackgroundAssetUploadFile uploadFile) {
        ParamCheck.requireNonNull(uploadFile, "uploadFile");
        return new ReservationIdentifiable() {
            @Override
            @Nonnull
            public String getReservationId() {
                return uploadFile.getId();
            }

            @Override
            @Nonnull
            public String getReservationType() {
                // The type is the constant enum value, not the upload file's own type field, so
                // every file reports the same reservation type.
                return BackgroundAssetUploadFile.TypeEnum.BACKGROUND_ASSET_UPLOAD_FILES.toString();
            }
        };
    }

    @Override
    public Optional<Long> getPartSize(@Nonnull BackgroundAssetUploadFile uploadFile) {
        // The part size is the largest non-null operation length. For example, lengths 5, null and
        // 8 give 8. An empty operation list, or one whose lengths are all null, gives 0. Missing
        // attributes or a missing operation list give an empty Optional instead.
        return Optional.ofNullable(uploadFile.getAttributes())
                .flatMap(attr -> Optional.ofNullable(attr.getUploadOperations()))
                .map(ops -> ops.stream()
                        .map(DeliveryFileUploadOperation::getLength)
                        .filter(Objects::nonNull)
                        .max(Long::compare)
                        .orElse(0L));
    }
}
