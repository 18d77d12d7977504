/*
 * Sends a software build to the builds service in stages that share state through fields. analyze
 * resolves the app from the analyzer's bundle info, then reuses the matching build record or
 * creates one, and uploads an analysis file unless one is already complete. checkAnalysis reloads
 * the build's delivery files and turns any errors on the analysis entry into a failed result.
 * upload then sends the primary file, reusing an awaiting reservation when one exists. complete
 * accepts the build once the server reports it as processing or valid. Each stage reads the build
 * and delivery-file fields that analyze sets, so the stages depend on analyze running first.
 */
package com.apple.transporter.software.builds;

import com.apple.transporter.analysis.api.AnalysisException;
import com.apple.transporter.analysis.api.Analyzer;
import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.transport.log.TransportLoggerFactory;
import com.apple.transporter.core.transport.upload.api.UploadException;
import com.apple.transporter.core.transport.upload.api.Uploader;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.iris.asc.api.AppsApi;
import com.apple.transporter.iris.asc.model.App;
import com.apple.transporter.iris.asc.model.AppAttributes;
import com.apple.transporter.iris.asc.model.AppsResponse;
import com.apple.transporter.iris.contentdelivery.api.BuildsApi;
import com.apple.transporter.iris.contentdelivery.model.Build;
import com.apple.transporter.iris.contentdelivery.model.BuildAttributes;
import com.apple.transporter.iris.contentdelivery.model.BuildCreateRequest;
import com.apple.transporter.iris.contentdelivery.model.BuildCreateRequestData;
import com.apple.transporter.iris.contentdelivery.model.BuildCreateRequestDataAttributes;
import com.apple.transporter.iris.contentdelivery.model.BuildCreateRequestDataRelationships;
import com.apple.transporter.iris.contentdelivery.model.BuildCreateRequestDataRelationshipsApp;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryAssetType;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFile;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileAttributes;
import com.apple.transporter.iris.contentdelivery.model.BuildProcessingState;
import com.apple.transporter.iris.contentdelivery.model.BuildRelationshipsAppData;
import com.apple.transporter.iris.contentdelivery.model.BuildResponse;
import com.apple.transporter.iris.contentdelivery.model.BuildsResponse;
import com.apple.transporter.iris.contentdelivery.model.MediaAssetState;
import com.apple.transporter.iris.contentdelivery.model.Platform;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;
import com.apple.transporter.software.builds.impl.BuildDeliveryFileHttpReservationService;
import com.apple.transporter.software.builds.impl.BuildDeliveryFileReservationHelper;
import com.apple.transporter.software.common.AppStoreConnectUploader;
import com.apple.transporter.software.common.PlatformResolver;
import com.apple.transporter.software.common.UploadFileReservationHelper;
import com.apple.transporter.software.common.impl.AppStoreConnectClientConfiguration;
import com.apple.transporter.software.common.impl.DefaultPlatformResolver;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.HttpUploaderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(name = "uploader.software.builds")
public class SoftwareUploader extends AppStoreConnectUploader<BuildDeliveryFile> implements Uploader, AutoCloseable {

    /**
     * Supplies both API clients used by the stages and the client the reservation service is built
     * from.
     */
    @Reference(target = "(component.name=software.asc-client-configuration)")
    private AppStoreConnectClientConfiguration clientConfiguration;

    @Reference(target = "(component.name=software.builds.analyzer.swinfo)")
    private Analyzer analyzer;

    @Reference
    private HttpUploaderFactory uploaderFactory;

    @Reference
    private TransportLoggerFactory transportLoggerFactory;

    /**
     * Built in configure. analyze calls setBuild on this field directly, so configure must have
     * run before analyze.
     */
    private BuildDeliveryFileHttpReservationService reservationService;

    /**
     * Build record found or created by analyze. It supplies the reservation id, the id used to
     * list delivery files, and the id checked in complete.
     */
    private Build build;
    /**
     * Delivery files of the current build. It is an empty list for a newly created build, is
     * fetched for an existing one, and is refreshed by checkAnalysis; upload reads it to skip or
     * reuse entries.
     */
    private List<BuildDeliveryFile> buildDeliveryFiles;
    /**
     * Wrapper for the analyzer's output file, set by analyze, or null when the analyzer gave no
     * file path.
     */
    private FileWrapper analysisFileWrapper;
    private BuildDeliveryFile analysisBuildDeliveryFile;

