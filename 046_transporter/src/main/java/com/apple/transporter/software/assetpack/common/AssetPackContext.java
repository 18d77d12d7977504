/*
 * Holds the app, background asset, version and upload-file objects that the asset pack commands
 * work on, plus a thread-safe string cache of version numbers and release states, each keyed by a
 * type and an id joined with a hyphen. cacheVersionNumber and cacheVersionState fill the cache
 * from a response's included items, and get reads it back. A lookup hits only when the caller
 * builds its key text the same way, either through getKey or through the reflective function from
 * getCacheKeyFunction. appleId and assetPackID prefer values on the loaded app or asset and fall
 * back to IDs set directly, and several setters return this so calls can be chained.
 */
package com.apple.transporter.software.assetpack.common;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.iris.asc.backgroundassets.model.App;
import com.apple.transporter.iris.asc.backgroundassets.model.AppAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAsset;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFile;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersion;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionAppStoreRelease;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionExternalBetaRelease;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionInternalBetaRelease;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionResponseIncludedInner;
import com.apple.transporter.params.api.ParamCheck;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class to contain Apps ARD domain objects and state cache
 */
public class AssetPackContext {
    /**
     * Version numbers and release states share this one map, keyed as "type-id"; ConcurrentHashMap
     * rejects null values, which is why every put below is guarded by Optional checks.
     */
    private final ConcurrentHashMap<String, String> stateCache = new ConcurrentHashMap<>();
    /**
     * Fallback returned by appleId() only when app is null or has a null ID.
     */
    private String appleId;
    /**
     * Fallback returned by assetPackID() when the asset, its attributes or its identifier is null.
     */
    private String assetPackID;
    /**
     * Optional search criterion; null means unset and reads back as an empty Optional.
     */
    private String searchVersionId;
    private String searchVersionNumber;
    private App app;
    private BackgroundAsset asset;
    private BackgroundAssetVersion version;
    private BackgroundAssetUploadFile assetUploadFile;
    private BackgroundAssetUploadFile manifestUploadFile;

    /**
     * Empties only the state cache; the domain objects, IDs and search criteria stay set.
     */
    public void clearCache() {
        stateCache.clear();
    }

    public App getApp() {
        return app;
    }

    public AssetPackContext setApp(App app) {
        this.app = app;
        return this;
    }

    public BackgroundAsset getAsset() {
        return asset;
    }

    public AssetPackContext setAsset(BackgroundAsset asset) {
        this.asset = asset;
        return this;
    }

    public String appleId() {
        // Optional.map turns a null app ID into empty, so the stored appleId is used both when app
        // is unset and when its ID is null.
        return Optional.ofNullable(app).map(App::getId).orElse(appleId);
    }

    public AssetPackContext setAppleId(String appleId) {
        this.appleId = appleId;
        return this;
    }

    /**
     * The identifier on the loaded asset wins; any null along asset, attributes or identifier
     * falls back to the stored assetPackID.
     */
    public String assetPackID() {
        return Optional.ofNullable(asset)
            .flatMap(assetPack -> Optional.ofNullable(assetPack.getAttributes()).map(BackgroundAssetAttributes::getAssetPackIdentifier)).orElse(assetPackID);
    }

    public AssetPackContext setAssetPackID(String assetPackID) {
        this.assetPackID = assetPackID;
        return this;
    }

    public Optional<String> searchVersionId() {
        return Optional.ofNullable(searchVersionId);
    }

    public void setSearchVersionId(String searchVersionId) {
        this.searchVersionId = searchVersionId;
    }

    public Optional<String> searchVersionNumber() {
        return Optional.ofNullable(searchVersionNumber);
    }

    public void setSearchVersionNumber(String searchVersionNumber) {
        this.searchVersionNumber = searchVersionNumber;
    }

    public BackgroundAssetVersion getVersion() {
        return version;
    }

    public void setVersion(BackgroundAssetVersion version) {
        this.version = version;
    }

    public BackgroundAssetUploadFile getAssetUploadFile() {
        return assetUploadFile;
    }

    public void setAssetUploadFile(BackgroundAssetUploadFile assetUploadFile) {
        this.assetUploadFile = assetUploadFile;
    }

    public BackgroundAssetUploadFile getManifestUploadFile() {
        return manifestUploadFile;
    }

    public void setManifestUploadFile(BackgroundAssetUploadFile manifestUploadFile) {
        this.manifestUploadFile = manifestUploadFile;
    }

