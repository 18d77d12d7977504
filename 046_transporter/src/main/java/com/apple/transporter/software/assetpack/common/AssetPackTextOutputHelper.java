/*
 * Formats asset pack domain objects as labelled text lines and passes each line to a
 * caller-supplied function. The asset and version printers resolve related version numbers and
 * release states through an AssetPackContext, so that context must be filled with
 * cacheVersionNumber and cacheVersionState beforehand or those lines are left out. Fields read
 * through Optional chains produce no line when null, so output varies in length with what the
 * server returned.
 */
package com.apple.transporter.software.assetpack.common;

import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.iris.asc.backgroundassets.model.App;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAsset;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetRelationships;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersion;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersionData;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionRelationships;
import com.apple.transporter.iris.asc.backgroundassets.model.Platform;
import com.apple.transporter.params.api.ParamCheck;

import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Text output helper class for asset pack commands
 */
public class AssetPackTextOutputHelper {
    /**
     * Receives every output line; its Void result is ignored.
     */
    private final Function<String, Void> printStream;
    private final String doubleLine;
    private final DateTimeFormatter timestampFormatter;

    /**
     * Construct a text output helper
     *
     * @param printStream the print stream for outputting
     */
    public AssetPackTextOutputHelper(@Nonnull Function<String, Void> printStream) {
        this.printStream = ParamCheck.requireNonNull(printStream, "printStream");
        // Separator built once from fillString(80, "=") and reused by each printDoubleLine call.
        this.doubleLine = StringUtil.fillString(80, "=");
        // The trailing Z is a literal, so the date's offset is neither converted nor checked; the
        // formatted value must supply date, hour, minute, second and millisecond fields.
        this.timestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /**
     * Print string to print stream
     *
     * @param line the line to be printed
     */
    public void println(@Nonnull String line) {
        this.printStream.apply(line);
    }

    public void printDoubleLine() {
        this.printStream.apply(this.doubleLine);
    }

    /**
     * Print App info to output stream
     *
     * @param context the context containing the app info
     * @param app     the app
     */
    public void printAppInfo(@Nonnull AssetPackContext context, @Nonnull App app) {
        // The ID line is always printed; name and bundle ID are printed only when attributes
        // exist, and may themselves show as "null".
        this.printStream.apply("Apple ID: " + app.getId());
        Optional.ofNullable(app.getAttributes())
            .ifPresent(attrs -> {
                this.printStream.apply("App Name: " + attrs.getName());
                this.printStream.apply("App Bundle ID: " + attrs.getBundleId());
            });
    }

    /**
     * Print background asset info
     *
     * @param context                     the context containing the app info
     * @param backgroundAsset             the background asset to print
     * @param includeVersionRelationships whether to include version numbers
     */
    public void printBackgroundAsset(@Nonnull AssetPackContext context, @Nonnull BackgroundAsset backgroundAsset, boolean includeVersionRelationships) {
        var attributes = backgroundAsset.getAttributes();
        var relationships = backgroundAsset.getRelationships();
        // Without attributes nothing is printed at all, including the UUID line.
        if (null != attributes) {
            Optional.ofNullable(attributes.getAssetPackIdentifier())
                .map(assetPackIdentifier -> "Asset Pack Identifier: " + assetPackIdentifier)
                .ifPresent(this.printStream::apply);
            this.printStream.apply("Asset Pack UUID: " + backgroundAsset.getId());
            Optional.ofNullable(attributes.getArchived())
                .map(archived -> "Asset Pack Archived: " + archived)
                .ifPresent(this.printStream::apply);
            // Built once by reflection and reused for all three relationship lookups; it returns
            // empty if the data class lacks getId or getType with getValue.
            var keyFunction = context.getCacheKeyFunction(BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersionData.class);
            if (includeVersionRelationships) {
                // Each chain goes relationship, data, cache key, cached version number; a null or
                // missing step at any point drops that line silently.
                Optional.ofNullable(relationships)
                    .map(BackgroundAssetRelationships::getAppStoreVersion)
                    .flatMap(asv -> Optional.ofNullable(asv.getData()))
                    .flatMap(keyFunction)
                    .flatMap(context::get)
                    .map(version -> "App Store Version Number: " + version)
                    .ifPresent(this.printStream::apply);
                Optional.ofNullable(relationships)
                    .map(BackgroundAssetRelationships::getExternalBetaVersion)
                    .flatMap(asv -> Optional.ofNullable(asv.getData()))
                    .flatMap(keyFunction)
                    .flatMap(context::get)
                    .map(version -> "External Beta Version Number: " + version)
                    .ifPresent(this.printStream::apply);
                Optional.ofNullable(relationships)
                    .map(BackgroundAssetRelationships::getInternalBetaVersion)
                    .flatMap(asv -> Optional.ofNullable(asv.getData()))
                    .flatMap(keyFunction)
                    .flatMap(context::get)
                    .map(version -> "Internal Beta Version Number: " + version)
                    .ifPresent(this.printStream::apply);
            }
            // Printed last, after any version lines, whether or not version relationships were
            // requested.
            Optional.ofNullable(attributes.getCreatedDate())
                .map(timestampFormatter::format)
                .map(createdDate -> "Asset Pack Date Created: " + createdDate)
                .ifPresent(this.printStream::apply);
        }
    }


    /**
     * Print background asset version
     *
     * @param context                the context containing the app info
     * @param backgroundAssetVersion the background asset version to print
     */
    public void printBackgroundAssetVersion(@Nonnull AssetPackContext context, @Nonnull BackgroundAssetVersion backgroundAssetVersion) {
        var attributes = backgroundAssetVersion.getAttributes();
        var relationships = backgroundAssetVersion.getRelationships();
        // As in printBackgroundAsset, missing attributes suppress every line, including the UUID.
        if (null != attributes) {
            Optional.ofNullable(attributes.getVersion())
                .map(version -> "Asset Pack Version: " + version)
                .ifPresent(this.printStream::apply);
            this.printStream.apply("Version UUID: " + backgroundAssetVersion.getId());
            Optional.ofNullable(attributes.getState())
                .map(state -> "Version State: " + state.getValue())
                .ifPresent(this.printStream::apply);

            // The key is built inline from the type's value and the id, matching the key text
            // cacheVersionState stored for the release, so the cached state can be found.
            Optional.ofNullable(relationships)
                .map(BackgroundAssetVersionRelationships::getAppStoreRelease)
                .flatMap(asr -> Optional.ofNullable(asr.getData()))
                .map(data -> data.getType().getValue() + "-" + data.getId())
                .flatMap(context::get)
                .map(status -> "App Store Release Status: " + status)
                .ifPresent(this.printStream::apply);

            // Same lookup as above for the external beta release; a cache miss drops the line.
            Optional.ofNullable(relationships)
                .map(BackgroundAssetVersionRelationships::getExternalBetaRelease)
                .flatMap(asr -> Optional.ofNullable(asr.getData()))
                .map(data -> data.getType().getValue() + "-" + data.getId())
                .flatMap(context::get)
                .map(status -> "External Beta Release Status: " + status)
                .ifPresent(this.printStream::apply);

            // Same lookup again for the internal beta release.
            Optional.ofNullable(relationships)
                .map(BackgroundAssetVersionRelationships::getInternalBetaRelease)
                .flatMap(asr -> Optional.ofNullable(asr.getData()))
                .map(data -> data.getType().getValue() + "-" + data.getId())
                .flatMap(context::get)
                .map(status -> "Internal Beta Release Status: " + status)
                .ifPresent(this.printStream::apply);

            // Platform values are joined with ", ", e.g. two platforms A and B print as
            // "Platform(s): A, B".
            Optional.ofNullable(attributes.getPlatforms())
                .map(platforms -> platforms.stream().map(Platform::getValue).toList())
                .map(p -> "Platform(s): " + String.join(", ", p))
                .ifPresent(this.printStream::apply);
            // Uses the same literal-Z timestamp format as the asset's created date.
            Optional.ofNullable(attributes.getCreatedDate())
                .map(timestampFormatter::format)
                .map(createdDate -> "Date Created: " + createdDate)
                .ifPresent(this.printStream::apply);
        }
    }
}
