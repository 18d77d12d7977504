/*
 * Manages upload reservations for background asset files through the upload files API, driven by
 * the version and matched upload files held in the shared upload context. Create posts one upload
 * file per local file, linked to the context's version, and then patches the new file's source
 * checksum onto it. Get fetches upload files by id and pairs each one with the package file of the
 * same name. Commit marks each committable reservation as uploaded and counts it as done only when
 * the returned delivery state is upload-complete or complete. Logging does nothing until a logger
 * is set, and the context's version must be present before create or commit run.
 */
package com.apple.transporter.software.assetpack.impl;

import static com.apple.transporter.params.api.ParamCheck.requireNonNull;
import static com.apple.transporter.params.api.ParamCheck.requireNonNullNonEmpty;

import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.transport.reservations.ReservationIdentifiable;
import com.apple.transporter.core.transport.reservations.ReservationTrackingFile;
import com.apple.transporter.iris.asc.backgroundassets.api.BackgroundAssetUploadFilesApi;
import com.apple.transporter.iris.asc.backgroundassets.model.AppMediaAssetState;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFile;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileCreateRequest;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileCreateRequestData;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileCreateRequestDataAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileCreateRequestDataRelationships;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileCreateRequestDataRelationshipsBackgroundAssetVersion;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileUpdateRequest;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileUpdateRequestData;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileUpdateRequestDataAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionAttributes;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersionData;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.results.api.ServiceErrorCollector;
import com.apple.transporter.results.api.ServiceException;
import com.apple.transporter.software.common.impl.AppStoreConnectClientConfiguration;
import com.apple.transporter.software.common.impl.ErrorWrapper;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.HttpReservation;
import com.apple.transporter.transport.http.api.HttpReservationService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
The AssetPackHttpReservationService is the class implementation
to determine how HttpReservation instances are to be created, retrieved,
and committed to the ASC servers.
 */
public class AssetPackHttpReservationService implements HttpReservationService {

    /*
    This is the relevant AssetPack API for CRUD operations
    that we need to interact with.
     */
    private final BackgroundAssetUploadFilesApi uploadFilesApi;

    /**
     * Supplies the version that every created upload file is linked to, and holds the matched
     * asset and manifest upload files that patchChecksum replaces with the server's updated copy
     * when the ids match.
     */
    private final AssetPackUploadContext uploadContext;

    /**
     * Used only to parse the error body of an ApiException into service errors through
     * ErrorWrapper.
     */
    private final ObjectMapper objectMapper;

    /**
     * Not final and null until setTransportLogger is called; while it is null, the info, warn and
     * error helpers drop their messages.
     */
    private TransportLogger transportLogger;

    public AssetPackHttpReservationService(@Nonnull AppStoreConnectClientConfiguration clientConfiguration,
                                           @Nonnull AssetPackUploadContext uploadContext) {
        requireNonNull(clientConfiguration, "clientConfiguration");
        // The API is built once from the configuration's content delivery client, and every
        // create, get, update and commit request goes through it.
        uploadFilesApi = new BackgroundAssetUploadFilesApi(clientConfiguration.getContentDeliveryApiClient());
        this.uploadContext = requireNonNull(uploadContext, "uploadContext");
        objectMapper = new ObjectMapper();
    }

    @Override
    public void setTransportLogger(@Nullable TransportLogger transportLogger) {
        this.transportLogger = transportLogger;
    }

    /**
     * Wrapping the logger in an Optional makes a call made before the setter, or after it was set
     * to null, a silent no-op; messages go to every log destination.
     */
    public void info(@Nonnull String msg, Object... objects) {
        Optional.ofNullable(transportLogger).ifPresent(tl -> tl.info(TransportLogger.LogDest.ALL, msg, objects));
    }

    public void warn(@Nonnull String msg, Object... objects) {
        Optional.ofNullable(transportLogger).ifPresent(tl -> tl.warn(TransportLogger.LogDest.ALL, msg, objects));
    }

    public void error(@Nonnull String msg, Object... objects) {
        Optional.ofNullable(transportLogger).ifPresent(tl -> tl.error(TransportLogger.LogDest.ALL, msg, objects));
    }

