/*
 * Uploads a background asset pack to App Store Connect as an OSGi component, filling the hooks of
 * AppStoreConnectUploader. configure builds the API helper. prepare runs the analyzer, creates the
 * AssetPackUploadContext and resolves the app from -apple_id. analyze finds or creates the asset,
 * its version and the matching upload files, then uploads the manifest. checkAnalysis reloads the
 * manifest upload file and fails on a FAILED delivery state. upload sends the primary file unless
 * it was already delivered, and complete logs the identifiers. The uploadHelper and context fields
 * are null until configure and prepare assign them, and every later step reads them.
 */
package com.apple.transporter.software.assetpack.impl;

import com.apple.transporter.analysis.api.AnalysisException;
import com.apple.transporter.analysis.api.Analyzer;
import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.transport.log.TransportLoggerFactory;
import com.apple.transporter.core.transport.upload.api.UploadException;
import com.apple.transporter.core.transport.upload.api.Uploader;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.iris.asc.backgroundassets.model.AppMediaAssetState;
import com.apple.transporter.iris.asc.backgroundassets.model.AppMediaStateError;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAsset;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFile;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersion;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionState;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;
import com.apple.transporter.software.assetpack.AssetPackAnalyzerExtensions;
import com.apple.transporter.software.common.AppStoreConnectUploader;
import com.apple.transporter.software.common.UploadFileReservationHelper;
import com.apple.transporter.software.common.impl.AppStoreConnectClientConfiguration;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.HttpReservationService;
import com.apple.transporter.transport.http.api.HttpUploaderFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(name = "uploader.software.asset-pack")
public class AssetPackUploader extends AppStoreConnectUploader<BackgroundAssetUploadFile> implements Uploader {

    @Nonnull
    @Override
    public String getName() {
        return "Background Asset Pack Uploader";
    }

    @Reference(target = "(component.name=software.asc-client-configuration)")
    private AppStoreConnectClientConfiguration clientConfiguration;

    @Nonnull
    @Override
    public AppStoreConnectClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    @Reference(target = "(component.name=software.asset-pack.analyzer.aar)")
    private Analyzer analyzer;

    @Override
    @Nonnull
    protected Analyzer getAnalyzer() {
        return analyzer;
    }

    /**
     * The analysis file is declared optional, which matches getAnalysisFilePair returning a null
     * file wrapper when the analyzer found no manifest.
     */
    @Override
    protected boolean requiresAnalysisFile() {
        return false;
    }

    @Nonnull
    @Override
    protected Pair<FileWrapper, BackgroundAssetUploadFile> getAnalysisFilePair(@Nonnull AnalyzerResult analyzerResult) {
        // Pairs the manifest wrapper with the manifest upload file held in the context. Without a
        // manifest wrapper the file side is null, and the upload-file side can also be null if no
        // manifest upload file was matched.
        return context.manifestFileWrapper()
                .map(fw -> Pair.of(fw, context.getManifestUploadFile()))
                .orElse(Pair.of(null, context.getManifestUploadFile()));
    }

    @Reference
    private HttpUploaderFactory uploaderFactory;

    @Nonnull
    @Override
    protected HttpUploaderFactory getUploaderFactory() {
        return uploaderFactory;
    }

    @Reference
    private TransportLoggerFactory transportLoggerFactory;

    @Nonnull
    @Override
    protected TransportLoggerFactory getTransportLoggerFactory() {
        return transportLoggerFactory;
    }

    @Nonnull
    @Override
    protected HttpReservationService getReservationService() {
        // A new service is built on each call around the current context, so it only sees a
        // context after prepare has assigned it.
        return new AssetPackHttpReservationService(getClientConfiguration(), context);
    }

    @Nonnull
    @Override
    protected String getReservationIdentifier() {
        return context.reservationIdentifier();
    }

    private final AssetPackUploadFileReservationHelper reservationHelper = new AssetPackUploadFileReservationHelper();

    @Nonnull
    @Override
    protected UploadFileReservationHelper<BackgroundAssetUploadFile> getUploadFileReservationHelper() {
        return reservationHelper;
    }

    private AssetPackUploadApiHelper uploadHelper;

    private AssetPackUploadContext context;

    @SuppressWarnings("unchecked")
    @Nonnull
    @Override
    public Result<?, UploadException> configure() {
        // The base configuration runs first. If it fails, its result is returned unchanged and no
        // API helper is created.
        Result<?, UploadException> result = super.configure();
        if (result.didFail()) {
            return result;
        }
        // The helper is created from the client configuration, and prepare, analyze,
        // checkAnalysis, upload and complete all call it.
        uploadHelper = new AssetPackUploadApiHelper(getClientConfiguration());
        return Result.ok();
    }