    @Nonnull
    @Override
    public String getName() {
        return "Software Uploader";
    }

    @Nonnull
    @Override
    public AppStoreConnectClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    @Override
    protected boolean requiresAnalysisFile() {
        return true;
    }

    @Nonnull
    @Override
    protected Pair<FileWrapper, BuildDeliveryFile> getAnalysisFilePair(@Nonnull final AnalyzerResult analyzerResult) {
        // Ignores its argument and returns the wrapper prepared in analyze, so analyze must run
        // before the base class asks for this pair.
        return Pair.of(analysisFileWrapper, analysisBuildDeliveryFile);
    }

    @Nonnull
    @Override
    protected HttpUploaderFactory getUploaderFactory() {
        return uploaderFactory;
    }

    @Nonnull
    @Override
    protected TransportLoggerFactory getTransportLoggerFactory() {
        return transportLoggerFactory;
    }

    @Nonnull
    @Override
    protected Analyzer getAnalyzer() {
        return analyzer;
    }

    @Nonnull
    @Override
    protected BuildDeliveryFileHttpReservationService getReservationService() {
        // Creates the service lazily in case this is called before configure has built it.
        if (null == reservationService) {
            reservationService = new BuildDeliveryFileHttpReservationService(getClientConfiguration());
        }
        return reservationService;
    }

    @Nonnull
    @Override
    protected String getReservationIdentifier() {
        // The reservation identifier is the build record's id, so asking for it before analyze has
        // set the build throws IllegalStateException.
        return Optional.ofNullable(build)
                .map(Build::getId)
                .orElseThrow(() -> new IllegalStateException("build is not set yet."));
    }

    @Nonnull
    @Override
    protected UploadFileReservationHelper<BuildDeliveryFile> getUploadFileReservationHelper() {
        // A new helper is returned on every call, so no helper state is kept between reservations.
        return new BuildDeliveryFileReservationHelper();
    }

    @Nonnull
    @Override
    public Result<?, UploadException> configure() {
        // The base configuration runs first; if it fails, its result is returned and the
        // reservation service is left as it was.
        Result<?, UploadException> result = super.configure();
        if (result.didFail()) {
            return result;
        }
        // Replaces any lazily created service so later calls use a service built after the base
        // configuration succeeded.
        reservationService = new BuildDeliveryFileHttpReservationService(getClientConfiguration());
        return Result.ok();
    }

    @Nonnull
    public Result<?, UploadException> prepare() {
        return Result.ok();
    }

