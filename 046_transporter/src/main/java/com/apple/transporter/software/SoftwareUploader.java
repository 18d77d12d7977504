/*
 * Uploads one software package as a build record and its delivery files over HTTP. configure
 * points three API clients at their endpoints, adds shared request headers and, unless an API key
 * or web token option is set, resolves a provider public id and rebases two clients onto
 * provider-scoped URIs. prepare analyzes the first file, finds the app record by bundle identifier
 * and either reuses a matching build or creates one. upload sends the analysis file first when its
 * delivery file is missing or awaiting upload, stops on reported asset errors, then sends the
 * primary file unless it is already complete. complete succeeds only once the server reports the
 * build as processing. Calls must run in the order configure, prepare, upload, complete, because
 * each one reads fields (transportLogger, analyzerResult, build, buildDeliveryFiles) that an
 * earlier one sets.
 */
package com.apple.transporter.software;

import com.apple.transporter.analysis.api.AnalysisException;
import com.apple.transporter.analysis.api.Analyzer;
import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.asc.util.DefaultPlatformResolver;
import com.apple.transporter.asc.util.PlatformResolver;
import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.auth.HttpHeaderAuthenticatorFactory;
import com.apple.transporter.core.auth.ProviderInformationSupplier;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.transport.log.TransportLoggerFactory;
import com.apple.transporter.core.transport.reservations.ReservationIdentifiable;
import com.apple.transporter.core.transport.reservations.ReservationTrackingFile;
import com.apple.transporter.core.transport.reservations.TrackedReservation;
import com.apple.transporter.core.transport.upload.api.AbstractUploader;
import com.apple.transporter.core.transport.upload.api.UploadException;
import com.apple.transporter.core.transport.upload.api.Uploader;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.credential.api.CredentialProviderException;
import com.apple.transporter.iris.api.EndpointResolver;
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
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.olympus.api.ActorsApi;
import com.apple.transporter.iris.olympus.model.ActorsResponse;
import com.apple.transporter.iris.olympus.model.ActorsResponseIncludedInner;
import com.apple.transporter.iris.olympus.model.Provider;
import com.apple.transporter.iris.olympus.model.ProviderAttributes;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;
import com.apple.transporter.results.api.ServiceException;
import com.apple.transporter.software.impl.BuildDeliveryFileHelper;
import com.apple.transporter.software.impl.SoftwareHttpReservationService;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.HttpUploader;
import com.apple.transporter.transport.http.api.HttpUploaderFactory;
import com.apple.transporter.transport.http.api.MetricsAndLoggingService;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.io.FilenameUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(name = "uploader.rest.software")
public class SoftwareUploader extends AbstractUploader implements Uploader, AutoCloseable {
    /**
     * Sends app record lookups; its requests carry the content-delivery audience header, and
     * configure may rebase it onto a provider URI.
     */
    private final ApiClient appstoreConnectApiClient;
    /**
     * Sends build, delivery-file and reservation calls; its requests carry no audience header, and
     * it is the client wrapped by reservationService.
     */
    private final ApiClient contentDeliveryApiClient;
    /**
     * Used only for the actor and provider lookup in findProvider; configure never rebases it onto
     * a provider URI.
     */
    private final ApiClient sessionApiClient;
    @Reference
    private DataCenterProvider dataCenterProvider;
    @Reference(name = "analyzer.software.swinfo")
    private Analyzer analyzer;
    @Reference(name = "endpoint.resolver.content-delivery")
    private EndpointResolver contentDeliveryEndpointResolver;
    @Reference(name = "endpoint.resolver.olympus")
    private EndpointResolver olympusEndpointResolver;
    @Reference
    private CorrelationKey correlationKey;
    @Reference
    private ProviderInformationSupplier providerInformationSupplier;
    @Reference(name = "default.http.header.authentication.factory")
    private HttpHeaderAuthenticatorFactory httpHeaderAuthenticatorFactory;
    @Reference
    private HttpUploaderFactory uploaderFactory;
    @Reference
    private TransportLoggerFactory transportLoggerFactory;
    /**
     * Built over contentDeliveryApiClient in configureApiClients and built again in configure
     * after rebasing; upload code reads it and never creates it.
     */
    private SoftwareHttpReservationService reservationService;
    /**
     * Always holds the same object as reservationService, seen through its metrics interface.
     */
    private MetricsAndLoggingService metricsAndLoggingService;
    /**
     * Root folder for reservation tracking files under the local config home; it is used only when
     * the primary file is uploaded.
     */
    private final Path trackingFileRootPath = CoreFileUtil.localConfigHome().toPath().resolve("upload-tracking-files");
    private TransportLogger transportLogger;
    /**
     * Stays null when an API key or web token option is present, because configure returns before
     * the provider lookup.
     */
    private String providerPublicId;
    /**
     * Set by analyze to the first entry of getFileInfos(); determineUTI changes it and upload
     * sends it as the main asset.
     */
    private FileWrapper primaryFileWrapper;
    /**
     * Cached analysis outcome, failed ones included; once prepare stores it here, later analyze
     * calls return it without running the analyzer again.
     */
    private Result<AnalyzerResult, AnalysisException> analyzerResult;
    /**
     * Build record chosen or created by prepare; uploadFileWrapper and findBuildDeliveryFiles
     * check that it is set, and complete reads its id.
     */
    private Build build;
    private List<BuildDeliveryFile> buildDeliveryFiles; // assigned during prepare, then successively updated during the upload process

