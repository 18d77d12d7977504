package com.apple.transporter.software.assetpack;

import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.core.digest.CompositeChecksum;
import com.apple.transporter.core.io.FileWrapper;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Extensions to {@link AnalyzerResult} used with asset packs.
 *
 * <p>This is a "mixin" interface. Implement to add extension methods to a class.
 *
 * <ul>
 *     <li>Once an {@link AssetPackAnalyzer} is run over an ASSET_PACK directory, use the {@link
 *     AssetPackAnalyzerExtensions} methods to access the computed results.
 *     </li>
 * </ul>
 */
public interface AssetPackAnalyzerExtensions {

    String ASSET_PACK_ID_KEY = "assetPackID";

    /**
     * Keys shared between the analyzer that fills otherInfo and the getters below; renaming one
     * breaks lookups silently, since a missing key reads as null.
     */
    String ASSET_FILE_MD5_KEY = "ASSET_FILE.MD5";
    String ASSET_FILE_MD5_COMPOSITE_KEY = "ASSET_FILE.MD5_COMPOSITE_OBJECT";
    String ASSET_FILE_PATH_KEY = "ASSET_FILE.PATH";
    String ASSET_FILE_SIZE_KEY = "ASSET_FILE.SIZE";
    String ASSET_FILE_UTI_KEY = "ASSET_FILE.UTI";
    String ASSET_FILE_WRAPPER_KEY = "ASSET_FILE.FILE_WRAPPER";

    String MANIFEST_FILE_MD5_KEY = "MANIFEST_FILE.MD5";
    String MANIFEST_FILE_MD5_COMPOSITE_KEY = "MANIFEST_FILE.MD5_COMPOSITE_OBJECT";
    String MANIFEST_FILE_PATH_KEY = "MANIFEST_FILE.PATH";
    String MANIFEST_FILE_SIZE_KEY = "MANIFEST_FILE.SIZE";
    String MANIFEST_FILE_WRAPPER_KEY = "MANIFEST_FILE.WRAPPER";
    String MANIFEST_MAP_KEY = "MANIFEST.MAP";

    /**
     * Retrieve the asset pack ID from the {@link AnalyzerResult}.
     *
     * @param self mixin target
     * @return the unique pack ID of the underlying {@code <ASSET_PACK>/} directory
     */
    @Nonnull
    default String getAssetPackID(@Nonnull AnalyzerResult self) {
        // No default here: when the analyzer did not set the ID this returns null despite the
        // Nonnull annotation.
        return (String) self.otherInfo().get(ASSET_PACK_ID_KEY);
    }

    /**
     * Retrieve the composite checksum of the asset bundle archive file highest in the Merkle tree.
     *
     * @param self mixin target
     * @return the checksum of the asset file
     */
    @Nonnull
    default String getAssetFileCompositeMD5(@Nonnull AnalyzerResult self) {
        // Optional.of throws NullPointerException when the composite entry is absent, and the cast
        // requires a CompositeChecksum, not a String, under this key.
        return Optional.of(self.otherInfo().get(ASSET_FILE_MD5_COMPOSITE_KEY))
            .map(CompositeChecksum.class::cast)
            .map(CompositeChecksum::toString)
            .get();
    }

    /**
     * Retrieve the md5 of the asset bundle archive file highest in the Merkle tree.
     *
     * @param self mixin target
     * @return the md5 of the asset file
     */
    @Nonnull
    default String getAssetFileMD5(@Nonnull AnalyzerResult self) {
        return (String) self.otherInfo().get(ASSET_FILE_MD5_KEY);
    }

    /**
     * Retrieve the path of the asset bundle archive file highest in the Merkle tree.
     *
     * @param self mixin target
     * @return the path of the asset file
     */
    @Nonnull
    default Path getAssetFilePath(@Nonnull AnalyzerResult self) {
        return (Path) self.otherInfo().get(ASSET_FILE_PATH_KEY);
    }