    @Nonnull
    public Result<AnalyzerResult, AnalysisException> analyze(@Nonnull final AnalyzerResult analyzerResult) {
        // The primary file comes from these file infos, so an empty list is rejected before any
        // API call.
        ParamCheck.requireNonNullNonEmpty(getFileInfos(), "getFileInfos()");

        // Initialize the App Store Connect and the Content Delivery API clients.
        final AppsApi appsApi = new AppsApi(clientConfiguration.getAppstoreConnectApiClient());
        // Fresh clients are built on every call from the injected configuration.
        final BuildsApi buildsApi = new BuildsApi(clientConfiguration.getContentDeliveryApiClient());

        try {
            // Tags the primary file before anything else so its UTI and asset type are set even if
            // the lookups below fail.
            determineUTI(analyzerResult);
            analysisFileWrapper = Optional.ofNullable(analyzerResult.filePath())
                    .map(FileWrapper::new)
                    .map(fw -> {
                        // Marks the analysis output as a binary property list of the
                        // asset-description type, which is the type later matched in
                        // checkAnalysis.
                        fw.setUti("com.apple.binary-property-list");
                        fw.put("assetType", BuildDeliveryAssetType.ASSET_DESCRIPTION);
                        return fw;
                    })
                    .orElse(null);

            // Values are read from the analyzer's extra info and cast to String; a missing key
            // yields null.
            final Map<String, Object> bundleInfo = analyzerResult.otherInfo();
            // These keys may be missing from the analyzer output. A missing bundle id fails the
            // analysis here.
            final String bundleId = (String)bundleInfo.get("bundle-identifier");
            // A missing bundle id or platform name ends the stage with a failed result instead of
            // an exception.
            if (null == bundleId) {
                return new AnalysisException("Could not determine the bundle identifier.").intoResult();
            }
            final String platformDisplayName = (String)bundleInfo.get("platform-display-name");
            if (null == platformDisplayName) {
                return new AnalysisException("Could not determine the platform type.").intoResult();
            }
            // An unknown display name throws PlatformResolver.Exception, which the first catch
            // below turns into a failed result.
            final Platform platform = new DefaultPlatformResolver().resolvePlatform(platformDisplayName);

            // First obtain the App for the bundle identifier.
            final AppsApi.AppsGetCollectionApiRequest lookupAppByBundleId = AppsApi.AppsGetCollectionApiRequest.newBuilder()
                    .filterBundleId(List.of(bundleId))
                    .build();
            // The server filters by bundle id. The stream then skips apps without attributes and
            // compares bundle ids ignoring case, so "com.example.App" matches "COM.EXAMPLE.APP".
            // If nothing matches, the AnalysisException thrown is returned through the catch
            // below.
            final AppsResponse lookupAppResponse = appsApi.appsGetCollection(lookupAppByBundleId);
            final App app = lookupAppResponse.getData().stream()
                    .filter(anApp -> {
                        AppAttributes attrs = anApp.getAttributes();
                        if (null == attrs) {
                            return false;
                        }
                        return bundleId.equalsIgnoreCase(attrs.getBundleId());
                    })
                    .findFirst()
                    .orElseThrow(() -> new AnalysisException("Could not find an application record with bundleId: " + bundleId + "."));

            // If there's an existing build with this version, use it.
            // Otherwise, the build should not exist!
            final String bundleVersion = (String)bundleInfo.get("CFBundleVersion");
            // Example: if the app already has a build with CFBundleVersion "42" on this platform,
            // that record is reused instead of creating a new one.
            Optional<Build> optExistingBuild = findExistingBuild(buildsApi, app, platform, bundleId, bundleVersion);
            if (optExistingBuild.isPresent()) {
                build = optExistingBuild.get();
                // The reservation service needs the build before any delivery file can be reserved
                // against it.
                reservationService.setBuild(build);
                buildDeliveryFiles = findBuildDeliveryFiles(buildsApi);
                // If the asset-description file for this build is already COMPLETE, the analysis
                // upload is skipped and the result is passed through unchanged.
                final var optAssetDesc = isDeliveryOfTypeComplete(BuildDeliveryAssetType.ASSET_DESCRIPTION, buildDeliveryFiles);
                if (optAssetDesc.isPresent()) {
                    return Result.ok(analyzerResult);
                }
                return performAnalysisUpload(analyzerResult);
            }

            //============================================================
            // If we get here, we did not find an existing build with the
            // same version for this app and platform.
            //============================================================

            // Create the build record for the current bundle.
            final String bundleShortVersion = (String)bundleInfo.get("CFBundleShortVersionString");
            // Creates the build with the short version, build version and platform, linked to the
            // app by its id and the APPS type.
            final BuildsApi.BuildsCreateInstanceApiRequest createRequest = BuildsApi.BuildsCreateInstanceApiRequest.newBuilder()
                    .buildCreateRequest(new BuildCreateRequest()
                            .data(new BuildCreateRequestData()
                                    .type(BuildCreateRequestData.TypeEnum.BUILDS)
                                    .attributes(new BuildCreateRequestDataAttributes()
                                            .cfBundleShortVersionString(bundleShortVersion)
                                            .cfBundleVersion(bundleVersion)
                                            .platform(platform))
                                    .relationships(new BuildCreateRequestDataRelationships()
                                            .app(new BuildCreateRequestDataRelationshipsApp()
                                                    .data(new BuildRelationshipsAppData()
                                                            .id(app.getId())
                                                            .type(BuildRelationshipsAppData.TypeEnum.APPS)))
                                    )
                            )
                    ).build();
            final BuildResponse createResponse = buildsApi.buildsCreateInstance(createRequest);
            // The server's copy of the new build replaces the field, and its id becomes the
            // reservation identifier.
            build = createResponse.getData();
            reservationService.setBuild(build);
            // A new build has no delivery files yet, so upload finds no complete or awaiting asset
            // and reserves a fresh one.
            buildDeliveryFiles = new ArrayList<>();
            return performAnalysisUpload(analyzerResult);
        } catch (PlatformResolver.Exception prx) {
            return new AnalysisException("Could not resolve the software platform: " + prx.getMessage(), prx).intoResult();
        } catch (AnalysisException ax) {
            return ax.intoResult();
        } catch (ApiException exception) {
            // Any ApiException in the block, including the app and build lookups, is reported with
            // this build-record message.
            return new AnalysisException("Could not create build record: " + exception.getMessage(), exception).intoResult();
        }
    }