    /**
     * The clients start with no base URI or interceptor; configure must run before any request is
     * sent.
     */
    public SoftwareUploader() {
        super();
        appstoreConnectApiClient = new ApiClient();
        contentDeliveryApiClient = new ApiClient();
        sessionApiClient = new ApiClient();
    }

    /**
     * Sets base URIs from the data center, installs the header interceptors and timeouts, and
     * builds reservationService over the content delivery client.
     */
    private void configureApiClients() {
        appstoreConnectApiClient.updateBaseUri(SoftwareEndpoint.AppStoreConnect.baseUri(dataCenterProvider));
        contentDeliveryApiClient.updateBaseUri(contentDeliveryEndpointResolver.baseUri(dataCenterProvider));
        sessionApiClient.updateBaseUri(olympusEndpointResolver.baseUri(dataCenterProvider));

        final var requestInterceptor = httpHeaderAuthenticatorFactory.javaHttpRequestInterceptor();
        // The http.agent system property overrides the default User-Agent, and every one of the
        // three clients sends that same value.
        final var userAgent = System.getProperty("http.agent", "iTMSTransporter/SoftwareUploader/Java");

        // The correlation key and User-Agent are set first, and the authentication interceptor
        // runs last on the same builder.
        final Consumer<HttpRequest.Builder> noIrisClientRequestInterceptor = requestBuilder -> {
            correlationKey.setOnRequest(requestBuilder);
            requestBuilder.setHeader("User-Agent", userAgent);
            requestInterceptor.accept(requestBuilder);
        };
        contentDeliveryApiClient.setRequestInterceptor(noIrisClientRequestInterceptor);

        // Same steps as above plus the audience header; this one interceptor instance is shared by
        // the app lookup client and the session client.
        final Consumer<HttpRequest.Builder> contentDeliveryIrisClientRequestInterceptor = requestBuilder -> {
            correlationKey.setOnRequest(requestBuilder);
            // header adds a value, unlike setHeader which replaces one; each request gets a new
            // builder, so the audience header appears once.
            requestBuilder.header("x-iris-client-audience", "contentDelivery");
            requestBuilder.setHeader("User-Agent", userAgent);
            requestInterceptor.accept(requestBuilder);
        };
        appstoreConnectApiClient.setRequestInterceptor(contentDeliveryIrisClientRequestInterceptor);
        sessionApiClient.setRequestInterceptor(contentDeliveryIrisClientRequestInterceptor);

        // A fifteen-minute read timeout on all three clients covers slow responses such as large
        // uploads and build creation.
        Stream.of(appstoreConnectApiClient, contentDeliveryApiClient, sessionApiClient)
                .forEach(apiClient -> apiClient.setReadTimeout(Duration.ofMinutes(15)));

        reservationService = new SoftwareHttpReservationService(contentDeliveryApiClient);
        metricsAndLoggingService = reservationService;
    }