    /*
    We can always find reservations based on the uploadId, which we receive
    back from the backend service.
     */
    @Override
    public boolean canFindReservationsWithoutId() {
        return true;
    }

    /*
    This method implements the create a reservation functions of our CRUD operations.
     */
    @Nonnull
    @Override
    public List<HttpReservation> create(@Nonnull HttpPackageContext httpPackageContext,
                                        @Nonnull List<FileWrapper> fileList) throws ServiceException {
        requireNonNull(httpPackageContext, "httpPackageContext");
        // An empty file list is rejected before any request is sent, so create never returns an
        // empty list.
        requireNonNullNonEmpty(fileList, "fileList");

        List<HttpReservation> result = new ArrayList<>();

        // getVersion must return a non-null version; its id is read once and placed in the
        // relationship of every create request in the loop.
        String versionId = uploadContext.getVersion().getId();
        info("Creating reservations for version: {}", versionId);

        // Files are handled one at a time, each create followed at once by its checksum patch; the
        // first failure throws out of the loop, and the reservations built so far are not
        // returned.
        for (FileWrapper fileWrapper : fileList) {
            fileWrapper.removeProgressLogger();

            try {
                String fileName = fileWrapper.getFileName();
                /*
                Map the file's UTI to the asset type of the
                BackgroundAssetUploadFile to create, from which the
                corresponding BackgroundAssetUploadFileHttpReservation is built.
                 */
                String uti = fileWrapper.getUTI();
                // Only these two UTIs are accepted; any other throws IllegalStateException, which
                // the generic catch turns into a ServiceException carrying the "Unknown UTI"
                // message.
                BackgroundAssetUploadFileCreateRequestDataAttributes.AssetTypeEnum assetTypeEnum = switch (uti) {
                    case "com.apple.archive" -> BackgroundAssetUploadFileCreateRequestDataAttributes.AssetTypeEnum.ASSET;
                    case "public.json" -> BackgroundAssetUploadFileCreateRequestDataAttributes.AssetTypeEnum.MANIFEST;
                    default ->
                            throw new IllegalStateException("Unknown UTI: " + uti + " for file: " + fileName);
                };

                // The digest bytes are rendered as lowercase hex with no separators, e.g. bytes
                // 0x0a, 0xff give "0aff"; this string is what patchChecksum sends as the source
                // file checksum.
                String sourceFileChecksum = Optional.of(fileWrapper.getDigest())
                        .map(bytes -> HexFormat.of().formatHex(bytes))
                        .orElseThrow(() -> {
                            var ex = new Exception("Could not perform the checksum calculation" +
                                    " on file: " + fileName);
                            return new ServiceException(ex.getMessage(), ex);
                        });

                // The size is sent as the declared fileSize in the create attributes.
                long fileSize = fileWrapper.getFileSize();

                //Take the attributes and use them to create a payload
                //to send to the ASC web services.
                var createRequestDataAttributes = new BackgroundAssetUploadFileCreateRequestDataAttributes()
                        .assetType(assetTypeEnum)
                        .fileName(fileWrapper.getFileName())
                        .fileSize(fileSize);


                info("Creating Background Asset Upload reservation for file: {}",
                        fileName);

                // We need to create an apiRequest of a known type so that we can call the appropriate method
                BackgroundAssetUploadFilesApi.BackgroundAssetUploadFilesCreateInstanceApiRequest createAssetUploadFileReq =
                        BackgroundAssetUploadFilesApi.BackgroundAssetUploadFilesCreateInstanceApiRequest
                                .newBuilder()
                                .backgroundAssetUploadFileCreateRequest(
                                        new BackgroundAssetUploadFileCreateRequest()
                                                .data(
                                                        new BackgroundAssetUploadFileCreateRequestData()
                                                                .type(BackgroundAssetUploadFileCreateRequestData.TypeEnum.BACKGROUND_ASSET_UPLOAD_FILES)
                                                                .attributes(createRequestDataAttributes)
                                                                .relationships(
                                                                        new BackgroundAssetUploadFileCreateRequestDataRelationships()
                                                                                .backgroundAssetVersion(
                                                                                        new BackgroundAssetUploadFileCreateRequestDataRelationshipsBackgroundAssetVersion()
                                                                                                .data(
                                                                                                        new BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersionData()
                                                                                                                .type(BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersionData.TypeEnum.BACKGROUND_ASSET_VERSIONS)
                                                                                                                .id(versionId)))))).build();


                // The response data carries the server-assigned upload file id and attributes,
                // which the reservation wraps.
                BackgroundAssetUploadFileResponse createAssetUploadFileResp = uploadFilesApi.backgroundAssetUploadFilesCreateInstance(createAssetUploadFileReq);

                BackgroundAssetUploadFile uploadFile = createAssetUploadFileResp.getData();

                // The reservation pairs the local file with the server's upload file, and its
                // reservation id comes from that upload file.
                HttpReservation httpReservation = new BackgroundAssetUploadFileHttpReservation(fileWrapper, uploadFile);

                result.add(httpReservation);
                // The checksum is sent in a separate update because the create attributes carry
                // only type, name and size; a failure here throws a ServiceException that the
                // catch below passes on unchanged.
                patchChecksum(uploadFile, sourceFileChecksum);

            } catch (ApiException apix) {
                // API failures are turned into service errors parsed from the response body.
                var errors = ErrorWrapper.extractErrors(objectMapper, apix);
                throw new ServiceException("Could not create background asset upload file", errors);
            } catch (ServiceException sx) {
                // Rethrown as is, so that the generic Exception catch below does not wrap it a
                // second time and lose its errors.
                throw sx;
            } catch (Exception ex) {
                // Any other failure, such as the unknown UTI case, is wrapped with its own
                // message.
                throw new ServiceException(ex.getMessage(), ex);
            }
        }

        return result;
    }