    private Result<AnalyzerResult, AnalysisException> performAnalysisUpload(@Nonnull final AnalyzerResult analyzerResult) {
        // Only callable once analyze has set the build, since the reservation is made against its
        // id.
        ParamCheck.requirePreviouslySet(build, "build");

        transportLogger.info(TransportLogger.LogDest.ALL, "Uploading software analysis file...");
        // A failed upload is turned into an AnalysisException that keeps only the message; the
        // upload's error list is passed along, or null when there is none.
        final Result<HttpPackageContext, UploadException> uploadResult = super.uploadAnalysisFile(analyzerResult);
        if (uploadResult.didFail()) {
            final UploadException cause = uploadResult.getException();
            final AnalysisException analysisException = new AnalysisException(cause.getMessage());
            return Result.fail(analysisException, uploadResult.getErrors().orElse(null));
        }

        return analyzerResult.intoResult();
    }

    @Nonnull
    public Result<AnalyzerResult, AnalysisException> checkAnalysis(@Nonnull final AnalyzerResult analyzerResult) {
        // Checks server-side validation of the uploaded analysis file by reloading the build's
        // delivery files.
        ParamCheck.requireNonNull(analyzerResult, "analyzerResult");

        try {
            final BuildsApi buildsApi = new BuildsApi(clientConfiguration.getContentDeliveryApiClient());
            // Overwrites the field, so upload later sees the delivery states recorded after the
            // analysis upload.
            buildDeliveryFiles = findBuildDeliveryFiles(buildsApi);

            // With no analysis file there is nothing to look up, and the check passes.
            final var optAssetDescBuildDeliveryFile = null == analysisFileWrapper
                    ? Optional.<BuildDeliveryFile>empty()
                    : findDeliveryFile(analysisFileWrapper, BuildDeliveryAssetType.ASSET_DESCRIPTION);
            if (optAssetDescBuildDeliveryFile.isPresent()) {
                var assetDescBDF = optAssetDescBuildDeliveryFile.get();

                var state = Optional.ofNullable(assetDescBDF.getAttributes())
                        .map(BuildDeliveryFileAttributes::getAssetDeliveryState);

                // A null error list counts as empty. Each error becomes "ERROR ITMS-<code>:
                // <description>"; for example, code 1 with description "bad" gives "ERROR ITMS-1:
                // bad".
                var optErrors = state.map(s -> Optional.ofNullable(s.getErrors())
                        .orElse(List.of()).stream()
                        .map(mse -> ("ERROR ITMS-" + mse.getCode() + ": " + mse.getDescription()))
                        .map(Error::new)
                        .collect(Collectors.toList()));

                // Missing attributes, a missing delivery state, or an empty error list all fall
                // through to success.
                if (optErrors.isPresent()) {
                    var errors = optErrors.get();
                    if (!errors.isEmpty()) {
                        var analysisException = new AnalysisException("The software asset that you are uploading has errors.");
                        // The failure carries both the analyzer result and the converted errors.
                        return Result.fail(analyzerResult, analysisException, errors);
                    }
                }
            }
            return analyzerResult.intoResult();
        } catch (ApiException apiEx) {
            // API errors become a failure that keeps the analyzer result but only the exception's
            // message.
            return Result.fail(analyzerResult, new AnalysisException(apiEx.getMessage()));
        }
    }

    @Nonnull
    public Result<?, UploadException> upload() {
        // If the asset has already been uploaded, just return.
        var optAsset = isDeliveryOfTypeComplete(BuildDeliveryAssetType.ASSET, buildDeliveryFiles);
        if (optAsset.isPresent()){
            transportLogger.warn(TransportLogger.LogDest.ALL, "The software asset has already been uploaded. " + optAsset.get());
            return Result.ok();
        }

        // Reuses an ASSET reservation still awaiting upload; null is passed when none exists.
        optAsset = isDeliveryOfTypeAwaitingUpload(BuildDeliveryAssetType.ASSET, buildDeliveryFiles);
        return uploadFileWrapper(getPrimaryFileWrapper(), optAsset.orElse(null), true);
    }

