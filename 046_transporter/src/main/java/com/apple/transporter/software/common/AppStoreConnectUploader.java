/*
 * Drives a file upload to App Store Connect for subclasses that supply configuration, analyzer,
 * reservation service, uploader factory and naming. Callers run configure first, which sets up the
 * client and creates the transport logger that runAnalyzer and the upload methods use. runAnalyzer
 * takes the first file info as the primary file and analyzes it; uploadAnalysisFile then sends the
 * file the subclass derives from that result through uploadFileWrapper. That method can record the
 * reservation in a tracking file, runs the HTTP uploader, reports metrics, and turns uncommitted
 * or failed reservations into a failed Result; close releases the logger.
 */
package com.apple.transporter.software.common;

import com.apple.transporter.analysis.api.AnalysisException;
import com.apple.transporter.analysis.api.Analyzer;
import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.transport.log.TransportLoggerFactory;
import com.apple.transporter.core.transport.reservations.ReservationIdentifiable;
import com.apple.transporter.core.transport.reservations.ReservationTrackingFile;
import com.apple.transporter.core.transport.reservations.TrackedReservation;
import com.apple.transporter.core.transport.upload.api.AbstractUploader;
import com.apple.transporter.core.transport.upload.api.UploadException;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;
import com.apple.transporter.results.api.ServiceError;
import com.apple.transporter.results.api.ServiceException;
import com.apple.transporter.software.common.impl.AppStoreConnectClientConfiguration;
import com.apple.transporter.software.common.impl.DefaultMetricsAndLoggingService;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.HttpReservation;
import com.apple.transporter.transport.http.api.HttpReservationService;
import com.apple.transporter.transport.http.api.HttpUploader;
import com.apple.transporter.transport.http.api.HttpUploaderFactory;
import com.apple.transporter.transport.http.api.MetricsAndLoggingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

abstract public class AppStoreConnectUploader<T> extends AbstractUploader implements AutoCloseable {
    /**
     * Tracking files sit in an upload-tracking-files folder under the local config home and are
     * looked up by reservation identifier.
     */
    private final Path trackingFileRootPath = CoreFileUtil.localConfigHome().toPath().resolve("upload-tracking-files");
    protected TransportLogger transportLogger;
    /**
     * Created lazily from the client configuration on first use unless already set.
     */
    private MetricsAndLoggingService metricsAndLoggingService;
    private FileWrapper primaryFileWrapper;
    /**
     * Lazily created; getUploadFiles hands out this live list, so adding to it changes the
     * uploader's state.
     */
    private List<T> uploadFiles;
    
    public FileWrapper getPrimaryFileWrapper() {
        return this.primaryFileWrapper;
    }
    
    public AppStoreConnectUploader<T> setPrimaryFileWrapper(final FileWrapper primaryFileWrapper) {
        this.primaryFileWrapper = primaryFileWrapper;
        return this;
    }
    
    /**
     * Stops at the first failure, so a client configuration error returns before any logger
     * exists. Each call makes a new logger named by a random UUID, and that logger must exist
     * before runAnalyzer or uploadFileWrapper, which use it without a null check.
     */
    @Nonnull
    public Result<?, UploadException> configure() {
        try {
            this.getClientConfiguration().configure();
        } catch (ClientConfigurationException ccx) {
            return Result.fail(new UploadException("Client configuration failed", (Throwable)ccx));
        }
        
        try {
            this.transportLogger = this.getTransportLoggerFactory().make(UUID.randomUUID().toString());
        } catch (IOException iox) {
            return new UploadException("Could not configure the transport logger.", iox).intoResult();
        }
        
        this.transportLogger.info(TransportLogger.LogDest.ALL, "Configuring the " + this.getName() + "...", new Object[0]);
        return Result.ok();
    }
    
    public MetricsAndLoggingService getMetricsAndLoggingService() {
        this.metricsAndLoggingService = (MetricsAndLoggingService)Optional.ofNullable(this.metricsAndLoggingService).orElseGet(() -> {
            return new DefaultMetricsAndLoggingService(this.getClientConfiguration());
        });
        return this.metricsAndLoggingService;
    }
    
    @Nonnull
    public List<T> getUploadFiles() {
        // orElse builds a new list on every call, but that list is kept only while the field is
        // still null.
        this.uploadFiles = (List)Optional.ofNullable(this.uploadFiles).orElse(new ArrayList<>());
        return this.uploadFiles;
    }
    
    protected void addUploadFile(@Nonnull final T uploadFile) {
        ParamCheck.requireNonNull(uploadFile, "uploadFile");
        this.getUploadFiles().add(uploadFile);
    }
    
