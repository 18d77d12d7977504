/*
 * Scans the upload files already attached to the context's version and stores in the context the
 * first asset file and the first manifest file whose size and source checksum equal the local
 * file's values. The version's upload files come from the versions API provided by the base helper
 * class. Files with missing attributes, size or checksum are skipped. A slot that is already
 * filled at call time is never replaced.
 */
package com.apple.transporter.software.assetpack.impl;

import com.apple.transporter.iris.asc.backgroundassets.api.BackgroundAssetVersionsApi;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFile;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFilesResponse;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.software.assetpack.common.AssetPackApiHelper;
import com.apple.transporter.software.common.impl.AppStoreConnectClientConfiguration;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

public class AssetPackUploadApiHelper extends AssetPackApiHelper {


    public AssetPackUploadApiHelper(@Nonnull AppStoreConnectClientConfiguration clientConfiguration) {
        super(clientConfiguration);
    }

    /**
     * Returns without any request when the context has no version; otherwise only the asset and
     * manifest slots that are still null get filled.
     */
    public void findMatchingUploadFiles(@Nonnull AssetPackUploadContext context) throws ApiException {

        if (context.getVersion() == null) {
            return;
        }

        var request = BackgroundAssetVersionsApi.BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedApiRequest.newBuilder()
                .id(context.getVersion().getId())
                .build();

        BackgroundAssetVersionsApi backgroundAssetVersionsApi = getBackgroundAssetVersionsApi();

        // The asset size and checksum are always present, but the manifest values may be empty,
        // and an empty Optional never equals a present one, so in that case no manifest file can
        // match.
        Optional<Long> optAssetFileSize = Optional.of(context.assetFileSize());
        Optional<String> optAssetMd5Checksum = Optional.of(context.assetFileMD5());

        Optional<Long> optManifestFileSize = context.manifestFileSize();
        Optional<String> optManifestMd5Checksum = context.manifestFileMD5();

        /*
        Begin iterating through the upload files of the version, comparing the
        filesizes and the md5 checksums in order to find a BackgroundAssetUploadFile
        that matches the input attributes.
         */
        BackgroundAssetUploadFilesResponse uploadFilesResponse = backgroundAssetVersionsApi.backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelated(request);
        // Only the files in this one response are scanned, in the order they are returned.
        for (BackgroundAssetUploadFile uploadFile : uploadFilesResponse.getData()) {

            BackgroundAssetUploadFileAttributes currentUploadFileAttributes = uploadFile.getAttributes();

            if (currentUploadFileAttributes == null) {
                continue;
            }

            Optional<Long> optCurrentFileSize = Optional.ofNullable(currentUploadFileAttributes.getFileSize());
            Optional<String> optCurrentFileMd5Checksum = Optional.ofNullable(currentUploadFileAttributes.getSourceFileChecksum());

            if (optCurrentFileSize.isEmpty() || optCurrentFileMd5Checksum.isEmpty()) {

                /*
                The current fileSize or md5 checksum is missing,
                we'll simply skip this file.
                 */
                continue;
            }

            BackgroundAssetUploadFileAttributes.AssetTypeEnum currentAssetType = currentUploadFileAttributes.getAssetType();

           // Once the asset slot is filled, later ASSET files fail this test and the MANIFEST test
           // too, so the first match is kept.
           if (null == context.getAssetUploadFile() &&
                        Objects.equals(currentAssetType, BackgroundAssetUploadFileAttributes.AssetTypeEnum.ASSET)) {

                // Optional equality compares the wrapped values, so a size of 1024 and a checksum
                // of "ab12" on both sides count as a match.
                if (optCurrentFileSize.equals(optAssetFileSize) &&
                        optCurrentFileMd5Checksum.equals(optAssetMd5Checksum)) {

                    context.setAssetUploadFile(uploadFile);
                }

            } else if (null == context.getManifestUploadFile() &&
                        Objects.equals(currentAssetType, BackgroundAssetUploadFileAttributes.AssetTypeEnum.MANIFEST)) {

                    // The manifest file must match both the local manifest size and its checksum,
                    // as with the asset.
                    if (optCurrentFileSize.equals(optManifestFileSize) &&
                            optCurrentFileMd5Checksum.equals(optManifestMd5Checksum)) {

                        context.setManifestUploadFile(uploadFile);
                    }
                }
        }
    }
}