    @Nonnull
    public Result<?, UploadException> complete() {

        // Re-reads the build from the server by the id of the build kept from analyze.
        final BuildsApi buildsApi = new BuildsApi(clientConfiguration.getContentDeliveryApiClient());

        BuildsApi.BuildsGetInstanceApiRequest request = BuildsApi.BuildsGetInstanceApiRequest.newBuilder()
                .id(build.getId())
                .build();

        // Either state counts as success because processing has started on the server.
        Set<BuildProcessingState> successfulStates = Set.of(BuildProcessingState.PROCESSING, BuildProcessingState.VALID);

        try {
            BuildResponse result = buildsApi.buildsGetInstance(request);
            // This local copy shadows the field, which keeps its earlier value.
            Build build = result.getData();
            BuildAttributes attrs = build.getAttributes();

            // for the purpose of the upload, the build is sufficiently close to its final state.
            if (null != attrs && null != attrs.getProcessingState() && successfulStates.contains(attrs.getProcessingState())) {
                return Result.ok();
            }

            return new UploadException("Upload is not in processing state, please submit a new build of the application. " + build).intoResult();
        } catch (ApiException e) {
            return new UploadException("Cannot check the status of the upload.", e).intoResult();
        }
    }

    @Override
    public void close() {
        // The logger may not have been created, hence the null check; any exception from closing
        // it is ignored.
        if (null != transportLogger) {
            try {
                transportLogger.close();
            }catch (Exception e){}
        }
    }

    //region Private Methods

    private void determineUTI(@Nonnull final AnalyzerResult swinfoResult) {
        // Sets the primary file's UTI from its extension, ignoring case, so "App.IPA" gets the ipa
        // UTI. Other extensions leave the UTI unchanged, but the asset type is always set to
        // ASSET.
        final FileWrapper primaryFileWrapper = getPrimaryFileWrapper();
        final String extension = FilenameUtils.getExtension(primaryFileWrapper.getFileName());

        // Set-up UTI hints based on extensions
        if (extension.equalsIgnoreCase("ipa")) {
            primaryFileWrapper.setUti("com.apple.ipa");
        } else if (extension.equalsIgnoreCase("pkg")) {
            primaryFileWrapper.setUti("com.apple.pkg");
        }
        primaryFileWrapper.put("assetType", BuildDeliveryAssetType.ASSET);
    }

    /**
     * Matches delivery files of the given asset type; a file without attributes never matches.
     */
    private Predicate<BuildDeliveryFile> assetTypePredicate(@Nonnull final BuildDeliveryAssetType assetType) {
        ParamCheck.requireNonNull(assetType, "assetType");

        return bdf -> {
            return Optional.ofNullable(bdf.getAttributes())
                    .map(attrs -> {
                        return assetType.equals(attrs.getAssetType());
                    })
                    .orElse(false);
        };
    }

    private Optional<BuildDeliveryFile> findDeliveryFile(@Nonnull final FileWrapper fileWrapper,
                                                         @Nonnull final BuildDeliveryAssetType assetType) {
        // Selects the first file of the given type whose source checksum equals this wrapper's
        // checksum; Objects.equals makes a null checksum match only a null source checksum.
        final String md5 = fileWrapper.getChecksum();

        return buildDeliveryFiles.stream()
                .filter(assetTypePredicate(assetType))
                .filter(x -> {
                    return Optional.ofNullable(x.getAttributes())
                            .filter(attrs -> {
                                return Objects.equals(md5, attrs.getSourceFileChecksum());
                            }).isPresent();
                })
                .findFirst();
    }

    private Optional<BuildDeliveryFile> isDeliveryOfTypeComplete(@Nonnull final BuildDeliveryAssetType assetType,
                                                                 @Nonnull final List<BuildDeliveryFile> buildDeliveryFiles) {
        // Returns the first file of the type whose delivery state is COMPLETE, or empty when there
        // is none.
        final Predicate<BuildDeliveryFile> filter = deliveryFileIsInStatus(assetType, MediaAssetState.StateEnum.COMPLETE);
        return buildDeliveryFiles.stream()
                .filter(filter)
                .findFirst();
    }