    @Nonnull
    public Result<AnalyzerResult, AnalysisException> runAnalyzer() {
        // Fails fast if the subclass returned null for the analyzer.
        final Analyzer analyzer = (Analyzer)ParamCheck.requirePreviouslySet(this.getAnalyzer(), "getAnalyzer()");
        this.transportLogger.info(TransportLogger.LogDest.ALL, "Performing analysis...", new Object[0]);

        // Only the first file info is analyzed, and it replaces any primary wrapper set through
        // setPrimaryFileWrapper; an empty list gives the nothing-to-analyze failure.
        final Optional<FileWrapper> fileInfo = this.getFileInfos().stream().findFirst();
        if (fileInfo.isPresent()) {
            this.primaryFileWrapper = fileInfo.get();
            final Path path = this.primaryFileWrapper.getPath();
            // Existence is checked before file type so that a missing path gets its own message.
            if (!Files.exists(path)) {
                return new AnalysisException(path + " does not exist").intoResult();
            }
            if (!Files.isRegularFile(path)) {
                return new AnalysisException(path + " is not a regular file").intoResult();
            }
            return analyzer.analyze(this.primaryFileWrapper);
        }

        return new AnalysisException("nothing to analyze").intoResult();
    }
    
    @Nonnull
    protected Result<HttpPackageContext, UploadException> uploadAnalysisFile(@Nonnull final AnalyzerResult analyzerResult) {
        // A null left side means there is no analysis file; that is an error only when the
        // subclass requires one, and otherwise the result is ok with a null context.
        final Pair<FileWrapper, T> fileWrapperPair = this.getAnalysisFilePair(analyzerResult);
        if (null == fileWrapperPair.left) {
            if (this.requiresAnalysisFile())
                return new UploadException("The required analysis file does not exist").intoResult();

            this.transportLogger.info(TransportLogger.LogDest.ALL, "The analysis file is not available. Skipping upload.", new Object[0]);
            return Result.ok(null);
        }
        else {
            ((FileWrapper)fileWrapperPair.left).getChecksum();
            this.transportLogger.info(TransportLogger.LogDest.ALL, "Uploading analysis file...", new Object[0]);
            // This upload passes false, so no tracking file is created for the analysis file.
            return this.uploadFileWrapper((FileWrapper)fileWrapperPair.left, (T)fileWrapperPair.right, false);
        }
    }
    