    /*
    This function patches the checksum on the file we create with
    the API, and refreshes the matching upload file held by the
    upload context.
     */
    private void patchChecksum(@Nonnull BackgroundAssetUploadFile backgroundAssetUploadFile,
                               @Nonnull String checksum) throws ServiceException {

        // Builds an update request that carries the id both in the path and in the body, with only
        // sourceFileChecksum set, so no other attribute is changed.
        requireNonNull(backgroundAssetUploadFile, "backgroundAssetUploadFile");

        String uploadFileId = backgroundAssetUploadFile.getId();

        var request = BackgroundAssetUploadFilesApi.BackgroundAssetUploadFilesUpdateInstanceApiRequest.newBuilder()
                .id(uploadFileId)
                .backgroundAssetUploadFileUpdateRequest(
                        new BackgroundAssetUploadFileUpdateRequest()
                                .data(
                                        new BackgroundAssetUploadFileUpdateRequestData()
                                                .id(uploadFileId)
                                                .type(BackgroundAssetUploadFileUpdateRequestData.TypeEnum.BACKGROUND_ASSET_UPLOAD_FILES)
                                                .attributes(
                                                        new BackgroundAssetUploadFileUpdateRequestDataAttributes()
                                                                .sourceFileChecksum(checksum))))
                .build();

        try {
            BackgroundAssetUploadFileResponse response = uploadFilesApi.backgroundAssetUploadFilesUpdateInstance(request);

            BackgroundAssetUploadFile uploadFile = response.getData();

            // The context's asset upload file is replaced with the updated copy only when its id
            // equals the patched id; otherwise the context is left untouched.
            Optional.ofNullable(uploadContext.getAssetUploadFile())
                    .map(BackgroundAssetUploadFile::getId)
                    .filter(id -> id.equals(uploadFileId))
                    .ifPresent(id -> uploadContext.setAssetUploadFile(uploadFile));

            // Same rule for the manifest slot; both checks run, but each slot is replaced only on
            // an id match.
            Optional.ofNullable(uploadContext.getManifestUploadFile())
                    .map(BackgroundAssetUploadFile::getId)
                    .filter(id -> id.equals(uploadFileId))
                    .ifPresent(id -> uploadContext.setManifestUploadFile(uploadFile));
        } catch (ApiException apix) {
            var errors = ErrorWrapper.extractErrors(objectMapper, apix);
            throw new ServiceException("Could not update the background asset upload file.", errors);
        }
    }


