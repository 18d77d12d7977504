/*
 * Runs the reservation lifecycle for build delivery files. create hashes every file in parallel
 * with progress logging, then posts one create request per file linked to the build. get reads all
 * delivery files of the build and matches them either by file name or by reservation id. commit
 * marks each reservation as uploaded and derives its commit status from the returned asset state.
 * reportTransferMetrics sends a throughput KPI. setBuild must be called before any of these, since
 * each reads build.getId(). A non-null transport logger must be set before any path that calls
 * info. API failures become ServiceExceptions carrying errors parsed with the shared ObjectMapper.
 */
package com.apple.transporter.software.builds.impl;

import com.apple.transporter.core.api.ThroughputMonitor;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.log.DefaultProgressLogger;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.log.ProgressLogger;
import com.apple.transporter.core.transport.TransferMetrics;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.transport.reservations.ReservationIdentifiable;
import com.apple.transporter.core.transport.reservations.ReservationTrackingFile;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.iris.contentdelivery.api.BuildDeliveryFilesApi;
import com.apple.transporter.iris.contentdelivery.api.BuildsApi;
import com.apple.transporter.iris.contentdelivery.api.MetricsAndLoggingApi;
import com.apple.transporter.iris.contentdelivery.model.Build;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryAssetType;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFile;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileAttributes;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileCreateRequest;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileCreateRequestData;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileCreateRequestDataAttributes;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileCreateRequestDataRelationships;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileCreateRequestDataRelationshipsBuild;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileRelationshipsBuildData;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileResponse;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileUpdateRequest;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileUpdateRequestData;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileUpdateRequestDataAttributes;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFilesResponse;
import com.apple.transporter.iris.contentdelivery.model.KpiValueType;
import com.apple.transporter.iris.contentdelivery.model.LogLevel;
import com.apple.transporter.iris.contentdelivery.model.MediaAssetState;
import com.apple.transporter.iris.contentdelivery.model.MetricsAndLoggingCreateRequest;
import com.apple.transporter.iris.contentdelivery.model.MetricsAndLoggingCreateRequestData;
import com.apple.transporter.iris.contentdelivery.model.MetricsAndLoggingCreateRequestDataAttributes;
import com.apple.transporter.iris.contentdelivery.model.MetricsAndLoggingItem;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.ServiceError;
import com.apple.transporter.results.api.ServiceErrorCollector;
import com.apple.transporter.results.api.ServiceException;
import com.apple.transporter.software.common.impl.AppStoreConnectClientConfiguration;
import com.apple.transporter.software.common.impl.ErrorWrapper;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.HttpReservation;
import com.apple.transporter.transport.http.api.HttpReservationService;
import com.apple.transporter.transport.http.api.MetricsAndLoggingService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Hex;

/**
 * A class that implements {@link com.apple.transporter.transport.http.api.HttpReservationService} for the
 * Build Delivery Files resource.
 */
public class BuildDeliveryFileHttpReservationService implements HttpReservationService, MetricsAndLoggingService {
    /**
     * The API client for getting Build Delivery file reservations.
     */
    private final BuildsApi buildsApi;

    /**
     * The API client for creating the Build Delivery file reservations.
     */
    private final BuildDeliveryFilesApi deliveryFilesApi;

    /**
     * The API client for managing metrics and logs.
     */
    private final MetricsAndLoggingApi metricsAndLoggingApi;

    /**
     * The object mapper used to parse errors.
     */
    private final ObjectMapper objectMapper;

    /**
     * The build related to the reservation.
     */
    private Build build;

    /**
     * The transport logger.
     */
    private TransportLogger transportLogger;