    /**
     * Fails only when the logger cannot be created or the provider id cannot be resolved; with an
     * API key or web token it succeeds without any provider-scoped URI.
     */
    @Nonnull
    @Override
    public Result<?, UploadException> configure() {
        configureApiClients();
        try {
            // A random UUID names the log, so each configured uploader writes a separate one; on
            // failure nothing has been logged yet.
            transportLogger = transportLoggerFactory.make(UUID.randomUUID().toString());
        } catch (IOException iox) {
            return new UploadException("Could not configure the transport logger.", iox).intoResult();
        }
        transportLogger.info(TransportLogger.LogDest.ALL, "Configuring the software uploader...");
        if (OptionName.APIKey.getPropertyValue().isPresent() || OptionName.JSONWebToken.getPropertyValue().isPresent()) {
            return Result.ok();
        }
        try {
            // A public id from the supplier wins; findProvider, which queries the session client,
            // runs only when the supplier returns none.
            providerInformationSupplier.getPublicId().ifPresent(id -> providerPublicId = id);
            if (null == providerPublicId) {
                providerPublicId = findProvider();
            }
            // Rebasing changes the clients in place; the session client keeps its plain olympus
            // base URI.
            appstoreConnectApiClient.updateBaseUri(SoftwareEndpoint.AppStoreConnect.providerUri(dataCenterProvider, providerPublicId));
            contentDeliveryApiClient.updateBaseUri(contentDeliveryEndpointResolver.providerUri(dataCenterProvider, providerPublicId));

            // A new reservation service and metrics reference are built over the rebased content
            // delivery client, replacing the ones from configureApiClients.
            reservationService = new SoftwareHttpReservationService(contentDeliveryApiClient);
            metricsAndLoggingService = reservationService;
            return Result.ok();
        } catch (UploadException uploadException) {
            return uploadException.intoResult();
        } catch (RuntimeException runtimeException) {
            final var cause = runtimeException.getCause();
            if (cause instanceof CredentialProviderException) {
                return new UploadException(cause.getMessage()).intoResult();
            }
            return new UploadException(cause.getMessage(), cause).intoResult();
        }
    }

    /**
     * Returns the cached id when one is set; otherwise asks for the actor collection with its
     * providers included and matches the configured short name. The match ignores case and accepts
     * either the provider short name or its developer team id, so "abc" matches a provider whose
     * team id is "ABC". The first match wins.
     */
    @Nonnull
    private String findProvider() throws UploadException {
        if (null != providerPublicId) {
            return providerPublicId;
        }
        transportLogger.info(TransportLogger.LogDest.ALL,"Looking up provider information...");
        final var actorApi = new ActorsApi(sessionApiClient);
        try {
            final var request = ActorsApi.ActorsGetCollectionApiRequest.newBuilder()
                    .include(List.of("provider"))
                    .build();
            final var results = actorApi.actorsGetCollection(request);
            // With no short name configured, the error tells the user which command-line option to
            // supply.
            final var shortName = providerInformationSupplier.getShortName()
                    .orElseThrow(() -> new UploadException(
                            "Cannot obtain the content provider public id. " + "Please specify a provider short name using the -" +
                                    OptionName.ASCProvider.getPropertyKey() + " option."));
            // A null included list, or a list with no matching Provider, ends in the same
            // not-found exception below.
            final List<ActorsResponseIncludedInner> data = results.getIncluded();
            if (null != data) {
                final var optProvider = data.stream()
                        .map(ActorsResponseIncludedInner::getActualInstance)
                        .filter(x -> x instanceof Provider)
                        .map(x -> (Provider)x)
                        .filter(provider -> {
                            final var attributes = provider.getAttributes();
                            if (null == attributes) return false;
                            return shortName.equalsIgnoreCase(attributes.getShortName()) ||
                                    shortName.equalsIgnoreCase(attributes.getDeveloperTeamId());
                        }).findFirst();
                if (optProvider.isPresent()) {
                    return optProvider.get().getId();
                }
            }
            throw new UploadException("could not find a provider public id");
        } catch (ApiException apiException) {
            // Only the API message is kept; the ApiException is not attached as the cause.
            throw new UploadException("could not find a provider public id: " + apiException.getMessage());
        }
    }