    /**
     * Checks that -apple_id was provided and, if so, looks up the app record with that identifier.
     * The app is added to the AssetPackUploadContext.
     */
    @SuppressWarnings("unchecked")
    @Override
    @Nonnull
    public Result<?, UploadException> prepare() {

        ParamCheck.requireNonNullNonEmpty(getFileInfos(), "getFileInfos()");

        try {
            // The analyzer failure is turned into an UploadException that keeps the message and
            // the cause. The catch below turns it into a failed Result.
            Result<AnalyzerResult, AnalysisException> analyzerResult = runAnalyzer();
            // The referenced analyzer component must also implement AssetPackAnalyzerExtensions,
            // because the context reads all asset and manifest data through that interface.
            this.context = new AssetPackUploadContext((AssetPackAnalyzerExtensions) getAnalyzer(),
                    analyzerResult.orElseThrow(e -> new UploadException(e.getMessage(), e)));

            // An empty value, such as one left by trimming blanks, is treated as absent, so it
            // fails the same way as a missing option.
            String appleId = SysProps.getTrimmedString("apple_id")
                    .flatMap(x -> x.isEmpty() ? Optional.empty() : Optional.of(x))
                    .orElseThrow(() -> new UploadException("The -apple_id command option must be provided."));

            // The Apple ID is stored before the lookup, because getApp receives the context rather
            // than the id.
            context.setAppleId(appleId);

            // setApp runs through map, so the app is stored only when the lookup finds one.
            // Otherwise the error message names the id that was searched for.
            uploadHelper.getApp(context)
                    .map(context::setApp)
                    .orElseThrow(() -> new UploadException("Could not find an application record with the Apple Identifier (-apple_id): " + appleId + "."));

            return Result.ok();
        } catch (ApiException exception) {
            return new UploadException("Could not create build record: " + exception.getMessage(), exception).intoResult();
        } catch (UploadException exception) {
            return exception.intoResult();
        }
    }