    /*
    The get function simply finds a BackgroundAssetUploadFile
    using the list of Ids passed to it, and returns a
    collection of HttpReservation instances.
     */
    @Nonnull
    @Override
    public List<HttpReservation> get(@Nonnull HttpPackageContext httpPackageContext,
                                     @Nonnull List<ReservationIdentifiable> reservationIds) throws ServiceException {
        requireNonNull(httpPackageContext, "httpPackageContext");
        // Only null is rejected here; an empty id list sends no requests and returns an empty
        // list.
        requireNonNull(reservationIds, "reservationIds");

        List<String> uploadFileIdentifiers = reservationIds.stream()
                .map(ReservationIdentifiable::getReservationId)
                .collect(Collectors.toList());

        info("Getting background asset upload files for identifiers: {}", uploadFileIdentifiers);

        try {
            List<HttpReservation> results = new ArrayList<>();
            // One GET request is sent per id, in the given order, so the results keep the order of
            // reservationIds.
            for (String uploadId : uploadFileIdentifiers) {
                var request = BackgroundAssetUploadFilesApi.BackgroundAssetUploadFilesGetInstanceApiRequest.newBuilder()
                        .id(uploadId)
                        .build();

                BackgroundAssetUploadFileResponse response = uploadFilesApi.backgroundAssetUploadFilesGetInstance(request);

                BackgroundAssetUploadFile uploadFile = response.getData();

                // The upload file's fileName is compared with each package file's name, and the
                // first match wins; null attributes or no matching name throw
                // IllegalStateException, which is not caught here and leaves the method unchecked.
                BackgroundAssetUploadFileHttpReservation result = Optional.ofNullable(uploadFile.getAttributes())
                        .flatMap(attrs -> httpPackageContext.getFiles().stream()
                                .filter(fileWrapper -> Objects.equals(attrs.getFileName(), fileWrapper.getFileName()))
                                .findFirst())
                        .map(fileWrapper -> new BackgroundAssetUploadFileHttpReservation(fileWrapper, uploadFile))
                        .orElseThrow(() -> new IllegalStateException("Could not find a matching fileWrapper for id: " + uploadId));

                results.add(result);
            }

            // Every id yields exactly one reservation or the method throws, so the result has the
            // same size as reservationIds.
            return results;
        } catch (ApiException apix) {
            var errors = ErrorWrapper.extractErrors(objectMapper, apix);
            // Any API failure on any id aborts the whole lookup, and reservations fetched before
            // it are dropped.
            throw new ServiceException("Could not get the reservations.", errors);
        }
    }

    /*
    Delegates to the default implementation supplied by
    HttpReservationService.
     */
    @Override
    public Optional<List<HttpReservation>> getReservations(@Nonnull HttpPackageContext context,
                                                           @Nonnull ReservationTrackingFile reservationTrackingFile) throws ServiceException {

        return HttpReservationService.super.getReservations(context, reservationTrackingFile);
    }