    /**
     * Uploads one file as a package named after the reservation identifier and file name. The
     * context is returned with the result except when the tracking entry cannot be written or an
     * UploadException escapes.
     */
    @Nonnull
    protected Result<HttpPackageContext, UploadException> uploadFileWrapper(@Nonnull final FileWrapper fileWrapper, @Nullable final T uploadFileReservation, final boolean createReservationFile) {
        ParamCheck.requireNonNull(fileWrapper, "fileWrapper");
        final String reservationIdentifier = (String)ParamCheck.requirePreviouslySet(this.getReservationIdentifier(), "reservationIdentifier");
        Optional<ReservationTrackingFile> reservationTrackingFile;

        // Tracking uses the vbtx kind and MD5 checksums; an IOException while finding or creating
        // the file drops tracking instead of failing the upload.
        if (createReservationFile) {
            try {
                reservationTrackingFile = ReservationTrackingFile.findOrCreate(this.trackingFileRootPath, "vbtx", reservationIdentifier, "MD5");
            } catch (IOException iox) {
                reservationTrackingFile = Optional.empty();
            }
        } else
            reservationTrackingFile = Optional.empty();

        // A reservation is recorded only when tracking is active, a reservation object was given
        // and the tracking file does not already hold it, so repeated uploads of one reservation
        // add one entry.
        if (reservationTrackingFile.isPresent() && null != uploadFileReservation) {
            final ReservationTrackingFile rtf = reservationTrackingFile.get();
            ReservationIdentifiable reservationIdentifiable = this.getUploadFileReservationHelper().intoReservationIdentifiable(uploadFileReservation);
            final Optional<TrackedReservation> reservation = rtf.findReservation(reservationIdentifiable);
            if (reservation.isEmpty()) {
                try {
                    final TrackedReservation trackedReservation = TrackedReservation.from(fileWrapper, reservationIdentifiable);
                    rtf.addReservation(trackedReservation);
                } catch (IOException ioException) {
                    return new UploadException("Could not read file: " + fileWrapper.getFileName(), ioException).intoResult();
                }
            }
        }

        // For identifier abc and file App.ipa the package is named abc-App.ipa, with the file's
        // parent directory as its location.
        final String newPackageName = reservationIdentifier + "-" + fileWrapper.getFileName();
        final HttpPackageContext httpContext = new HttpPackageContext(newPackageName, fileWrapper.getPath().getParent());

        try {
            // Try-with-resources closes the uploader on every exit, including the early returns
            // below.
            try (final HttpUploader httpUploader = this.getUploaderFactory().make()) {
                final HttpReservationService reservationService = this.getReservationService();
                // The service gets the same transport logger before it is attached to the context.
                reservationService.setTransportLogger(this.transportLogger);

                httpContext.setReservationService(reservationService);
                httpContext.addFile(fileWrapper);
                reservationTrackingFile.ifPresent(httpContext::setReservationTrackingFile);

                this.transportLogger.info(TransportLogger.LogDest.ALL, "Starting upload for package {}.", new Object[] { newPackageName });
                httpUploader.setTransportLogger(this.transportLogger);
                boolean result = httpUploader.upload(httpContext);
                // A metrics reporting failure is logged as a warning and leaves the upload result
                // unchanged.
                try {
					this.getMetricsAndLoggingService().reportTransferMetrics(httpContext, httpUploader.getThroughputMonitor());
				} catch (ServiceException serviceException) {
					this.transportLogger.warn(TransportLogger.LogDest.ALL, serviceException.getMessage() , new Object[] { serviceException });
				}

                // Null entries are dropped before the commit checks.
                List<HttpReservation> contextReservations = httpContext.getReservations()
                		.stream()
                		.filter(Objects::nonNull)
                		.toList();

                // Commit status is refreshed first so that the check below sees current state; any
                // reservation still uncommitted turns a reported success into a failure.
                contextReservations.forEach(HttpReservation::updateCommitStatusIfNecessary);

                boolean hasUncommittedReservations = contextReservations
                		.stream()
                		.anyMatch(Predicate.not(HttpReservation::isCommitted));
                
                if (hasUncommittedReservations) {
                	result = false;
                }
                
                // Service errors from every failed reservation are gathered as Error values; any
                // such error makes the result a failure that carries the context and the errors,
                // ahead of the success flag.
                final ArrayList<Error> allServiceErrors = new ArrayList<>();
                
                for(HttpReservation reservation : httpContext.getFailedReservations()) {
                	reservation.getServiceErrors()
                		.stream()
                		.map(ServiceError::intoString)
                		.map(Error::new)
                		.forEach(allServiceErrors::add);
                }
                
                if (!allServiceErrors.isEmpty())
                	return Result.fail(httpContext, new UploadException("upload failed"), allServiceErrors);
                
                if (result)
                    return Result.ok(httpContext);

                // Without service errors, a false flag from the uploader or from an uncommitted
                // reservation gives a generic failure that keeps the context.
                return new UploadException("Could not upload file: " + fileWrapper.getFileName()).intoResult(httpContext);
            }
        } catch (final UploadException uploadException) {
            return uploadException.intoResult();
        } catch (final Exception exception) {
            return new UploadException("could not upload file: " + fileWrapper.getFileName(), exception).intoResult(httpContext);
        }
    }
    
    /**
     * Does nothing if configure never created a logger, and any exception from closing the logger
     * is swallowed.
     */
    public void close() {
        if (null != this.transportLogger) {
            try {
                this.transportLogger.close();
            } catch (final Exception e) {}
        }
    }
    
    @Nonnull
    abstract protected String getName();
    
    @Nonnull
    abstract protected AppStoreConnectClientConfiguration getClientConfiguration();
    
    @Nonnull
    abstract protected Analyzer getAnalyzer();
    
    abstract protected boolean requiresAnalysisFile();
    
    /**
     * uploadAnalysisFile treats a null left side as no analysis file and passes the right side as
     * the reservation for tracking.
     */
    @Deprecated
    @Nonnull
    abstract protected Pair<FileWrapper, T> getAnalysisFilePair(@Nonnull final AnalyzerResult p0);
    
    @Nonnull
    abstract protected HttpReservationService getReservationService();
    
    @Nonnull
    abstract protected String getReservationIdentifier();
    
    @Nonnull
    abstract protected UploadFileReservationHelper<T> getUploadFileReservationHelper();
    
    @Nonnull
    abstract protected HttpUploaderFactory getUploaderFactory();
    
    @Nonnull
    abstract protected TransportLoggerFactory getTransportLoggerFactory();
}