    /**
     * Requires non-empty file infos. It analyzes the package, reads the bundle id and platform
     * name from the analyzer's otherInfo, finds the app record, and sets build and
     * buildDeliveryFiles. Each failure becomes a failed Result instead of an exception.
     */
    @Nonnull
    @Override
    public Result<?, UploadException> prepare() {
        ParamCheck.requireNonNullNonEmpty(getFileInfos(), "getFileInfos()");
        // Stores the result in the field, so a failed analysis is cached too and is returned by
        // any later analyze call.
        analyzerResult = analyze();
        if (analyzerResult.didFail()) {
            final var ex = analyzerResult.getException();
            return new UploadException(ex.getMessage(), ex).intoResult();
        }

        final var appsApi = new AppsApi(appstoreConnectApiClient);
        final var buildsApi = new BuildsApi(contentDeliveryApiClient);

        try {
            // safe to unwrap because the analyzer result failure condition was checked above
            final AnalyzerResult analyzerResult = this.analyzerResult.getResult().orElseThrow();
            // Must run before upload, which sends primaryFileWrapper with the type tag and asset
            // type set here.
            determineUTI(analyzerResult);

            final var bundleInfo = analyzerResult.otherInfo;
            final String bundleId = (String) bundleInfo.get("bundle-identifier");
            if (null == bundleId) return new UploadException("Could not determine the bundle identifier.").intoResult();
            final String platformDisplayName = (String) bundleInfo.get("platform-display-name");
            if (null == platformDisplayName) return new UploadException("Could not determine the platform type.").intoResult();
            // An unknown display name throws PlatformResolver.Exception, which the catch below
            // reports as an unresolved platform.
            final Platform platform = new DefaultPlatformResolver().resolvePlatform(platformDisplayName);
            final var lookupAppByBundleId = AppsApi.AppsGetCollectionApiRequest.newBuilder()
                    .filterBundleId(List.of(bundleId))
                    .build();
            final var lookupAppResponse = appsApi.appsGetCollection(lookupAppByBundleId);
            // Only an app whose own bundle id equals bundleId, ignoring case, is accepted; an
            // empty response or no match throws an UploadException, which is returned as a failed
            // Result.
            final var app = lookupAppResponse.getData().stream().filter(anApp -> {
                final var attrs = anApp.getAttributes(); // return false on null
                if (null == attrs) return false;
                return bundleId.equalsIgnoreCase(attrs.getBundleId());
            }).findFirst().orElseThrow(() -> new UploadException("Could not find an application record with bundleId: " + bundleId + "."));
            final String bundleVersion = (String) bundleInfo.get("CFBundleVersion");

            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case, so by default an existing build is reused.
            final boolean allowRedundantBinaries = Boolean.getBoolean("rest.software.upload.allowRedundantBinaries");
            if (!allowRedundantBinaries) {
                // Reusing the build also reloads its delivery files, which lets upload skip files
                // already delivered or resume reserved ones.
                final var existingBuild = findExistingBuild(buildsApi, app, platform, bundleId, bundleVersion);
                if (existingBuild.isPresent()) {
                    build = existingBuild.get();
                    reservationService.setBuild(build);
                    buildDeliveryFiles = findBuildDeliveryFiles(buildsApi);
                    return Result.ok();
                }
            }
            final String bundleShortVersion = (String) bundleInfo.get("CFBundleShortVersionString");
            // The new build carries the short version, bundle version and platform, and is linked
            // to the app record through its id with type APPS.
            final var createRequest = BuildsApi.BuildsCreateInstanceApiRequest.newBuilder()
                    .buildCreateRequest(new BuildCreateRequest().data(
                                    new BuildCreateRequestData()
                                            .type(BuildCreateRequestData.TypeEnum.BUILDS)
                                            .attributes(new BuildCreateRequestDataAttributes()
                                                    .cfBundleShortVersionString(bundleShortVersion)
                                                    .cfBundleVersion(bundleVersion)
                                                    .platform(platform)
                                            )
                                            .relationships(new BuildCreateRequestDataRelationships().app(
                                                    new BuildCreateRequestDataRelationshipsApp().data(
                                                            new BuildRelationshipsAppData()
                                                                    .id(app.getId())
                                                                    .type(BuildRelationshipsAppData.TypeEnum.APPS)
                                                    )
                                            )))
                    ).build();
            final var createResponse = buildsApi.buildsCreateInstance(createRequest);
            build = createResponse.getData();
            reservationService.setBuild(build);
            // A new build has no delivery files, so upload sees no asset description and sends the
            // analysis file first.
            buildDeliveryFiles = new ArrayList<>();
            return Result.ok();
        } catch (PlatformResolver.Exception prx) {
            return new UploadException("Could not resolve the software platform: " + prx.getMessage(), prx).intoResult();
        } catch (UploadException exception) {
            return exception.intoResult();
        } catch (ApiException exception) {
            return new UploadException("Could not create build record: " + exception.getMessage(), exception).intoResult();
        }
    }