    /**
     * Retrieve the file size of the asset bundle archive file highest in the Merkle tree.
     *
     * @param self mixin target
     * @return the file size of the asset file
     */
    default long getAssetFileSize(@Nonnull AnalyzerResult self) {
        // An absent size reads as 0, not as missing; a stored value that is not a Long fails the
        // cast.
        return (Long) self.otherInfo().getOrDefault(ASSET_FILE_SIZE_KEY, 0L);
    }

    /**
     * Retrieve the UTI for the asset bundle archive file highest in the Merkle tree.
     *
     * @param self mixin target
     * @return the UTI
     */
    @Nonnull
    default String getAssetFileUTI(@Nonnull AnalyzerResult self) {
        return (String) self.otherInfo().get(ASSET_FILE_UTI_KEY);
    }

    /**
     * Retrieve the file wrapper for the asset bundle archive file highest in the Merkle tree.
     *
     * @param self mixin target
     * @return the file wrapper for the asset bundle archive
     */
    @Nonnull
    default FileWrapper getAssetFileWrapper(@Nonnull AnalyzerResult self) {
        return (FileWrapper) self.otherInfo().get(ASSET_FILE_WRAPPER_KEY);
    }

    /**
     * Retrieve the composite checksum of the manifest file.
     *
     * @param self mixin target
     * @return the checksum of the manifest file
     */
    default Optional<String> getManifestFileCompositeMD5(@Nonnull AnalyzerResult self) {
        // Unlike the asset-file variant, this key must hold a String; storing a CompositeChecksum
        // here throws ClassCastException.
        return Optional.ofNullable(self.otherInfo().get(MANIFEST_FILE_MD5_COMPOSITE_KEY))
            .map(String.class::cast);
    }

    /**
     * Retrieve the md5 checksum of the manifest file.
     *
     * @param self mixin target
     * @return the checksum of the manifest file
     */
    default Optional<String> getManifestFileMD5(@Nonnull AnalyzerResult self) {
        return Optional.ofNullable(self.otherInfo().get(MANIFEST_FILE_MD5_KEY))
            .map(String.class::cast);
    }

    /**
     * Retrieve the possible <tt>Info.plist</tt> path if result has any.
     *
     * @param self mixin target
     * @return the possible path of the manifest file
     */
    default Optional<Path> getManifestFilePath(AnalyzerResult self) {
        return Optional.ofNullable(self.otherInfo().get(MANIFEST_FILE_PATH_KEY))
            .map(Path.class::cast);
    }

    /**
     * Retrieve the possible <tt>Info.plist</tt> file size if result has any.
     *
     * @param self mixin target
     * @return the possible file size of the manifest file
     */
    default Optional<Long> getManifestFileSize(@Nonnull AnalyzerResult self) {
        // getOrDefault with null behaves like get, so an absent size becomes an empty Optional
        // rather than 0.
        return Optional.ofNullable(self.otherInfo().getOrDefault(MANIFEST_FILE_SIZE_KEY, null))
            .map(Long.class::cast);
    }

    /**
     * Retrieve the possible <tt>Info.plist</tt> file wrapper if result has any.
     *
     * @param self mixin target
     * @return the possible file wrapper for the info plist file
     */
    default Optional<FileWrapper> getManifestFileWrapper(@Nonnull AnalyzerResult self) {
        return Optional.ofNullable(self.otherInfo().getOrDefault(MANIFEST_FILE_WRAPPER_KEY, null))
            .map(FileWrapper.class::cast);
    }

    /**
     * Retrieve the possible manifest map if result has one.
     *
     * @param self mixin target
     * @return the possible manifest map, if any
     */
    default Optional<Map<String, ?>> getManifestMap(@Nonnull AnalyzerResult self) {
        // The cast is unchecked: value types inside the map are not verified.
        return Optional.ofNullable(self.otherInfo().get(MANIFEST_MAP_KEY))
            .map(Map.class::cast);
    }
}
