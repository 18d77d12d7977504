package com.apple.transporter.software.assetpack.impl;

import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.software.assetpack.AssetPackAnalyzerExtensions;
import com.apple.transporter.software.assetpack.common.AssetPackContext;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Read-only view of one analyzer result for an upload; every asset and manifest getter delegates
 * to the analyzer extensions, passing the same result stored at construction.
 */
public class AssetPackUploadContext extends AssetPackContext {
    
    /**
     * Constructs a new instance of AssetPackUploadContext with the given analyzer extensions and analyzer result.
     *
     * @param analyzerExtensions The AssetPackAnalyzerExtensions used for analyzing the asset pack.
     * @param analyzerResult The AnalyzerResult containing the analysis results.
     */
    public AssetPackUploadContext(@Nonnull AssetPackAnalyzerExtensions analyzerExtensions, @Nonnull AnalyzerResult analyzerResult) {
        this.analyzerExtensions = analyzerExtensions;
        this.result = analyzerResult;
    }
    
    private final AssetPackAnalyzerExtensions analyzerExtensions;
    private final AnalyzerResult result;
    
    @Nonnull
    private AssetPackAnalyzerExtensions extensions() {
        return analyzerExtensions;
    }

    /**
     * Retrieves the asset pack ID from the analyzer extensions.
     *
     * @return The asset pack ID as a non-null String.
     */
    @Override
    @Nonnull
    public String assetPackID() {
        return extensions().getAssetPackID(result);
    }
    
    /**
     * Builds the reservation identifier for the asset pack from the bundle ID, asset pack ID and version number.
     *
     * @return A non-null String representing the reservation identifier.
     */
    @Nonnull
    public String reservationIdentifier() throws IllegalStateException {
        if (getApp() == null) {
            throw new IllegalStateException("Cannot create get a new package name, without a version");
        }
        if (getVersion() == null) {
            throw new IllegalStateException("Cannot create get a new package name, without a version");
        }
        // For example, bundle "com.example.game", pack "Levels" and version number 3 give
        // "BackgroundAssetPack-com.example.game-Levels-V3".
        return String.format("BackgroundAssetPack-%s-%s-V%s", bundleId(), assetPackID(), versionNumber());
    }
    /**
     * Returns the composite MD5 checksum of the asset file.
     *
     * @return A non-null String representing the composite MD5 checksum.
     */
    @Nonnull
    String assetFileCompositeMD5() {
        return extensions().getAssetFileCompositeMD5(result);
    }

    /**
     * Returns the MD5 checksum of the asset file.
     *
     * @return A non-null String representing the MD5 checksum.
     */
    @Nonnull
    String assetFileMD5() {
        return extensions().getAssetFileMD5(result);
    }

    /**
     * Returns the file path of the asset file.
     *
     * @return A non-null Path object representing the file path.
     */
    @Nonnull
    Path assetFilePath() {
        return extensions().getAssetFilePath(result);
    }

    /**
     * Returns the Uniform Type Identifier (UTI) of the asset file.
     *
     * @return A non-null String representing the UTI.
     */
    @Nonnull
    String assetFileUTI() {
        return extensions().getAssetFileUTI(result);
    }

    /**
     * Returns the size of the asset file in bytes.
     *
     * @return The size of the asset file as a long.
     */
    long assetFileSize() {
        return extensions().getAssetFileSize(result);
    }

    /**
     * Returns the asset file wrapped in a FileWrapper object.
     *
     * @return A non-null FileWrapper object representing the asset file.
     */
    @Nonnull
    FileWrapper assetFileWrapper() {
        return extensions().getAssetFileWrapper(result);
    }

    /**
     * Retrieves the composite MD5 checksum of the manifest file, if available.
     *
     * @return An Optional containing the composite MD5 checksum as a String, or an empty Optional if the checksum is not available.
     */
    Optional<String> manifestFileCompositeMD5() {
        return extensions().getManifestFileCompositeMD5(result);
    }

    /**
     * Retrieves the MD5 checksum of the manifest file, if available.
     *
     * @return An Optional containing the MD5 checksum as a String, or an empty Optional if the checksum is not available.
     */
    Optional<String> manifestFileMD5() {
        return extensions().getManifestFileMD5(result);
    }

    /**
     * Retrieves the file path of the manifest file, if available.
     *
     * @return An Optional containing the Path of the manifest file, or an empty Optional if the file path is not available.
     */
    Optional<Path> manifestFilePath() {
        return extensions().getManifestFilePath(result);
    }

    /**
     * Retrieves the size of the manifest file, if available.
     *
     * @return An Optional containing the size of the manifest file as a Long, or an empty Optional if the file size is not available.
     */
    Optional<Long> manifestFileSize() {
        return extensions().getManifestFileSize(result);
    }

    /**
     * Retrieves the manifest file wrapped in a FileWrapper object, if available.
     *
     * @return An Optional containing the FileWrapper object of the manifest file, or an empty Optional if the file wrapper is not available.
     */
    Optional<FileWrapper> manifestFileWrapper() {
        return extensions().getManifestFileWrapper(result);
    }

    /**
     * Retrieves the manifest map, if available.
     *
     * @return An Optional containing the manifest map, or an empty Optional if the manifest map is not available.
     */
    Optional<Map<String, ?>> manifestMap() {
        return extensions().getManifestMap(result);
    }

}