    /**
     * Create a lambda to extract the join of the "type" string value and the "id" value
     *
     * @param klass the class to create the key function for
     * @param <T>   the class type
     * @return the function to extract the key
     */
    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    public <T> Function<T, Optional<String>> getCacheKeyFunction(@Nonnull Class<T> klass) {
        // getDeclaredMethods sees only methods declared on klass itself, in no guaranteed order,
        // so startsWith takes whichever matching method comes first, which could also be a longer
        // name such as one beginning with getIdentifier.
        var methods = klass.getDeclaredMethods();
        var getId = Arrays.stream(methods).filter(method -> method.getName().startsWith("getId")).findFirst();
        var getType = Arrays.stream(methods).filter(method -> method.getName().startsWith("getType")).findFirst();
        // getValue is looked up on the return type of the getType method, so the type must be a
        // wrapper type that declares getValue itself.
        var getValue = getType.flatMap(method ->
            Arrays.stream(method.getReturnType().getDeclaredMethods()).filter(type -> type.getName().equals("getValue")).findFirst()
        );
        // If any of the three methods is missing, the returned function always yields empty, so
        // cache lookups silently miss instead of failing.
        if (getType.isPresent() && getValue.isPresent() && getId.isPresent()) {
            return object -> {
                // A null object is rejected before any reflective call is made.
                ParamCheck.requireNonNull(object, "value");
                try {
                    var typ = getType.get().invoke(object);
                    if (typ != null) {
                        var val = getValue.get().invoke(typ);
                        var id = getId.get().invoke(object);
                        // Joins the type's getValue result and the id with a hyphen, e.g. value
                        // "T" and id "42" give "T-42"; a null id shows as "null".
                        return Optional.of(val + "-" + id);
                    }
                } catch (Exception e) {
                    // Reflection failures are logged and turned into an empty result rather than
                    // thrown to the caller.
                    Logger.error(e.getMessage(), e);
                }
                // Also reached when the type is null, since no key can be formed.
                return Optional.empty();
            };
        } else {
            return object -> Optional.empty();
        }
    }

    @Nonnull
    public String getKey(@Nonnull BackgroundAssetVersionAppStoreRelease release) {
        // String concatenation uses the type object's string form; a null type or id appears as
        // "null" in the key rather than throwing.
        return release.getType() + "-" + release.getId();
    }

    @Nonnull
    public String getKey(@Nonnull BackgroundAssetVersionExternalBetaRelease release) {
        return release.getType() + "-" + release.getId();
    }

    @Nonnull
    public String getKey(@Nonnull BackgroundAssetVersionInternalBetaRelease release) {
        return release.getType() + "-" + release.getId();
    }

    @Nonnull
    public String getKey(@Nonnull BackgroundAssetVersion version) {
        // cacheVersionNumber stores each version's number under exactly this key.
        return version.getType() + "-" + version.getId();
    }

    public Optional<String> get(@Nonnull String key) {
        // Returns empty when nothing is cached under the key; the key must be non-null because
        // ConcurrentHashMap rejects null keys.
        return Optional.ofNullable(stateCache.get(key));
    }

    public void cacheVersionNumber(@Nullable List<BackgroundAssetVersion> includedVersions) {
        // A null list is ignored, versions without attributes or a version string are skipped, and
        // a later version with the same key overwrites an earlier one.
        Optional.ofNullable(includedVersions)
            .ifPresent(versions -> versions.forEach(version -> {
                var key = getKey(version);
                Optional.ofNullable(version.getAttributes())
                    .flatMap(attributes -> Optional.ofNullable(attributes.getVersion()))
                    .ifPresent(v -> stateCache.put(key, v));
            }));
    }

    /**
     * Only the three release kinds are cached, each as its state's value; any other included type
     * or a release without attributes or state is skipped.
     */
    public void cacheVersionState(@Nullable List<BackgroundAssetVersionResponseIncludedInner> included) {
        Optional.ofNullable(included)
            .ifPresent(includeList -> includeList.forEach(includedInner -> {
                // Unwraps the included item to its concrete object; null entries are skipped.
                final var innerObject = includedInner.getActualInstance();
                if (innerObject != null) {
                    if (innerObject instanceof BackgroundAssetVersionAppStoreRelease) {
                        var appStoreRelease = (BackgroundAssetVersionAppStoreRelease) innerObject;
                        Optional.ofNullable(appStoreRelease.getAttributes())
                            .flatMap(x -> Optional.ofNullable(x.getState()))
                            .ifPresent(state -> stateCache.put(getKey(appStoreRelease), state.getValue()));
                    } else if (innerObject instanceof BackgroundAssetVersionExternalBetaRelease) {
                        var externalBetaRelease = (BackgroundAssetVersionExternalBetaRelease) innerObject;
                        Optional.ofNullable(externalBetaRelease.getAttributes())
                            .flatMap(x -> Optional.ofNullable(x.getState()))
                            .ifPresent(state -> stateCache.put(getKey(externalBetaRelease), state.getValue()));
                    } else if (innerObject instanceof BackgroundAssetVersionInternalBetaRelease) {
                        var internalBetaRelease = (BackgroundAssetVersionInternalBetaRelease) innerObject;
                        Optional.ofNullable(internalBetaRelease.getAttributes())
                            .flatMap(x -> Optional.ofNullable(x.getState()))
                            .ifPresent(state -> stateCache.put(getKey(internalBetaRelease), state.getValue()));
                    }
                }
            }));
    }

    /**
     * Null when app, its attributes or its bundle ID is missing.
     */
    public String bundleId() {
        return Optional.ofNullable(app)
            .flatMap(app -> Optional.ofNullable(app.getAttributes()).map(AppAttributes::getBundleId))
            .orElse(null);
    }

    /**
     * Reads the version number from the version field, not from the cache.
     */
    public String versionNumber() {
        return Optional.ofNullable(version)
            .flatMap(version -> Optional.ofNullable(version.getAttributes()).map(BackgroundAssetVersionAttributes::getVersion))
            .orElse(null);
    }
}