    /**
     * The extension match ignores case: "App.IPA" gets the ipa type tag and "x.pkg" the pkg tag,
     * while other extensions keep whatever tag the wrapper already had. The asset type is set to
     * ASSET for any extension.
     */
    private void determineUTI(@Nonnull AnalyzerResult swinfoResult) {
        final var extension = FilenameUtils.getExtension(primaryFileWrapper.getFileName());
        if (extension.equalsIgnoreCase("ipa")) {
            primaryFileWrapper.setUti("com.apple.ipa");
        } else if (extension.equalsIgnoreCase("pkg")) {
            primaryFileWrapper.setUti("com.apple.pkg");
        }
        primaryFileWrapper.put("assetType", BuildDeliveryAssetType.ASSET);
    }

    /**
     * Needs the injected analyzer and a logger from configure. Only the first file info is checked
     * and analyzed; a missing path, a path that is not a regular file, or an empty list gives a
     * failed result with no analyzer call.
     */
    @Nonnull
    @Override
    public Result<AnalyzerResult, AnalysisException> analyze() {
        ParamCheck.requirePreviouslySet(analyzer, "analyzer");
        if (null != analyzerResult) {
            return analyzerResult;
        }
        transportLogger.info(TransportLogger.LogDest.ALL,"Performing software analysis...");
        // only pay attention to the first file in the file infos for a software package
        final var fileInfo = getFileInfos().stream().findFirst();
        if (fileInfo.isPresent()) {
            primaryFileWrapper = fileInfo.get();
            final var path = primaryFileWrapper.getPath();
            if (!Files.exists(path)) {
                return new AnalysisException(path + " does not exist").intoResult();
            } else if (!Files.isRegularFile(path)) {
                return new AnalysisException(path + " is not a regular file").intoResult();
            }
            return analyzer.analyze(primaryFileWrapper);
        }
        return new AnalysisException("nothing to analyze").intoResult();
    }

    /**
     * A delivery file with null attributes never matches, so it is treated as neither the asset
     * nor the asset description.
     */
    private Predicate<BuildDeliveryFile> assetTypePredicate(@Nonnull final BuildDeliveryAssetType assetType) {
        ParamCheck.requireNonNull(assetType, "assetType");
        return bdf -> Optional.ofNullable(bdf.getAttributes())
                .map(attrs -> assetType.equals(attrs.getAssetType()))
                .orElse(false);
    }