    /**
     * Instantiate a new <code>BuildDeliveryFileHttpReservationService</code>.
     *
     * @param clientConfiguration the client configuration
     */
    public BuildDeliveryFileHttpReservationService(@Nonnull AppStoreConnectClientConfiguration clientConfiguration) {
        // All three API wrappers below share the single content delivery client taken from this
        // configuration.
        ParamCheck.requireNonNull(clientConfiguration, "contentDeliveryApiClient");

        ApiClient contentDeliveryApiClient = clientConfiguration.getContentDeliveryApiClient();
        this.buildsApi = new BuildsApi(contentDeliveryApiClient);
        this.deliveryFilesApi = new BuildDeliveryFilesApi(contentDeliveryApiClient);
        this.metricsAndLoggingApi = new MetricsAndLoggingApi(contentDeliveryApiClient);
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Returning true lets callers pass an empty id list to get, which then matches server files to
     * package files by name.
     */
    public boolean canFindReservationsWithoutId() {
        return true;
    }

    /**
     * The stored build supplies the id used by create, get, commit and the metrics correlation
     * key; null is rejected here.
     */
    public void setBuild(@Nonnull Build build) {
        this.build = ParamCheck.requireNonNull(build, "build");
    }

    @Override
    public void setTransportLogger(@Nullable TransportLogger transportLogger) { this.transportLogger = transportLogger; }

    /**
     * Logs to every destination through transportLogger without a null check, so a non-null logger
     * must have been set first.
     */
    private void info(String msg, Object... objects) {
        this.transportLogger.info(TransportLogger.LogDest.ALL, msg, objects);
    }

    /**
     * Hashing for all files finishes before any reservation is created, because each create
     * request needs the file's checksum.
     */
    @Nonnull
    public List<HttpReservation> create(@Nonnull HttpPackageContext httpPackageContext, @Nonnull List<FileWrapper> fileList) throws ServiceException {
        ParamCheck.requireNonNull(httpPackageContext, "httpPackageContext");
        // An empty file list is rejected as well as null.
        ParamCheck.requireNonNullNonEmpty(fileList, "fileList");

        // Reads the build id once; setBuild must already have been called.
        final String buildId = this.build.getId();
        ArrayList<HttpReservation> result = new ArrayList<>();

        ProgressLogger progressLogger = getProgressLogger();

        // Parallel checksum calculations.
        {
            // ExecutorService is AutoCloseable from Java 19, and close waits for submitted tasks
            // to finish. The factory names threads checksum-001, checksum-002 and so on; %03d pads
            // the counter, which starts at 1.
            try (ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
                final AtomicInteger counter = new AtomicInteger(1);

                @Override
                public Thread newThread(@Nonnull Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setName(String.format("checksum-%03d", counter.getAndIncrement()));
                    return thread;
                }
            })) {
                ArrayList<Future<String>> futures = new ArrayList<>();

                // Submit a job to the queue and log it.
                executor.submit(() -> {
                    // The start message is itself a pool task, so it is logged from a worker
                    // thread.
                    Logger.info("Starting checksum calculations...");
                });

                // Register all the file sizes with the progress logger first.
                for (FileWrapper fileWrapper : fileList){
                    // Every file's size is registered before the logger starts, so percentages are
                    // measured against the full total from the first report.
                    progressLogger.registerSize(fileWrapper, fileWrapper.getFile().length());
                    fileWrapper.withProgressLogger(progressLogger);
                }

                // Start the progress logger before the tasks report their progress to it.
                progressLogger.start();
                for (FileWrapper fileWrapper : fileList){
                    // The Callable cast picks the submit overload that returns the checksum in the
                    // Future. The value itself is not used, but the Future surfaces any failure
                    // when get is called.
                    Future<String> future = executor.submit((Callable<String>) fileWrapper::getChecksum);
                    futures.add(future);
                }
                // shutdown accepts no new tasks but lets the queued checksum tasks run to
                // completion.
                executor.shutdown();

                // Get all the results so they can be used later.
                try {
                    // Waits up to ten days. On timeout only a warning is logged, and the get calls
                    // below then block on any task still running.
                    if (!executor.awaitTermination(10, TimeUnit.DAYS)) {
                        Logger.warn("Checksum thread pool termination timeout occurred.");
                    }
                    try {
                        for (Future<String> future : futures) {
                            // Futures are checked in submission order. The first failed task ends
                            // the loop with its ExecutionException.
                            future.get();
                        }
                    } catch (ExecutionException e) {
                        // Rethrows using the task's own cause, not the ExecutionException wrapper.
                        throw new ServiceException("Could not perform the checksum calculations.", e.getCause());
                    }
                } catch (InterruptedException e) {
                }
            } finally {
                // Runs in finally, so the progress logger is stopped even when hashing fails.
                // Elapsed time is printed by parts; for example, 3725 seconds gives "0 d 1h 2m
                // 5s".
                progressLogger.stop((duration, count, totalCount) -> {
                    String dur = String.format("%s d %sh %sm %ss",
                        duration.toDaysPart(),
                        duration.toHoursPart(),
                        duration.toMinutesPart(),
                        duration.toSecondsPart()
                    );
                    Logger.info("Checksum calculations are complete, elapsed time: " + dur + ".");
                });
            }
        }