    /*
    Once the upload has completed, we need to return a boolean
    indicating the success or failure of committing all of the uploads.
     */
    @Override
    public boolean commit(@Nonnull HttpPackageContext httpPackageContext,
                          @Nonnull List<HttpReservation> reservations) throws ServiceException {
        // Sanity checks
        requireNonNull(httpPackageContext, "httpPackageContext");
        // An empty list is rejected up front, so the success count below is never compared against
        // zero.
        requireNonNullNonEmpty(reservations, "reservations");

        String assetPackID = uploadContext.assetPackID();
        // The version label is used only in log messages; it falls back to "Unknown-Version" when
        // the version's attributes are absent or their version is null.
        String versionNumber = (String) Optional.ofNullable(uploadContext.getVersion().getAttributes())
                .map(BackgroundAssetVersionAttributes::getVersion)
                .orElse("Unknown-Version");

        // Look at each given reservation and see if it's good to commit.
        int commitCount = 0;
        // commitCount counts only reservations whose commit returned true, and the loop goes on
        // after skipped or unconfirmed ones.
        for (final HttpReservation reservation : reservations) {
            final String reservationId = reservation.getReservationId();
            // A reservation that cannot commit is logged as an error and not counted, so the
            // method will return false, but later reservations are still tried.
            if (reservation.canCommit()) {

                // Commit the reservation, and get back the status.
                info("Committing reservation for background asset: {} / {} / {} / {}",
                        assetPackID, versionNumber, reservation.getFileName(), reservationId);

                try {
                    // Calls the private overload, which sends uploaded=true and reports whether
                    // the returned delivery state is upload-complete or complete.
                    boolean committed = commit(reservationId);
                    // When committed is false, no commit status is set and nothing is logged, and
                    // the reservation simply goes uncounted.
                    if (committed) {
                        reservation.setCommitStatus(HttpReservation.CommitStatus.SUCCESSFUL);
                        commitCount++;
                        info("Commit successful for background asset: {} / {} / {} / {}",
                                assetPackID, versionNumber, reservation.getFileName(), reservationId);
                    }
                } catch (ServiceException sx) {
                    // The commit failed, but we need to know what exactly caused it.
                    reservation.setCommitStatus(HttpReservation.CommitStatus.FAILED);
                    // The service errors are copied onto the reservation before rethrowing, so the
                    // caller can see which file failed and why; the cast requires the reservation
                    // to implement ServiceErrorCollector.
                    sx.getErrors().orElse(List.of()).forEach(((ServiceErrorCollector) reservation)::addServiceError);
                    error("Commit failed for background asset: {} / {} / {} / {}",
                            assetPackID, versionNumber, reservation.getFileName(), reservationId);
                    // Rethrowing stops the loop, so the reservations after this one are never
                    // attempted.
                    throw sx;
                } catch (Exception e) {
                    // Other failures, such as the null-attributes IllegalStateException from the
                    // overload, are wrapped without setting a FAILED status on the reservation.
                    throw new ServiceException(e.getMessage(), e);
                }

            } else {
                error("Cannot commit reservation for background asset: {} / {} / {} / {}",
                        assetPackID, versionNumber, reservation.getFileName(), reservationId);
            }
        }

        // True only if every reservation was committed; for example, three reservations with one
        // skipped as not committable give 2 != 3, so the result is false.
        return commitCount == reservations.size();
    }

    /**
     * Marks one upload file as uploaded and returns true only if the server's reply shows an
     * upload-complete or complete delivery state.
     */
    private boolean commit(@Nonnull String uploadId) throws ServiceException {
        var request = BackgroundAssetUploadFilesApi.BackgroundAssetUploadFilesUpdateInstanceApiRequest.newBuilder()
                .id(uploadId)
                .backgroundAssetUploadFileUpdateRequest(
                        new BackgroundAssetUploadFileUpdateRequest()
                                .data(
                                        new BackgroundAssetUploadFileUpdateRequestData()
                                                .id(uploadId)
                                                .type(BackgroundAssetUploadFileUpdateRequestData.TypeEnum.BACKGROUND_ASSET_UPLOAD_FILES)
                                                .attributes(
                                                        new BackgroundAssetUploadFileUpdateRequestDataAttributes()
                                                                .uploaded(true))))
                .build();

        try {
            BackgroundAssetUploadFileResponse response = uploadFilesApi.backgroundAssetUploadFilesUpdateInstance(request);

            BackgroundAssetUploadFile uploadFile = response.getData();

            BackgroundAssetUploadFileAttributes attributes = uploadFile.getAttributes();

            // Null attributes mean the state cannot be judged, so this throws; the public commit
            // wraps it in a ServiceException.
            if (null == attributes) {
                throw new IllegalStateException("Background Asset Upload File attributes field is null");
            }

            // The state is null when either the delivery state or its state is missing, and that
            // case returns false below.
            var state = (AppMediaAssetState.StateEnum) Optional.ofNullable(attributes.getAssetDeliveryState())
                    .map(AppMediaAssetState::getState)
                    .orElse(null);

            // Only an upload-complete or complete delivery state counts as committed.
            return state != null && Set.of(AppMediaAssetState.StateEnum.UPLOAD_COMPLETE,
                            AppMediaAssetState.StateEnum.COMPLETE)
                    .contains(state);

        } catch (ApiException apix) {
            // API failures become a ServiceException with parsed errors, which the public commit
            // attaches to the reservation as FAILED.
            var errors = ErrorWrapper.extractErrors(objectMapper, apix);
            throw new ServiceException("Could not commit the background asset upload file.", errors);
        }

    }

}