    /**
     * Needs prepare to have run, since it streams buildDeliveryFiles and uploads against build. It
     * handles the asset description first, then the ASSET delivery file.
     */
    @Nonnull
    @Override
    public Result<?, UploadException> upload() {
        try {
            final var assetDescriptionPredicate = assetTypePredicate(BuildDeliveryAssetType.ASSET_DESCRIPTION);

            Optional<BuildDeliveryFile> optAssetDesc = buildDeliveryFiles.stream()
                    .filter(assetDescriptionPredicate)
                    .findFirst();
            // if there is an asset description and it's in an awaiting upload state
            // or not present needs uploading
            final var awaitingUpload = optAssetDesc.map(BuildDeliveryFile::getAttributes)
                    .map(BuildDeliveryFileAttributes::getAssetDeliveryState)
                    .filter(s2 -> MediaAssetState.StateEnum.AWAITING_UPLOAD.equals(s2.getState()))
                    .isPresent();
            // An asset description in any state other than awaiting upload is not sent again; only
            // its errors are checked below.
            if (optAssetDesc.isEmpty() || awaitingUpload) {
                final Result<?, UploadException> analysisUpload = uploadAnalysisFile(optAssetDesc);
                if (analysisUpload.didFail()) {
                    return analysisUpload;
                }
                // if the analysis file was uploaded, then find the build delivery file for the analysis file
                try {
                    // Reloads the delivery files so the description created by the analysis
                    // upload, with its current state and errors, is visible; a null response keeps
                    // the old list.
                    List<BuildDeliveryFile> bdf = findBuildDeliveryFiles(new BuildsApi(contentDeliveryApiClient));
                    if (null != bdf) {
                        buildDeliveryFiles = bdf;
                        optAssetDesc = buildDeliveryFiles.stream()
                                .filter(assetDescriptionPredicate)
                                .findFirst();
                    }
                } catch (ApiException apix) {
                    return new UploadException(apix.getMessage(), apix).intoResult();
                }
            }

            // have a check for asset errors from the asset description delivery file
            // if there is a check for errors in the asset description then bail
            if (optAssetDesc.isPresent()) {
                final var assetDescBDF = optAssetDesc.get();
                final var state = Optional.ofNullable(assetDescBDF.getAttributes())
                        .map(BuildDeliveryFileAttributes::getAssetDeliveryState);
                // Each error becomes an Error holding a line such as "ERROR ITMS-123: Bad icon"
                // for code 123 and description "Bad icon"; a null state or error list gives an
                // empty Optional.
                final Optional<List<Error>> optErrors = state.map(MediaAssetState::getErrors)
                        .map(mse -> mse.stream().map(mse2 -> "ERROR ITMS-" + mse2.getCode() + ": " + mse2.getDescription()))
                        .map(es -> es.map(Error::new))
                        .map(Stream::toList);
                if (optErrors.isPresent()) {
                    final List<Error> errors = optErrors.get();
                    if (!errors.isEmpty()) {
                        final var uploadException = new UploadException("The software asset that you are uploading has errors:");
                        // The failed Result carries both the summary exception and the per-error
                        // list, so callers can report each one.
                        return Result.fail(uploadException, errors);
                    }
                }
            }
        } catch (UploadException ue) {
            // drop down to the asset upload logic
        }

        // Searches the list as it stands after any reload above.
        final Optional<BuildDeliveryFile> optAsset = buildDeliveryFiles.stream()
                .filter(assetTypePredicate(BuildDeliveryAssetType.ASSET))
                .findFirst();
        if (optAsset.isPresent()) {
            final BuildDeliveryFile asset = optAsset.get();
            final BuildDeliveryFileAttributes attrs = asset.getAttributes();
            if (null != attrs) {
                final MediaAssetState state = attrs.getAssetDeliveryState();
                if (null != state) {
                    // A completed asset ends upload with success and no transfer, so repeating
                    // upload on a finished build only logs a warning.
                    if (MediaAssetState.StateEnum.COMPLETE.equals(state.getState())) {
                        transportLogger.warn(TransportLogger.LogDest.ALL, "The software asset has already been successfully delivered.");
                        return Result.ok();
                    }
                }
            }
        }
        // The matching delivery file, if any, lets uploadFileWrapper add a tracked reservation;
        // true asks it to find or create a tracking file for the primary file.
        return uploadFileWrapper(primaryFileWrapper, optAsset, true);
    }