        // Create reservations
        info("Creating reservations for build: {}", buildId);

        for (FileWrapper fileWrapper : fileList) {
            // Detaches the progress logger that was attached for the hashing phase, before the
            // file is used for the reservation.
            fileWrapper.removeProgressLogger();
            try {
                // The digest from the hashing phase is hex-encoded. For example, bytes 0x0a and
                // 0xff become "0aff".
                String sourceFileChecksum =
                    Optional.of(fileWrapper.getDigest())
                        .map(Hex::encodeHexString)
                        .orElseThrow(() -> {
                            Exception ex = new Exception("Could not perform the checksum calculation on file: " + fileWrapper.getFileName());
                            return new ServiceException(ex.getMessage(), ex);
                        });

                // build the request and create the reservation
                BuildDeliveryFilesApi.BuildDeliveryFilesCreateInstanceApiRequest buildDeliveryFileRequest =
                    BuildDeliveryFilesApi.BuildDeliveryFilesCreateInstanceApiRequest
                        .newBuilder()
                        .buildDeliveryFileCreateRequest(
                            new BuildDeliveryFileCreateRequest()
                                .data(
                                    new BuildDeliveryFileCreateRequestData()
                                        .type(BuildDeliveryFileCreateRequestData.TypeEnum.BUILDDELIVERYFILES)
                                        .attributes(
                                            new BuildDeliveryFileCreateRequestDataAttributes()
                                                .assetType((BuildDeliveryAssetType) fileWrapper.get("assetType").orElseThrow())
                                                .fileName(fileWrapper.getFileName())
                                                .fileSize(fileWrapper.getFileSize())
                                                .sourceFileChecksum(sourceFileChecksum)
                                                .uti(fileWrapper.getUTI())
                                        )
                                        .relationships(
                                            new BuildDeliveryFileCreateRequestDataRelationships()
                                                .build(
                                                    new BuildDeliveryFileCreateRequestDataRelationshipsBuild()
                                                        .data(
                                                            new BuildDeliveryFileRelationshipsBuildData()
                                                                .type(BuildDeliveryFileRelationshipsBuildData.TypeEnum.BUILDS)
                                                                .id(buildId)
                                                        )
                                                )
                                        )
                                )
                        )
                        .build();

                // One create call per file, made one after another. The request links the file to
                // the build by id and needs an "assetType" entry in the wrapper; when it is
                // absent, orElseThrow raises NoSuchElementException, which these catch blocks do
                // not handle.
                BuildDeliveryFileResponse buildDeliveryFileResponse = deliveryFilesApi.buildDeliveryFilesCreateInstance(buildDeliveryFileRequest);

                // add the reservation
                BuildDeliveryFileHttpReservation httpReservation = new BuildDeliveryFileHttpReservation(fileWrapper, buildDeliveryFileResponse.getData());

                // Each reservation wraps the caller's own file wrapper, so it keeps the file and
                // checksum state computed above.
                result.add(httpReservation);

            } catch (IOException iox) {
                // The first failure aborts the loop, and the reservations collected so far are not
                // returned.
                throw new ServiceException("could not create build delivery file", iox);
            } catch (ApiException apix) {
                // The API error body is parsed into ServiceErrors so the exception carries the
                // server's details.
                List<ServiceError> errors = ErrorWrapper.extractErrors(this.objectMapper, apix);

                throw new ServiceException("could not create build delivery file", errors);
            }
        }

