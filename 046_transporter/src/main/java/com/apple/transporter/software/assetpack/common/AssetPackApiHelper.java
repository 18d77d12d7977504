/*
 * Wraps generated REST API clients to fetch an app, find or create a background asset for an asset
 * pack identifier, find or create versions of that asset, and read the delivery state of upload
 * files. Most methods read their inputs from a shared AssetPackContext and write results back into
 * it, so the call order matters. getApp fills the app, which findBackgroundAsset and
 * createBackgroundAsset read through context.getApp().getId(). The asset must be in the context
 * before any version method calls context.getAsset().getId(). The list lookups page through
 * results with a cursor, and every lookup passes its included records to the context's caches.
 */
package com.apple.transporter.software.assetpack.common;

import com.apple.transporter.iris.asc.backgroundassets.api.AppsApi;
import com.apple.transporter.iris.asc.backgroundassets.api.BackgroundAssetUploadFilesApi;
import com.apple.transporter.iris.asc.backgroundassets.api.BackgroundAssetVersionsApi;
import com.apple.transporter.iris.asc.backgroundassets.api.BackgroundAssetsApi;
import com.apple.transporter.iris.asc.backgroundassets.model.App;
import com.apple.transporter.iris.asc.backgroundassets.model.AppBackgroundAssetsLinkagesResponseDataInner;
import com.apple.transporter.iris.asc.backgroundassets.model.AppMediaAssetState;
import com.apple.transporter.iris.asc.backgroundassets.model.AppResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAsset;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetCreateRequest;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetCreateRequestData;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetCreateRequestDataAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetCreateRequestDataRelationships;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetCreateRequestDataRelationshipsApp;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFile;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersion;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionCreateRequest;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionCreateRequestData;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionCreateRequestDataRelationships;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionCreateRequestDataRelationshipsBackgroundAsset;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionsResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetsResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.PagingInformation;
import com.apple.transporter.iris.asc.backgroundassets.model.PagingInformationPaging;
import com.apple.transporter.iris.asc.backgroundassets.model.PrereleaseVersionRelationshipsAppData;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.software.common.impl.AppStoreConnectClientConfiguration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AssetPackApiHelper {

    /**
     * Source of both API clients; each get*Api method builds a new API object from it, so the
     * helper itself caches no API objects.
     */
    private final AppStoreConnectClientConfiguration clientConfiguration;

    public AssetPackApiHelper(@Nonnull AppStoreConnectClientConfiguration clientConfiguration) {
        this.clientConfiguration = ParamCheck.requireNonNull(clientConfiguration, "clientConfiguration");
    }

    @Nonnull
    public AppsApi getAppsApi() {
        return new AppsApi(this.clientConfiguration.getAppstoreConnectApiClient());
    }

    /**
     * Stores the fetched app in the context only when both the response and its data are non-null,
     * then returns what the context holds. An empty fetch therefore returns any app that was
     * already set earlier, not an empty result.
     */
    public Optional<App> getApp(@Nonnull AssetPackContext context) throws ApiException {
        // The appleId must already be in the context; it is sent as the instance id of the lookup.
        String appleId = ParamCheck.requirePreviouslySet(context.appleId(), "appleId");

        AppsApi.AppsGetInstanceApiRequest appByAppleIdRequest = AppsApi.AppsGetInstanceApiRequest.newBuilder()
            .id(appleId)
            .build();
        AppResponse appResponse = this.getAppsApi()
            .appsGetInstance(appByAppleIdRequest);

        Optional.ofNullable(appResponse)
            .map(AppResponse::getData)
            .ifPresent(context::setApp);
        return Optional.ofNullable(context.getApp());
    }

    @Nonnull
    public BackgroundAssetsApi getBackgroundAssetsApi() {
        return new BackgroundAssetsApi(this.clientConfiguration.getAppstoreConnectApiClient());
    }

    @Nonnull
    public BackgroundAssetVersionsApi getBackgroundAssetVersionsApi() {
        return new BackgroundAssetVersionsApi(clientConfiguration.getAppstoreConnectApiClient());
    }

    /**
     * findBackgroundAsset runs first because it also stores a match in the context.
     * createBackgroundAsset only returns the new asset, so after a create the context's asset is
     * not updated here.
     */
    @Nonnull
    public BackgroundAsset findOrCreateBackgroundAsset(@Nonnull AssetPackContext context) throws ApiException {
        Optional<BackgroundAsset> findResult = this.findBackgroundAsset(context);
        if (findResult.isPresent()) {
            return findResult.get();
        }

        return this.createBackgroundAsset(context);
    }

    public List<String> backgroundAssetRelationshipKeys() {
        // Boolean.getBoolean reads a JVM system property and is true only when it is set to
        // "true", ignoring case. When it is on, all three version relationships are requested as
        // includes; otherwise only the internal beta one is.
        boolean relationships = Boolean.getBoolean("software.assetpack.backgroundAssets.relationships.enable");
        if (relationships) {
            return List.of(
                "internalBetaVersion",
                "externalBetaVersion",
                "appStoreVersion"
            );
        }
        return List.of("internalBetaVersion");
    }

    @Nonnull
    public List<BackgroundAsset> findBackgroundAssets(@Nonnull AssetPackContext context) throws ApiException {

        AppsApi appsApi = this.getAppsApi();

        // Lists every background asset of the app, 50 per page. Unlike findBackgroundAsset, this
        // uses context.appleId() directly as the app id, so no app needs to be in the context.
        AppsApi.AppsBackgroundAssetsGetToManyRelatedApiRequest.Builder requestBuilder = AppsApi.AppsBackgroundAssetsGetToManyRelatedApiRequest.newBuilder()
            .id(context.appleId())
            .include(backgroundAssetRelationshipKeys())
            .limit(50);

        AppsApi.AppsBackgroundAssetsGetToManyRelatedApiRequest request = requestBuilder.build();

        BackgroundAssetsResponse response = appsApi.appsBackgroundAssetsGetToManyRelated(request);

        ArrayList<BackgroundAsset> results;
        // Sizes the result list up front from the paging total when meta is present. For example,
        // a total of 120 gives an initial capacity of 120; with no total or no meta the list
        // starts at the default size.
        Optional<PagingInformation> optPagingInformation = Optional.ofNullable(response.getMeta());
        if (optPagingInformation.isPresent()) {
            PagingInformationPaging pagingInfo = optPagingInformation.map(PagingInformation::getPaging).get();
            results = Optional.ofNullable(pagingInfo.getTotal())
                .map(totalCount -> new ArrayList<BackgroundAsset>(totalCount.intValue()))
                .orElse(new ArrayList<>());
        } else {
            results = new ArrayList<>();
        }

        // Each page's included records go to the context's version-number cache before its data is
        // checked, so the includes of an empty page are cached too. An empty page ends the loop.
        while (true) {
            context.cacheVersionNumber(response.getIncluded());
            List<BackgroundAsset> data = response.getData();
            if (data.isEmpty()) {
                break;
            }
            results.addAll(data);

            // A next page is requested only when the server returned a nextCursor, using the limit
            // the server reported. For example, with a limit of 50 and 120 assets, the pages hold
            // 50, 50 and 20, and the loop stops at the first page that has no cursor.
            Optional<AppsApi.AppsBackgroundAssetsGetToManyRelatedApiRequest> optRequest = Optional.ofNullable(response.getMeta())
                .map(PagingInformation::getPaging)
                .filter(pagingInfo -> pagingInfo.getNextCursor() != null)
                .map(pagingInfo -> {
                    // Reuses the same mutable builder, so the app id and includes from the first
                    // request carry over and only the limit and cursor change.
                    return requestBuilder.limit(pagingInfo.getLimit())
                        .cursor(pagingInfo.getNextCursor())
                        .build();
                });
            if (optRequest.isEmpty()) {
                break;
            }

            response = appsApi.appsBackgroundAssetsGetToManyRelated(optRequest.get());
        }
        return results;
    }

    /**
     * Retrieve an existing asset pack and update the context. If no asset pack is found, the asset held by the
     * context is left unchanged.
     *
     * @param context the asset pack context to search with and update
     * @return the asset pack active in the {@link AssetPackContext}
     */
    @Nonnull
    public Optional<BackgroundAsset> findBackgroundAsset(@Nonnull AssetPackContext context) throws ApiException {
        // Needs both the assetPackID and an app already set in the context by getApp. The
        // server-side filter narrows the results to this one identifier.
        String assetPackID = ParamCheck.requirePreviouslySet(context.assetPackID(), "assetPackID");
            AppsApi.AppsBackgroundAssetsGetToManyRelatedApiRequest backgroundAssetRequest = AppsApi.AppsBackgroundAssetsGetToManyRelatedApiRequest.newBuilder()
                .id(context.getApp().getId())
                .filterAssetPackIdentifier(List.of(assetPackID))
                .include(backgroundAssetRelationshipKeys())
                .build();

            BackgroundAssetsResponse response = this.getAppsApi().appsBackgroundAssetsGetToManyRelated(backgroundAssetRequest);
            // Only the first match is stored. If nothing matches, the context keeps whatever asset
            // it already held, and the returned Optional reflects that asset.
            Optional.of(response.getData())
                .flatMap(data -> data.isEmpty() ?
                    Optional.empty() :
                    Optional.of(data.getFirst()))
                .ifPresent(context::setAsset);

            // Caches the version numbers from the included relationship records even when no asset
            // matched.
            context.cacheVersionNumber(response.getIncluded());
        return Optional.ofNullable(context.getAsset());
    }

    @Nonnull
    public BackgroundAsset createBackgroundAsset(@Nonnull AssetPackContext context) throws ApiException {
        // Links the new asset to the app by its id, so context.getApp() must be set. The
        // identifier comes from context.assetPackID().
        BackgroundAssetsApi.BackgroundAssetsCreateInstanceApiRequest request = BackgroundAssetsApi.BackgroundAssetsCreateInstanceApiRequest.newBuilder()
            .backgroundAssetCreateRequest(new BackgroundAssetCreateRequest()
                .data(new BackgroundAssetCreateRequestData()
                    .type(BackgroundAssetCreateRequestData.TypeEnum.BACKGROUND_ASSETS)
                    .attributes(new BackgroundAssetCreateRequestDataAttributes()
                        .assetPackIdentifier(context.assetPackID()))
                    .relationships(new BackgroundAssetCreateRequestDataRelationships()
                        .app(new BackgroundAssetCreateRequestDataRelationshipsApp()
                            .data(new PrereleaseVersionRelationshipsAppData()
                                .id(context.getApp().getId())
                                .type(PrereleaseVersionRelationshipsAppData.TypeEnum.APPS)
                            )
                        )
                    )
                )
            )
            .build();

        BackgroundAssetResponse response = this.getBackgroundAssetsApi().backgroundAssetsCreateInstance(request);
        // Returns the created asset without storing it in the context.
        return response.getData();
    }

    public void findOrCreateBackgroundAssetVersion(@Nonnull AssetPackContext context) throws ApiException {
        // When this system property is "true", a new version is always created without looking for
        // an existing one.
        if (Boolean.getBoolean("rest.upload.asset-packs.allowRedundantUploads")) {
            this.createBackgroundAssetVersion(context);
            return;
        }

        // Reuses the newest existing version when it has attributes; otherwise a new one is
        // created below.
        if (this.findBackgroundAssetCurrentVersion(context)) {
            return;
        }

        this.createBackgroundAssetVersion(context);
    }

    private List<String> backgroundAssetVersionRelationshipKeys() {
        // Same property pattern as backgroundAssetRelationshipKeys, but for the release
        // relationships of a version.
        boolean relationships = Boolean.getBoolean("software.assetpack.backgroundAssetVersion.relationships.enable");
        if (relationships) {
            return List.of(
                "internalBetaRelease",
                "externalBetaRelease",
                "appStoreRelease"
            );
        }
        return List.of("internalBetaRelease");
    }

    @Nonnull
    public List<BackgroundAssetVersion> findBackgroundAssetVersions(@Nonnull AssetPackContext context) throws ApiException {
        // Pages through all versions of the context's asset, 50 at a time and sorted by descending
        // version. This follows the same cursor loop as findBackgroundAssets, but it feeds the
        // context's version-state cache instead.
        BackgroundAssetsApi.BackgroundAssetsVersionsGetToManyRelatedApiRequest.Builder requestBuilder = BackgroundAssetsApi.BackgroundAssetsVersionsGetToManyRelatedApiRequest.newBuilder()
            .id(context.getAsset().getId())
            .sort(List.of("-version"))
            .include(backgroundAssetVersionRelationshipKeys())
            .limit(50);

        BackgroundAssetsApi.BackgroundAssetsVersionsGetToManyRelatedApiRequest request = requestBuilder.build();

        BackgroundAssetsApi backgroundAssetsApi = getBackgroundAssetsApi();
        BackgroundAssetVersionsResponse response = backgroundAssetsApi.backgroundAssetsVersionsGetToManyRelated(request);

        ArrayList<BackgroundAssetVersion> results;
        Optional<PagingInformation> optPagingInformation = Optional.ofNullable(response.getMeta());
        if (optPagingInformation.isPresent()) {
            PagingInformationPaging pagingInfo = optPagingInformation.map(PagingInformation::getPaging).get();
            results = Optional.ofNullable(pagingInfo.getTotal())
                .map(totalCount -> new ArrayList<BackgroundAssetVersion>(totalCount.intValue()))
                .orElse(new ArrayList<>());
        } else {
            results = new ArrayList<>();
        }

        while (true) {
            // Caches the included release states for each page before its data is checked.
            context.cacheVersionState(response.getIncluded());
            List<BackgroundAssetVersion> data = response.getData();
            if (data.isEmpty()) {
                break;
            }
            results.addAll(data);

            Optional<BackgroundAssetsApi.BackgroundAssetsVersionsGetToManyRelatedApiRequest> optRequest = Optional.ofNullable(response.getMeta())
                .map(PagingInformation::getPaging)
                .filter(pagingInfo -> pagingInfo.getNextCursor() != null)
                .map(pagingInfo -> requestBuilder.limit(pagingInfo.getLimit())
                    .cursor(pagingInfo.getNextCursor())
                    .build());
            if (optRequest.isEmpty()) {
                break;
            }

            response = backgroundAssetsApi.backgroundAssetsVersionsGetToManyRelated(optRequest.get());
        }
        return results;
    }

    /**
     * Find an asset pack version by version number and update the context.
     *
     * @throws ApiException if version not found for version number
     */
    public void findBackgroundAssetVersionByNumber(@Nonnull AssetPackContext context) throws ApiException {
        // orElseThrow throws NoSuchElementException when no search version number is set, before
        // any request is sent.
        String versionNumber = context.searchVersionNumber().orElseThrow();

        // Filters on the exact version string with a limit of 1, so at most one version comes
        // back.
        BackgroundAssetVersionsResponse response = this.getBackgroundAssetsApi().backgroundAssetsVersionsGetToManyRelated(BackgroundAssetsApi.BackgroundAssetsVersionsGetToManyRelatedApiRequest.newBuilder()
            .id(context.getAsset().getId())
            .filterVersion(List.of(versionNumber))
            .include(backgroundAssetVersionRelationshipKeys())
            .limit(1)
            .build());

        // filterAndSetVersions never clears the context version. A version that was already set
        // therefore stops this check from throwing even when the search found nothing.
        this.filterAndSetVersions(context, response.getData());
        if (context.getVersion() == null) {
            throw new ApiException(404, "No version found for version number: " + versionNumber);
        }
        // The release states are cached only after a version is known to be in the context.
        context.cacheVersionState(response.getIncluded());
    }

    public void findBackgroundAssetVersionById(@Nonnull AssetPackContext context) throws ApiException {
        // The search version id must be set, or orElseThrow throws. The returned data is stored
        // as-is, replacing any earlier context version.
        BackgroundAssetVersionResponse response = this.getBackgroundAssetVersionsApi().backgroundAssetVersionsGetInstance(BackgroundAssetVersionsApi.BackgroundAssetVersionsGetInstanceApiRequest.newBuilder()
            .id(context.searchVersionId().orElseThrow())
            .include(backgroundAssetVersionRelationshipKeys())
            .build());

        context.setVersion(response.getData());
        context.cacheVersionState(response.getIncluded());
    }

    public boolean findBackgroundAssetCurrentVersion(@Nonnull AssetPackContext context) throws ApiException {
        // Asks only for the single newest version: descending sort with a limit of 1.
        BackgroundAssetVersionsResponse response = this.getBackgroundAssetsApi().backgroundAssetsVersionsGetToManyRelated(BackgroundAssetsApi.BackgroundAssetsVersionsGetToManyRelatedApiRequest.newBuilder()
            .id(context.getAsset().getId())
            .include(backgroundAssetVersionRelationshipKeys())
            .sort(List.of("-version")) // newest first
            .limit(1) // only care about the most recent
            .build());

        this.filterAndSetVersions(context, response.getData());

        // Also true when the context held a version from before this call and the lookup found
        // none or found one without attributes.
        return context.getVersion() != null;
    }

    /**
     * Takes the first entry and sets it only if its attributes are non-null. An empty list or a
     * version without attributes leaves the context unchanged.
     */
    private void filterAndSetVersions(@Nonnull AssetPackContext context, @Nonnull List<BackgroundAssetVersion> versions) {
        Optional.of(versions)
            .flatMap(data -> {
                if (data.isEmpty()) {
                    return Optional.empty();
                }
                return Optional.of(data.getFirst());
            })
            // skip a version that has no attributes
            .flatMap(assetVersion -> Optional.ofNullable(assetVersion.getAttributes())
                .map(x -> assetVersion))
            .ifPresent(context::setVersion);
    }

    /**
     * Creates a version linked only to the asset id, so context.getAsset() must be set. The new
     * version replaces the one in the context.
     */
    public void createBackgroundAssetVersion(@Nonnull AssetPackContext context) throws ApiException {
        String assetId = context.getAsset().getId();
        BackgroundAssetVersionsApi.BackgroundAssetVersionsCreateInstanceApiRequest request = BackgroundAssetVersionsApi.BackgroundAssetVersionsCreateInstanceApiRequest.newBuilder()
            .backgroundAssetVersionCreateRequest(new BackgroundAssetVersionCreateRequest()
                .data(new BackgroundAssetVersionCreateRequestData()
                    .type(BackgroundAssetVersionCreateRequestData.TypeEnum.BACKGROUND_ASSET_VERSIONS)
                    .relationships(new BackgroundAssetVersionCreateRequestDataRelationships()
                        .backgroundAsset(new BackgroundAssetVersionCreateRequestDataRelationshipsBackgroundAsset()
                            .data(new AppBackgroundAssetsLinkagesResponseDataInner()
                                .id(assetId)
                                .type(AppBackgroundAssetsLinkagesResponseDataInner.TypeEnum.BACKGROUND_ASSETS)
                            )
                        )
                    )
                )
            )
            .build();

        BackgroundAssetVersionResponse response = this.getBackgroundAssetVersionsApi().backgroundAssetVersionsCreateInstance(request);

        context.setVersion(response.getData());
        // Clears both upload-file slots, so files tied to a previous version are not carried into
        // the new one.
        context.setAssetUploadFile(null);
        context.setManifestUploadFile(null);
    }

    @Nonnull
    public BackgroundAssetUploadFilesApi getBackgroundAssetUploadFilesApi() {
        // Upload files use the content-delivery client, while all other API objects here use the
        // other client from the configuration.
        return new BackgroundAssetUploadFilesApi(this.clientConfiguration.getContentDeliveryApiClient());
    }

    @Nonnull
    public BackgroundAssetUploadFile getUploadFile(@Nonnull String uploadFileId) throws ApiException {
        BackgroundAssetUploadFilesApi.BackgroundAssetUploadFilesGetInstanceApiRequest request = BackgroundAssetUploadFilesApi.BackgroundAssetUploadFilesGetInstanceApiRequest.newBuilder()
            .id(uploadFileId)
            .build();
        BackgroundAssetUploadFileResponse response = this.getBackgroundAssetUploadFilesApi().backgroundAssetUploadFilesGetInstance(request);
        return response.getData();
    }

    /**
     * True only for the AWAITING_UPLOAD state. A null file, null attributes, or a null delivery
     * state gives false.
     */
    public boolean isAwaitingUpload(@Nullable BackgroundAssetUploadFile uploadFile) {
        if (null == uploadFile) {
            return false;
        }

        return Optional.ofNullable(uploadFile.getAttributes())
            .map(BackgroundAssetUploadFileAttributes::getAssetDeliveryState)
            .map(AppMediaAssetState::getState)
            .filter(AppMediaAssetState.StateEnum.AWAITING_UPLOAD::equals)
            .isPresent();
    }

    public boolean isUploadComplete(@Nullable BackgroundAssetUploadFile uploadFile) {
        if (null == uploadFile) {
            return false;
        }

        // Either of these two states counts as finished; any other state, or missing data, gives
        // false.
        var completedStates =
            Set.of(
                AppMediaAssetState.StateEnum.COMPLETE,
                AppMediaAssetState.StateEnum.UPLOAD_COMPLETE);

        return Optional.ofNullable(uploadFile.getAttributes())
            .map(BackgroundAssetUploadFileAttributes::getAssetDeliveryState)
            .map(AppMediaAssetState::getState)
            .filter(completedStates::contains)
            .isPresent();
    }

    /**
     * Orders assets by assetPackIdentifier in ascending string order, with assets that lack
     * attributes or an identifier placed last. For example, "b", null and "a" sort to "a", "b",
     * null. Two missing values compare as equal.
     */
    public static Comparator<BackgroundAsset> getBackgroundAssetComparator() {
        return (o1, o2) -> {
            BackgroundAssetAttributes attr1 = o1.getAttributes();
            BackgroundAssetAttributes attr2 = o2.getAttributes();
            if (attr1 == null && attr2 == null) {
                return 0;
            }
            if (attr1 == null) {
                return 1;
            }
            if (attr2 == null) {
                return -1;
            }
            String ts1 = attr1.getAssetPackIdentifier();
            String ts2 = attr2.getAssetPackIdentifier();
            if (ts1 == null && ts2 == null) {
                return 0;
            }
            if (ts1 == null) {
                return 1;
            }
            if (ts2 == null) {
                return -1;
            }
            return ts1.compareTo(ts2);
        };
    }

}