    /**
     * The analysis file is the first FileWrapper value found in otherInfo, in that map's iteration
     * order; none gives an UploadException that upload catches, which moves it on to the asset
     * upload.
     */
    @Nonnull
    private Result<?, UploadException> uploadAnalysisFile(@Nonnull final Optional<BuildDeliveryFile> deliveryFile) throws UploadException {
        ParamCheck.requireNonNull(deliveryFile, "deliveryFile");
        ParamCheck.requirePreviouslySet(build, "build");
        ParamCheck.requirePreviouslySet(analyzerResult, "analyzerResult");

        final AnalyzerResult swinfoResult = analyzerResult.getResult().orElseThrow(() -> new IllegalStateException("swinfo result was not set"));
        final Map<String, Object> otherInfo = swinfoResult.otherInfo;
        final List<FileWrapper> wrapper = otherInfo.values().stream()
                .filter(o2 -> o2 instanceof FileWrapper)
                .map(o2 -> (FileWrapper) o2)
                .toList();
        final FileWrapper analysisFile = wrapper.stream().findFirst()
                .orElseThrow(() -> new UploadException("The software information file was not found in otherInfo."));
        transportLogger.info(TransportLogger.LogDest.ALL,"Uploading software analysis file...");
        return uploadFileWrapper(analysisFile, deliveryFile, false);
    }

    /**
     * Optionally records the reservation in a tracking file, then sends the file through a fresh
     * HttpUploader that try-with-resources closes. Metrics failures only log a warning; any other
     * exception, during setup or transfer, turns into a failed Result.
     */
    @Nonnull
    private Result<?, UploadException> uploadFileWrapper(
            @Nonnull final FileWrapper fileWrapper,
            @Nonnull final Optional<BuildDeliveryFile> buildDeliveryFile, final boolean createReservationFile) {
        ParamCheck.requireNonNull(fileWrapper, "fileWrapper");
        ParamCheck.requirePreviouslySet(build, "build");
        final var buildId = build.getId();

        Optional<ReservationTrackingFile> reservationTrackingFile;
        if (createReservationFile) {
            try {
                // Keyed by the build id, so repeated runs for the same build find the same
                // tracking file; an IOException means the upload proceeds without one.
                reservationTrackingFile = ReservationTrackingFile.findOrCreate(trackingFileRootPath, "vbtx", buildId, "MD5");
            } catch (IOException iox) {
                reservationTrackingFile = Optional.empty();
            }
        } else {
            reservationTrackingFile = Optional.empty();
        }

        // A reservation is recorded only when there is both a tracking file and an existing
        // delivery file, and only if that delivery file is not already tracked.
        if (reservationTrackingFile.isPresent() && buildDeliveryFile.isPresent()) {
            final ReservationTrackingFile rtf = reservationTrackingFile.get();
            final BuildDeliveryFile bdf = buildDeliveryFile.get();
            final ReservationIdentifiable identifiable = BuildDeliveryFileHelper.intoReservationIdentifiable(bdf);
            final Optional<TrackedReservation> reservation = rtf.findReservation(identifiable);
            if (reservation.isEmpty()) {
                try {
                    final TrackedReservation trackedReservation = TrackedReservation.from(fileWrapper, identifiable);
                    rtf.addReservation(trackedReservation);
                } catch (IOException ioException) {
                    return new UploadException("Could not read file: " + fileWrapper.getFileName(), ioException).intoResult();
                }
            }
        }

        try (final HttpUploader uploader = uploaderFactory.make()) {
            // Build id followed directly by the file extension: build id "B1" and file "app.ipa"
            // give "B1ipa".
            final var newPackageName = buildId + FilenameUtils.getExtension(fileWrapper.getFileName());
            // The package context is rooted at the file's own parent folder, and the single file
            // is added to it.
            final var httpContext = new HttpPackageContext(newPackageName, fileWrapper.getPath().getParent());
            httpContext.setReservationService(reservationService);
            httpContext.addFile(fileWrapper);
            reservationTrackingFile.ifPresent(httpContext::setReservationTrackingFile);

            // The logger is handed to the reservation service and the uploader before upload, so
            // their messages go to this run's log.
            reservationService.setTransportLogger(transportLogger);
            transportLogger.info(TransportLogger.LogDest.ALL,"Starting upload for package {}.", newPackageName);
            uploader.setTransportLogger(transportLogger);
            uploader.upload(httpContext);
            try {
                metricsAndLoggingService.reportTransferMetrics(httpContext, uploader.getThroughputMonitor());
            } catch (ServiceException apix) {
                transportLogger.warn(TransportLogger.LogDest.ALL, apix.getMessage(), apix);
            }
            return Result.ok();
        } catch (Exception exception) {
            return new UploadException("could not upload file: " + fileWrapper.getFileName(), exception).intoResult();
        }
    }