        return result;
    }

    /**
     * Getting the default configured progress logger.
     *
     * @return the default configured progress logger
     */
    private static ProgressLogger getProgressLogger() {
        // Configure a new default progress logger.
        DefaultProgressLogger progressLogger = new DefaultProgressLogger();
        // Forces exactly two decimals, so 42.5 is shown as "42.50", with the locale's decimal
        // separator.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        progressLogger.setReportingPercentage(3);
        progressLogger.setMaxReportingInterval(Duration.ofSeconds(15));
        // Receives the count, size and percentage from the progress logger and logs only the
        // formatted percentage.
        progressLogger.setLoggingFunction((count, size, percentage) -> {
            String msg = "Checksum calculations are " + nf.format(percentage) + "% complete.";
            Logger.info(msg);
        });
        return progressLogger;
    }

    /**
     * With an empty id list, the result is matched by file name against the package files.
     * Otherwise it is matched by reservation id.
     */
    @Nonnull
    public List<HttpReservation> get(@Nonnull HttpPackageContext httpPackageContext, @Nonnull List<ReservationIdentifiable> reservationIds) throws ServiceException {
        ParamCheck.requireNonNull(httpPackageContext, "httpPackageContext");
        ParamCheck.requireNonNull(reservationIds, "reservationIds");

        // The id list is built only for the log line; matching below reads the ids from
        // reservationIds again.
        List<String> ids = reservationIds
            .stream()
            .map(ReservationIdentifiable::getReservationId)
            .collect(Collectors.toList());

        info("Getting reservations for: {}", ids);

        try {
            BuildsApi.BuildsBuildDeliveryFilesGetToManyRelatedApiRequest request =
                BuildsApi.BuildsBuildDeliveryFilesGetToManyRelatedApiRequest
                    .newBuilder()
                    .id(this.build.getId())
                    .build();

            // A single call fetches the build's delivery files, and all filtering is done locally
            // on this response.
            BuildDeliveryFilesResponse response = buildsApi.buildsBuildDeliveryFilesGetToManyRelated(request);
            ArrayList<HttpReservation> results = new ArrayList<>();

            // Each server file with attributes is compared with every package file by name.
            // Objects.equals makes a null server name match only a wrapper whose name is also
            // null, and every match adds a reservation, so duplicate names yield several.
            if (reservationIds.isEmpty()) {

                for (BuildDeliveryFile bdf : response.getData()) {
                    BuildDeliveryFileAttributes attrs = bdf.getAttributes();
                    if (null == attrs) {
                        continue;
                    }

                    // match the file name
                    for (FileWrapper fileWrapper : httpPackageContext.getFiles()) {
                        if (Objects.equals(attrs.getFileName(), fileWrapper.getFileName())) {
                            BuildDeliveryFileHttpReservation httpReservation = new BuildDeliveryFileHttpReservation(fileWrapper, bdf);
                            results.add(httpReservation);
                        }
                    }
                }

                return results;
            }

            // The outer loop over requested ids keeps the result in request order. Ids with no
            // matching server file are silently left out, and a repeated id yields a repeated
            // reservation.
            for (ReservationIdentifiable ri : reservationIds) {
                for (BuildDeliveryFile bdf : response.getData()) {
                    String id = ri.getReservationId();
                    // Id comparison ignores case.
                    if (!id.equalsIgnoreCase(bdf.getId())) {
                        continue;
                    }

                    BuildDeliveryFileAttributes attributes = bdf.getAttributes();
                    if (null == attributes) {
                        continue;
                    }

                    String fileName = attributes.getFileName();
                    if (null == fileName) {
                        continue;
                    }

                    // Creates a fresh FileWrapper at the package root plus the server's file name,
                    // for example root /pkg and name App.ipa give /pkg/App.ipa. The name-matching
                    // branch instead reuses the context's wrapper.
                    Path filePath = httpPackageContext.getRootPath().resolve(fileName);
                    BuildDeliveryFileHttpReservation httpReservation = new BuildDeliveryFileHttpReservation(new FileWrapper(filePath), bdf);

                    results.add(httpReservation);
                }
            }

            return results;
        } catch (ApiException apix) {
            // Any API failure during the fetch becomes a ServiceException with parsed errors, and
            // no partial results are returned.
            List<ServiceError> errors = ErrorWrapper.extractErrors(this.objectMapper, apix);

            throw new ServiceException("Could not get the reservations.", errors);
        }
    }

    /**
     * Empty reservation lists are rejected. Reservations are committed one at a time in list
     * order.
     */
    public boolean commit(@Nonnull HttpPackageContext httpPackageContext, @Nonnull List<HttpReservation> reservations) throws ServiceException {
        ParamCheck.requireNonNull(httpPackageContext, "httpPackageContext");
        ParamCheck.requireNonNullNonEmpty(reservations, "reservations");

        for (HttpReservation reservation : reservations) {
            String reservationId = reservation.getReservationId();

            info("Committing reservation for build: {} / {} / {}", this.build.getId(), reservation.getFileName(), reservationId);

            // The reservation id appears both in the request path and in the body's data id, and
            // the only attribute changed is uploaded=true.
            BuildDeliveryFilesApi.BuildDeliveryFilesUpdateInstanceApiRequest request =
                BuildDeliveryFilesApi.BuildDeliveryFilesUpdateInstanceApiRequest
                    .newBuilder()
                    .id(reservationId)
                    .buildDeliveryFileUpdateRequest(
                        new BuildDeliveryFileUpdateRequest()
                            .data(
                                new BuildDeliveryFileUpdateRequestData()
                                    .type(BuildDeliveryFileUpdateRequestData.TypeEnum.BUILDDELIVERYFILES)
                                    .id(reservation.getReservationId())
                                    .attributes(
                                        new BuildDeliveryFileUpdateRequestDataAttributes()
                                            .uploaded(true)
                                    )
                            )
                    )
                    .build();

            try {
                BuildDeliveryFileResponse bdr = deliveryFilesApi.buildDeliveryFilesUpdateInstance(request);
                BuildDeliveryFile buildDeliveryFile = bdr.getData();
                BuildDeliveryFileAttributes attrs = buildDeliveryFile.getAttributes();
                if (null != attrs) {
                    // Only COMPLETE and UPLOAD_COMPLETE count as success. Any other state,
                    // including a missing delivery state mapped to the generated default, sets
                    // FAILED, while a response without attributes leaves the status unchanged.
                    Set<MediaAssetState.StateEnum> completedStates = Set.of(MediaAssetState.StateEnum.COMPLETE, MediaAssetState.StateEnum.UPLOAD_COMPLETE);
                    MediaAssetState.StateEnum state = Optional.ofNullable(attrs.getAssetDeliveryState())
                        .map(MediaAssetState::getState)
                        .orElse(MediaAssetState.StateEnum.UNKNOWN_DEFAULT_OPEN_API);
                    if (completedStates.contains(state)) {
                        reservation.setCommitStatus(HttpReservation.CommitStatus.SUCCESSFUL);
                    } else {
                        reservation.setCommitStatus(HttpReservation.CommitStatus.FAILED);
                    }
                }
            } catch (ApiException apix) {
                // On an API error, the reservation is marked FAILED and the parsed errors are
                // attached to it before throwing. The cast requires the reservation to implement
                // ServiceErrorCollector, and the throw stops any remaining reservations from being
                // committed.
                reservation.setCommitStatus(HttpReservation.CommitStatus.FAILED);
                List<ServiceError> errors = ErrorWrapper.extractErrors(this.objectMapper, apix);
                errors.forEach(((ServiceErrorCollector) reservation)::addServiceError);

                throw new ServiceException("Could not commit reservation: " + reservation.getReservationId(), errors);
            }
        }

        // Returns true whenever no exception was thrown; each reservation's outcome is read from
        // its commit status instead.
        return true;
    }

    /**
     * Delegates unchanged to the interface's default implementation.
     */
    @Override
    public Optional<List<HttpReservation>> getReservations(@Nonnull HttpPackageContext context, @Nonnull ReservationTrackingFile reservationTrackingFile) throws ServiceException {
        // Default is fine.
        return HttpReservationService.super.getReservations(context, reservationTrackingFile);
    }

    public void logMessage(@Nonnull HttpPackageContext packageContext, @Nonnull Logger.LogLevel level, @Nonnull String msg, @Nullable Throwable throwable) {
        Logger.error("logMessage function is not implemented");

        // Maps Error to error and Warn to warn; every other level is logged as info, with the
        // throwable passed along.
        switch (level) {
            case Error:
                Logger.error(msg, throwable);
                break;
            case Warn:
                Logger.warn(msg, throwable);
                break;
            default:
                Logger.info(msg, throwable);
                break;
        }
    }

    /**
     * Obtain the TX source application identifier.
     *
     * @return the TX source application identifier
     */
    private String getSourceApplication() {
        // Reads the sourceApplication system property through SysProps and otherwise falls back to
        // a fixed default name.
        return SysProps.getString("sourceApplication").orElse("iTMSTransporter");
    }

    /**
     * Generates an ISO 8601 timestamp using UTC.
     *
     * @return the ISO 8601 timestamp using UTC
     */
    private String getTimestamp() {
        // ISO_INSTANT always renders in UTC with a trailing Z, whatever the system time zone.
        return DateTimeFormatter.ISO_INSTANT.format(Instant.now());
    }

    /**
     * Sends one INFO metrics item with the upload throughput as a RATE KPI. Diagnostic runs and
     * short transfers are skipped without error.
     */
    @Override
    public void reportTransferMetrics(@Nonnull HttpPackageContext packageContext, @Nonnull ThroughputMonitor throughputMonitor) throws ServiceException {
        ParamCheck.requireNonNull(packageContext, "packageContext");
        ParamCheck.requireNonNull(throughputMonitor, "throughputMonitor");

        // Check if significant transfer metrics should be collected.
        if (packageContext.isDiagnostic()) {
            // Diagnostic packages never report transfer metrics.
            return;
        }

        // Check if the duration is high enough for the measurements
        // to be significant.
        Duration duration = throughputMonitor.transportDuration();
        // Long.getLong reads the metrics.minimum.durationInSeconds system property, defaulting to
        // 5. Only whole seconds are compared, so a 4.9-second transfer counts as 4 and is skipped.
        if (duration.getSeconds() < Long.getLong("metrics.minimum.durationInSeconds", 5)) {
            // Skip because the transport duration is not high
            // enough.
            return;
        }

        // Get the elapsed time in seconds.
        double seconds = duration.getSeconds() + ((double) duration.toMillisPart() / 1000.0);

        // Get the transport metrics.
        TransportPackageReporter reporter = packageContext.getTransportPackageReporter();
        // The elapsed seconds computed above add the milliseconds part, so 12 s 345 ms becomes
        // 12.345.
        TransferMetrics metrics = reporter.transferMetrics();
        int numPartsUploaded = reporter.getPartCount();
        int numPartsPreviouslyUploaded = reporter.getPreviousPartCount();
        // The total counts parts sent in this run plus those sent earlier; for example, 7 + 3
        // gives 10.
        int numPartsToUpload = numPartsUploaded + numPartsPreviouslyUploaded;

        double bytesPerSecond = throughputMonitor.bytesPerSecond(Optional.empty());
        BigDecimal bdBytesPerSecond = new BigDecimal(bytesPerSecond);

        // Rounds to two significant digits, half up. For example, 123456.7 becomes 1.2E+5
        // (120000), and this rounded value is also sent as the KPI value.
        bdBytesPerSecond = bdBytesPerSecond.round(new MathContext(2, RoundingMode.HALF_UP));

        // Formats the rounded value with two decimals, so 120000 becomes "120000.00".
        String bps = new DecimalFormat("#.00").format(bdBytesPerSecond.doubleValue());
        // The message is a comma-separated list of key:value pairs ending in a space, and it is
        // both logged and sent as the item's message.
        String message = new StringBuilder()
            .append("numPartsToUpload:").append(numPartsToUpload).append(", ")
            .append("numPartsUploaded:").append(numPartsUploaded).append(", ")
            .append("numPartsPreviouslyUploaded:").append(numPartsPreviouslyUploaded).append(", ")
            .append("bytesSent:").append(metrics.totalBytesSent()).append(", ")
            .append("elapsedTimeSecs:").append(seconds).append(", ")
            .append("throughput:").append(bps).append(' ')
            .toString();

        info("Sending transfer metrics: {}", message);

        // The item is correlated to the build by its id and tagged with the source application and
        // the current UTC timestamp.
        MetricsAndLoggingApi.MetricsAndLoggingCreateInstanceApiRequest metricsRequest =
            MetricsAndLoggingApi.MetricsAndLoggingCreateInstanceApiRequest
                .newBuilder()
                .metricsAndLoggingCreateRequest(
                    new MetricsAndLoggingCreateRequest()
                        .data(new MetricsAndLoggingCreateRequestData()
                            .type(MetricsAndLoggingCreateRequestData.TypeEnum.METRICSANDLOGGING)
                            .attributes(
                                new MetricsAndLoggingCreateRequestDataAttributes()
                                    .sourceApplication(getSourceApplication())
                                    .addItemsItem(
                                        new MetricsAndLoggingItem()
                                            .level(LogLevel.INFO)
                                            .timestamp(getTimestamp())
                                            .correlationKey(this.build.getId())
                                            .name("VoiceBoxClient - Upload throughput (bytes/sec)")
                                            .message(message)
                                            .kpiValue(bdBytesPerSecond)
                                            .kpiValueType(KpiValueType.RATE)
                                    )
                            )
                        )
                )
                .build();

        try {
            metricsAndLoggingApi.metricsAndLoggingCreateInstance(metricsRequest);
        } catch (ApiException apix) {
            // Server errors from the metrics call are parsed and rethrown as a ServiceException,
            // so a failed report surfaces to the caller.
            List<ServiceError> errors = ErrorWrapper.extractErrors(this.objectMapper, apix);

            throw new ServiceException("could not create build delivery file", errors);
        }
    }
}