    /**
     * The objective of this method is to find, or create the asset, and asset version we might be uploading it to.
     * It then uploads the manifest file (if available from the analyzer result), and returns a Result. If the
     * result has failed, the failure exceptions will be translated, and sent back to the caller.
     */
    @Nonnull
    @Override
    public Result<AnalyzerResult, AnalysisException> analyze(@Nonnull AnalyzerResult analyzerResult) {
        ParamCheck.requireNonNull(analyzerResult, "analyzerResult");
        try {
            // The asset is stored in the context first, because the version lookup and the
            // upload-file matching that follow both take the same context.
            this.context.setAsset(uploadHelper.findOrCreateBackgroundAsset(context));
            uploadHelper.findOrCreateBackgroundAssetVersion(context);
            uploadHelper.findMatchingUploadFiles(context);
            // This only runs when no asset upload file was matched to the current version.
            if (context.getAssetUploadFile() == null) {
                // The current version is reused only when its state is AWAITING_UPLOAD. A missing
                // version, missing attributes or a missing state give FALSE. For example, a
                // version in any other state leads to a new version being created.
                Boolean canUploadToCurrentVersion = Optional.ofNullable(context.getVersion())
                        .flatMap(version -> Optional.ofNullable(version.getAttributes()))
                        .map(BackgroundAssetVersionAttributes::getState)
                        .map(BackgroundAssetVersionState.AWAITING_UPLOAD::equals)
                        .orElse(Boolean.FALSE);
                if (!canUploadToCurrentVersion) {
                    uploadHelper.createBackgroundAssetVersion(context);
                }
            }
        } catch (ApiException apiX) {
            // An API failure here stops analysis before any manifest upload is tried.
            return new AnalysisException(apiX.getMessage(), apiX).intoResult();
        }

        Result<HttpPackageContext, UploadException> uploadResult = uploadAnalysisFile(analyzerResult);
        if (uploadResult.didFail()) {
            UploadException cause = uploadResult.getException();
            AnalysisException analysisException = new AnalysisException(cause.getMessage());
            // The upload failure is reported with its message only, without its cause. Its error
            // list is passed on when present, and null otherwise.
            return Result.fail(analysisException, uploadResult.getErrors().orElse(null));
        }
        return analyzerResult.intoResult();
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    @Override
    protected Result<HttpPackageContext, UploadException> uploadAnalysisFile(@Nonnull AnalyzerResult analyzerResult) {
        // The base manifest upload runs only when no manifest upload file is known yet, or when
        // the known one is still awaiting upload. Otherwise the manifest is treated as already
        // sent.
        if ((null == context.getManifestUploadFile()) || uploadHelper.isAwaitingUpload(context.getManifestUploadFile())) {
            Result<HttpPackageContext, UploadException> result = super.uploadAnalysisFile(analyzerResult);
            if (result.didFail()) {
                return result;
            }
        }
        // Both the skipped case and the successful case return ok with a null context, so the base
        // result's HttpPackageContext is dropped.
        return Result.ok(null);
    }

    @Nonnull
    @Override
    public Result<AnalyzerResult, AnalysisException> checkAnalysis(@Nonnull AnalyzerResult analyzerResult) {
        ParamCheck.requireNonNull(analyzerResult, "analyzerResult");

        // Skip this if there is no manifest file
        if (null == context.getManifestUploadFile()) {
            return analyzerResult.intoResult();
        }

        // Reload the manifest upload file into the context.
        String manifestUploadFileId = context.getManifestUploadFile().getId();
        try {
            // The manifest upload file is fetched again by id, so the delivery state read below
            // reflects the server's current view.
            context.setManifestUploadFile(uploadHelper.getUploadFile(manifestUploadFileId));

            Optional<AppMediaAssetState> optDeliveryState = Optional.ofNullable(context.getManifestUploadFile().getAttributes())
                    .map(BackgroundAssetUploadFileAttributes::getAssetDeliveryState);

            // Warnings are only logged; they never fail the check.
            optDeliveryState.flatMap(deliveryState -> Optional.ofNullable(deliveryState.getWarnings()))
                    .ifPresent(warnings -> {
                        for (AppMediaStateError warning: warnings) {
                            Logger.warn(warning.getDescription());
                        }
                    });

            Optional<AppMediaAssetState.StateEnum> optState = optDeliveryState
                    .map(AppMediaAssetState::getState);

            // Comparing Optionals means only an explicit FAILED state fails. A missing delivery
            // state or state lets the analysis pass.
            if (optState.equals(Optional.of(AppMediaAssetState.StateEnum.FAILED))) {

                // Each server error becomes a java.lang.Error with a formatted message. For
                // example, code 12 with description "bad" gives "ERROR ITMS-12: bad". A null error
                // list is treated as empty.
                Optional<List<Error>> optErrors = optDeliveryState
                        .map(s -> Optional.ofNullable(s.getErrors()).orElse(List.of()).stream()
                                .map(mse -> "ERROR ITMS-" + mse.getCode() + ": " + mse.getDescription())
                                .map(Error::new)
                                .collect(Collectors.toList()));

                if (optErrors.isPresent()) {
                    List<Error> errors = optErrors.get();
                    if (!errors.isEmpty()) {
                        AnalysisException analysisException = new AnalysisException("The asset pack that you are uploading has errors.");
                        return Result.fail(analysisException, errors);
                    }
                }
                // This is reached when the state is FAILED but the error list is null or empty, so
                // the failure carries no per-error details.
                AnalysisException analysisException = new AnalysisException("The asset pack that you are uploading is in the FAILED state, without errors available.");
                return Result.fail(analysisException);
            }
            return analyzerResult.intoResult();
        } catch (ApiException apix) {
            return new AnalysisException(apix.getMessage(), apix).intoResult();
        }
    }

    @Nonnull
    @Override
    public Result<HttpPackageContext, UploadException> upload() {
        BackgroundAssetUploadFile assetUploadFile = context.getAssetUploadFile();
        // An asset that is already delivered is not sent again. The method warns and returns ok
        // with a null context.
        if (uploadHelper.isUploadComplete(assetUploadFile)) {
            transportLogger.warn(TransportLogger.LogDest.ALL, "The background asset has already been successfully delivered.");
            return Result.ok(null);
        }

        return uploadFileWrapper(getPrimaryFileWrapper(), assetUploadFile, true);
    }

    @Nonnull
    @Override
    public Result<?, UploadException> complete() {
        // The header is 39 stars, the 17-character title and 39 more stars, 95 characters in
        // total. The closing line repeats that length in stars.
        final String stars = StringUtil.fillString(39, "*");
        final String middle = " ASSET PACK INFO ";
        final String header = String.format("%s%s%s", stars, middle, stars);

        Logger.info(header);
        // The app, asset and version are read without null checks, so this relies on prepare and
        // analyze having set them.
        Logger.info("APPLE ID: " + context.getApp().getId());
        BackgroundAsset asset = context.getAsset();
        Optional.ofNullable(asset.getAttributes()).ifPresent(attrs -> Logger.info("ASSET PACK ID: " + attrs.getAssetPackIdentifier()));
        Logger.info("ASSET PACK UUID: " + asset.getId());
        BackgroundAssetVersion version = context.getVersion();
        Optional.ofNullable(version.getAttributes()).ifPresent(attrs -> Logger.info("ASSET PACK VERSION: " + attrs.getVersion()));
        Logger.info("ASSET PACK VERSION UUID: " + version.getId());

        try {
            // The upload files are matched again so that the logged ids reflect the server's state
            // after the upload. A failure here only logs a warning, and complete still succeeds.
            uploadHelper.findMatchingUploadFiles(context);
            if (null != context.getManifestUploadFile()) {
                Logger.info("MANIFEST UPLOAD FILE UUID: " + context.getManifestUploadFile().getId());
            } else {
                Logger.info("MANIFEST UPLOAD FILE UUID: " + "NO MANIFEST UPLOAD FILE");
            }
            if (null != context.getAssetUploadFile()) {
                Logger.info("ASSET PACK UPLOAD FILE UUID: " + context.getAssetUploadFile().getId());
            } else {
                Logger.info("ASSET PACK UPLOAD FILE UUID: " + "NO ASSET UPLOAD FILE");
            }
        } catch (ApiException e) {
            Logger.warn("Could not refresh the upload file information: " + e.getMessage());
        }

        Logger.info(StringUtil.fillString(header.length(), "*"));

        return Result.ok();
    }

}