    /**
     * Needs build from prepare. It fetches the build again and succeeds only when processing state
     * equals PROCESSING; null attributes or any other state give a failed Result that includes the
     * returned data.
     */
    @Nonnull
    @Override
    public Result<?, UploadException> complete() {
        final var buildsApi = new BuildsApi(contentDeliveryApiClient);
        final var request = BuildsApi.BuildsGetInstanceApiRequest.newBuilder().id(build.getId()).build();
        try {
            final var result = buildsApi.buildsGetInstance(request);
            final var processingState = result.getData();
            final var attrs = processingState.getAttributes();
            if (null == attrs || !Objects.equals(attrs.getProcessingState(), BuildProcessingState.PROCESSING)) {
                return new UploadException("Upload is not in processing state, please try again. state: " + processingState).intoResult();
            }
            return Result.ok();
        } catch (ApiException e) {
            return new UploadException("Could not check the status of the upload.", e).intoResult();
        }
    }

    /**
     * Closes the transport logger and ignores any close error; when configure never created a
     * logger, it does nothing.
     */
    @Override
    public void close() {
        if (null != transportLogger) {
            try {
                transportLogger.close();
            } catch (Exception e) { /* ignore */ }
        }
    }

    /**
     * Asks for at most 100 builds of this app that have this version and platform, each with up to
     * two delivery files and no delivery notifications. It then keeps the first one whose version
     * attribute equals bundleVersion exactly, with case counting, as a client-side check. An empty
     * Optional means prepare creates a new build.
     */
    private Optional<Build> findExistingBuild(
            @Nonnull final BuildsApi buildsApi, @Nonnull final App app,
            @Nonnull final Platform platform, @Nonnull final String bundleId,
            @Nonnull final String bundleVersion) throws ApiException {
        ParamCheck.requireNonNull(buildsApi, "buildsApi");
        ParamCheck.requireNonNull(app, "app");
        ParamCheck.requireNonNull(platform, "platform");
        ParamCheck.requireNonNull(bundleId, "bundleId");
        ParamCheck.requireNonNull(bundleVersion, "bundleVersion");

        final var existingBuildsRequest = BuildsApi.BuildsGetCollectionApiRequest.newBuilder()
                .filterApp(List.of(app.getId()))
                .filterVersion(List.of(bundleVersion))
                .filterPreReleaseVersionPlatform(List.of(platform.getValue()))
                .limitBuildDeliveryFiles(2)
                .limitDeliveryNotifications(0)
                .limit(100).build();

        final var existingBuildsResponse = buildsApi.buildsGetCollection(existingBuildsRequest);
        return existingBuildsResponse.getData().stream().filter(build -> {
            final var attrs = build.getAttributes();
            if (null == attrs) return false;
            return Objects.equals(attrs.getVersion(), bundleVersion);
        }).findFirst();
    }

    /**
     * Returns the delivery files related to the current build; the list may be null when the
     * response has no data, which upload checks for.
     */
    private List<BuildDeliveryFile> findBuildDeliveryFiles(@Nonnull final BuildsApi buildsApi) throws ApiException {
        ParamCheck.requireNonNull(buildsApi, "buildsApi");
        ParamCheck.requirePreviouslySet(build, "build");

        final var request = BuildsApi.BuildsBuildDeliveryFilesGetToManyRelatedApiRequest.newBuilder().id(build.getId()).build();
        return buildsApi.buildsBuildDeliveryFilesGetToManyRelated(request).getData();
    }
}