    private Optional<BuildDeliveryFile> isDeliveryOfTypeAwaitingUpload(@Nonnull final BuildDeliveryAssetType assetType,
                                                                       @Nonnull final List<BuildDeliveryFile> buildDeliveryFiles) {
        // Returns the first file of the type still AWAITING_UPLOAD, or empty when there is none.
        final Predicate<BuildDeliveryFile> filter = deliveryFileIsInStatus(assetType, MediaAssetState.StateEnum.AWAITING_UPLOAD);
        return buildDeliveryFiles.stream()
                .filter(filter)
                .findFirst();
    }

    private Predicate<BuildDeliveryFile> deliveryFileIsInStatus(@Nonnull final BuildDeliveryAssetType assetType,
                                                                @Nonnull final MediaAssetState.StateEnum state) {


        // Each step tolerates nulls: missing attributes, a different type, or a missing delivery
        // state all yield false.
        return bdf -> {
            return Optional.of(bdf)
                    .flatMap(bdf2 -> Optional.ofNullable(bdf2.getAttributes()))
                    .filter(attrs -> Objects.equals(assetType, attrs.getAssetType()))
                    .flatMap(attr -> Optional.ofNullable(attr.getAssetDeliveryState()))
                    .filter(s -> Objects.equals(state, s.getState()))
                    .isPresent();
        };
    }

    private boolean isAwaitingUpload(@Nullable final BuildDeliveryFile buildDeliveryFile,
                                     @Nonnull final BuildDeliveryAssetType assetType)
    {
        // A null delivery file yields false.
        final Optional<BuildDeliveryFile> optBuildDeliveryFile = Optional.ofNullable(buildDeliveryFile);
        return optBuildDeliveryFile
                .filter(bdf -> deliveryFileIsInStatus(assetType, MediaAssetState.StateEnum.AWAITING_UPLOAD).test(bdf))
                .isPresent();
    }

    private Optional<Build> findExistingBuild(@Nonnull final BuildsApi buildsApi,
                                              @Nonnull final App app,
                                              @Nonnull final Platform platform,
                                              @Nonnull final String bundleId,
                                              @Nonnull final String bundleVersion) throws ApiException {
        ParamCheck.requireNonNull(buildsApi, "buildsApi");
        ParamCheck.requireNonNull(app, "app");
        ParamCheck.requireNonNull(platform, "platform");
        ParamCheck.requireNonNull(bundleId, "bundleId");
        ParamCheck.requireNonNull(bundleVersion, "bundleVersion");

        // Asks for builds of this app with the given version on the given platform, at most 100 of
        // them, each with up to 2 delivery files and no delivery notifications.
        final BuildsApi.BuildsGetCollectionApiRequest
                existingBuildsRequest = BuildsApi.BuildsGetCollectionApiRequest.newBuilder()
                .filterApp(List.of(app.getId())).filterVersion(List.of(bundleVersion))
                .filterPreReleaseVersionPlatform(List.of(platform.getValue()))
                .limitBuildDeliveryFiles(2).limitDeliveryNotifications(0)
                .limit(100).build();

        final BuildsResponse existingBuildsResponse = buildsApi.buildsGetCollection(existingBuildsRequest);
        // The version is checked again with exact, case-sensitive equality; builds without
        // attributes are skipped and the first match is used.
        return existingBuildsResponse.getData().stream()
                .filter(build -> {
                    final BuildAttributes attrs = build.getAttributes();
                    if (null == attrs) {
                        return false;
                    }
                    return Objects.equals(attrs.getVersion(), bundleVersion);
                })
                .findFirst();
    }

    private List<BuildDeliveryFile> findBuildDeliveryFiles(@Nonnull final BuildsApi buildsApi) throws ApiException {
        ParamCheck.requireNonNull(buildsApi, "buildsApi");
        // Lists delivery files for the current build only, so build must be set first.
        ParamCheck.requirePreviouslySet(build, "build");

        BuildsApi.BuildsBuildDeliveryFilesGetToManyRelatedApiRequest request =
                BuildsApi.BuildsBuildDeliveryFilesGetToManyRelatedApiRequest.newBuilder()
                        .id(build.getId())
                        .build();

        var deliveryFiles = buildsApi.buildsBuildDeliveryFilesGetToManyRelated(request);
        // The list is returned as the API gave it, without filtering by type or state.
        return deliveryFiles.getData();
    }

    //endregion
}
