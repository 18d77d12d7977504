/*
 * Uploads a package's file parts over HTTP with the Apache client, once the executor, transport
 * logger and package reporter have been injected through the setters. upload hands those
 * collaborators to the package context, checks restart checksums, delegates to _upload, then folds
 * in verification and commit errors, and always closes out the reporter and context. _upload turns
 * each reservation operation into an ExecutionContext, commits the commit-only ones first, then
 * builds a pooled client and submits each real operation as a future on the shared executor.
 * Results are read in submission order.
 */
package com.apple.transporter.transport.http.apache;

import com.apple.transporter.core.api.ThroughputMonitor;
import com.apple.transporter.core.concurrent.RateLimitedThreadPoolExecutor;
import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.transport.reservations.ReservationTrackingFile;
import com.apple.transporter.core.transport.util.DefaultThroughputMonitor;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.webservice.WebServiceMethodInvoker;
import com.apple.transporter.results.api.ServiceException;
import com.apple.transporter.transport.http.HTTPTransportProperties;
import com.apple.transporter.transport.http.api.HttpOperation;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.HttpReservation;
import com.apple.transporter.transport.http.api.HttpReservationService;
import com.apple.transporter.transport.http.api.HttpUploader;
import com.apple.transporter.transport.http.impl.ExecutionContext;
import com.apple.transporter.transport.s3.model.S3Error;

import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ConnectionBackoffStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.FutureRequestExecutionService;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpRequestFutureTask;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import static com.apple.transporter.core.transport.log.TransportLogger.LogDest.ALL;
import static com.apple.transporter.params.api.ParamCheck.requireNonNull;
import static com.apple.transporter.params.api.ParamCheck.requirePreviouslySet;

/**
 * Uses Apache HTTP Client (PoolingHttpClientConnectionManager) to handle file uploads
 */
public class ApacheClientUploader implements HttpUploader {

    /**
     * Keys are upper-case and createRequestFromOperation upper-cases the operation's method, so
     * the lookup ignores case; each supplier builds a fresh request per call.
     */
    private static final Map<String, Supplier<HttpEntityEnclosingRequestBase>> SUPPORTED_HTTP_VERBS = Map.of(
            "PUT".toUpperCase(), HttpPut::new,
            "POST".toUpperCase(), HttpPost::new,
            "PATCH".toUpperCase(), HttpPatch::new
    );

    private final WebServiceMethodInvoker webServiceMethodInvoker;
    /**
     * Used as both the per-route and the total pool limit, so a single host may take every
     * connection.
     */
    private final int maxConnections;
    private final ThroughputMonitor throughputMonitor;

    /**
     * These four are set through setters after construction; upload requires the executor, logger
     * and reporter to be set, but not the host tracker, which is passed on as is.
     */
    private RateLimitedThreadPoolExecutor uploadExecutor;
    private TransportHostTracker transportHostTracker;
    private TransportPackageReporter transportPackageReporter;
    private TransportLogger transportLogger;

    public ApacheClientUploader(@Nonnull final WebServiceMethodInvoker webServiceMethodInvoker,
                                final int maxConnections,
                                @Nonnull final ThroughputMonitor throughputMonitor) {

        this.webServiceMethodInvoker = requireNonNull(webServiceMethodInvoker, "webServiceMethodInvoker");
        this.maxConnections = maxConnections;
        this.throughputMonitor = requireNonNull(throughputMonitor, "throughputMonitor");
    }

    @Override
    public void setExecutor(@Nonnull final RateLimitedThreadPoolExecutor value) {
        this.uploadExecutor = value;
    }

    @Override
    public void close() {
        // Clears only the logger; the executor, reporter and tracker references remain.
        this.transportLogger = null;
    }

    @Override
    public ThroughputMonitor getThroughputMonitor() {
        return throughputMonitor;
    }

    @Override
    public void setReservationService(@Nonnull final HttpReservationService reservationService) {
    }

    @Override
    public void setTransportLogger(@Nonnull final TransportLogger transportLogger) {
        this.transportLogger = requireNonNull(transportLogger, "transportLogger");
    }

    @Override
    public void setTransportPackageReporter(@Nonnull final TransportPackageReporter transportPackageReporter) {
        this.transportPackageReporter = requireNonNull(transportPackageReporter, "transportPackageReporter");
    }

    @Override
    public void setTransportHostTracker(@Nonnull final TransportHostTracker transportHostTracker) {
        this.transportHostTracker = requireNonNull(transportHostTracker, "transportHostTracker");
    }

    /**
     * Reads the buffer-size properties on each call, so an out-of-range size throws
     * IllegalArgumentException here, which _upload reaches only after the commit-only reservations
     * have been committed.
     */
    protected FutureRequestExecutionService newRequestExecutionService() {
        final SocketConfig socketConfig = SocketConfig.custom()
                .setRcvBufSize(HTTPTransportProperties.receiveBufferSize())
                .setSndBufSize(HTTPTransportProperties.sendBufferSize())
                .setTcpNoDelay(HTTPTransportProperties.tcpNoDelay())
                .build();
        final PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setDefaultMaxPerRoute(maxConnections);
        connManager.setDefaultSocketConfig(socketConfig);
        connManager.setMaxTotal(maxConnections);
        // Connections must open within 5 s, and a socket read may wait up to 60 s; Expect:
        // 100-continue lets the server refuse a request before the part body is sent.
        final RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                .setConnectTimeout(5000)
                .setSocketTimeout(60 * 1000)
                .setAuthenticationEnabled(false)
                .setContentCompressionEnabled(false)
                .setExpectContinueEnabled(true)
                .build();
        // Only 500, 503 and 429 responses make the pool back off; exceptions never do.
        final ConnectionBackoffStrategy connectionBackoffStrategy = new ConnectionBackoffStrategy() {
            @Override
            public boolean shouldBackoff(final Throwable t) {
                return false;
            }

            @Override
            public boolean shouldBackoff(final HttpResponse resp) {
                final boolean shouldBackOff;
                switch (resp.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
                    case 429:   // Too many requests
                        shouldBackOff = true;
                        break;
                    default:
                        shouldBackOff = false;
                        break;
                }
                return shouldBackOff;
            }
        };
        // The logger is captured as it stands when this runs, as it is for the retry handler and
        // interceptors below, so it must be set before the service is built.
        final PoliteServiceUnavailableRetryStrategy svcUnavailableStrategy = new PoliteServiceUnavailableRetryStrategy(
                Duration.ofSeconds(1),
                Duration.ofMinutes(1),
                transportLogger
        );
        final SystemDefaultRoutePlanner routePlanner = new SystemDefaultRoutePlanner(ProxySelector.getDefault());
        // Redirects, cookies, auth caching and compression are all disabled, and proxies come from
        // the JVM default ProxySelector.
        final HttpClientBuilder builder = HttpClientBuilder.create()
                .setConnectionManager(connManager)
                .setConnectionBackoffStrategy(connectionBackoffStrategy)
                .setDefaultRequestConfig(requestConfig)
                .setDnsResolver(BackoffRetryDnsResolver.createDefault())
                .setRetryHandler(new RetryHandler(transportLogger))
                .setRoutePlanner(routePlanner)
                .setServiceUnavailableRetryStrategy(svcUnavailableStrategy)
                .disableAuthCaching()
                .disableContentCompression()
                .disableCookieManagement()
                .disableRedirectHandling()
                .addInterceptorFirst(new InitialRequestInterceptor(this.transportLogger))
                .addInterceptorFirst(new StatusCodeResponseInterceptor(webServiceMethodInvoker, transportLogger))
                .addInterceptorFirst(new EtagResponseInterceptor())
                ;
        // Sets the User-Agent only when the http.agent property is present; otherwise the
        // builder's default stays.
        SysProps.getString("http.agent").ifPresent(builder::setUserAgent);

        // Requests run on the injected rate-limited executor rather than on threads of the
        // client's own.
        return new FutureRequestExecutionService(builder.build(), uploadExecutor);
    }

    @Override
    public boolean upload(@Nonnull final HttpPackageContext packageContext) throws IOException {
        requireNonNull(packageContext, "packageContext");

        // Fails fast, before any reporting starts, if a required setter was skipped.
        requirePreviouslySet(this.transportLogger, "transportLogger");
        requirePreviouslySet(this.transportPackageReporter, "transportPackageReporter");
        requirePreviouslySet(this.uploadExecutor, "uploadExecutor");

        packageContext.setTransportHostTracker(transportHostTracker);
        packageContext.setTransportLogger(transportLogger);
        packageContext.setTransportPackageReporter(transportPackageReporter);

        try {
            // Resets throughput per upload so figures from an earlier package are not carried
            // over.
            throughputMonitor.reset();

            final List<File> fileList = packageContext.getFiles().stream().map(FileWrapper::getFile).collect(Collectors.toList());
            transportPackageReporter.startPackage(packageContext.getNewPackageName(), fileList);

            final Optional<ReservationTrackingFile> reservationTrackingFile = packageContext.getReservationTrackingFile();
            if (reservationTrackingFile.isPresent()) {
                final ReservationTrackingFile rtf = reservationTrackingFile.get();
                // On a restart the files are checked against the checksums recorded earlier; any
                // change aborts with false, and the finally block still closes out the reporter
                // and context.
                if (rtf.isRestart()) {
                    transportLogger.info(ALL, "Restarting upload...");
                    transportLogger.info(ALL, "Verifying checksums against the previous upload attempt.");
                    if (!rtf.isValid(packageContext.getFiles())) {
                        transportLogger.error(ALL, "A file(s) has been modified between the initial upload and restart of the upload. Please retry your upload.");
                        return false;
                    }
                    // Loads the previous attempt's progress into the reporter before any new part
                    // is sent.
                    rtf.updatePackageReporter(this.transportPackageReporter);
                }
            }

            boolean wasSuccessful = _upload(packageContext);
            try {
                // Verification receives the transfer result and may overturn it; a
                // ServiceException while verifying counts as failure instead of propagating.
                wasSuccessful = packageContext.verifyUploads(wasSuccessful);
            } catch (final ServiceException e) {
                transportLogger.error(ALL, "Error occurred verifying the upload.", e);
                wasSuccessful = false;
            }

            // A commit error forces failure even when every part and the verification succeeded.
            if (packageContext.hasCommitErrors()) wasSuccessful = false;

            return wasSuccessful;
        } finally {
            // Runs on every exit path, including the early restart return and thrown exceptions;
            // the reporter is stopped before its metrics are logged, and a failure to close the
            // context is only warned about.
            throughputMonitor.setFinished();
            transportPackageReporter.logIfNecessary();
            transportPackageReporter.stop();
            transportPackageReporter.logTransferMetrics(transportLogger);

            try {
                packageContext.close();
            } catch (final Exception ex) {
                transportLogger.warn(ALL, "Error occurred trying to close the HttpPackageContext: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns true only when every submitted part finished with a verified ETag; failures of
     * commit-only contexts are recorded on those contexts, not in this result.
     */
    private boolean _upload(final HttpPackageContext packageContext) throws IOException {
        // Scan all reservations and their operations. If ServiceException is caught then we exit.
        final var executionContexts = new ArrayList<ExecutionContext>();
        try {
            // A ServiceException while listing reservations or their operations aborts before
            // anything is committed or sent, with result false.
            for (final HttpReservation reservation : packageContext.getReservations()) {
                reservation.getOperations().stream()
                        .map(httpOp -> new ExecutionContext(packageContext, reservation, httpOp)
                                .with(transportPackageReporter)
                                .with(transportHostTracker))
                        .forEach(executionContexts::add);
            }
        } catch (final ServiceException e) {
            return false;
        }

        final var serviceWideMetrics = this.transportPackageReporter.transferMetrics();
        // When earlier attempts already sent bytes, each file with previous bytes is reported with
        // a zero-byte chunk at part 0 ahead of any new data.
        if (serviceWideMetrics.previousBytesSent() > 0) {
            this.transportPackageReporter.logIfNecessary();
            this.transportPackageReporter.getFiles().forEach(f ->
                    this.transportPackageReporter.transferMetricsForFile(f)
                            .filter(m -> m.previousBytesSent() > 0)
                            .ifPresent(m -> this.transportPackageReporter.chunkWritten(f, 0L, 0L))
            );
        }

        final List<ExecutionContext> commitOnlyContexts = executionContexts.stream().filter(ExecutionContext::isCommitOnly).toList();

        // Commit-only contexts are committed synchronously, one reservation per call, before any
        // part request is built; a failure is logged and stored on its context, and the loop
        // continues.
        for (final ExecutionContext execContext : commitOnlyContexts) {
            try {
                packageContext.commitReservations(List.of(execContext.reservation));
            } catch (final ServiceException e) {
                execContext.addException(e);
                final String fileName = execContext.reservation.getFileName();
                transportLogger.error(ALL, "{} - {}", fileName, e.getMessage(), e);
            }
        }

        // The service is closed when this block ends, which happens only after every future has
        // been awaited.
        try (final FutureRequestExecutionService rxs = newRequestExecutionService()) {
            final List<ExecutionContext> contextsWithParts = executionContexts.stream().filter(ExecutionContext::isRealOperation).toList();

            // toList forces every request to be submitted before the first get, so parts upload
            // concurrently while their results are read in list order.
            final List<HttpRequestFutureTask<ExecutionContext>> futures = contextsWithParts.stream()
                    .map(execContext -> requestFutureForExecutionContext(rxs, execContext))
                    .toList();

            boolean allPartsSuccessful = true;
            for (final HttpRequestFutureTask<ExecutionContext> future : futures) {
                try {
                    final ExecutionContext execContext = future.get();

                    // A part that came back unfinished or without a verified ETag fails the
                    // package, yet its errors are still logged below.
                    if (!execContext.operation.isFinished() || !execContext.operation.isEtagVerified()) {
                        allPartsSuccessful = false;
                    }

                    final String fileName = execContext.reservation.getFileName();
                    final long partNumber = execContext.operation.getFilePartInfo().getPartNumber();

                    for (final Throwable exc : execContext.exceptions) {
                        transportLogger.error(ALL, "{} ({}) - {}", fileName, partNumber, exc.getMessage());
                    }

                    for (final S3Error error : execContext.s3errors) {
                        transportLogger.error(ALL, "{} ({}) - {} ({}) HTTP status: {}",
                                fileName, partNumber, error.message, error.code, error.httpStatusCode);
                    }
                } catch (final ExecutionException e) {
                    // A failed future fails the package, but the loop goes on to the remaining
                    // parts.
                    allPartsSuccessful = false;
                    transportLogger.error(ALL, "{}", e);
                } catch (final InterruptedException ignored) {
                    allPartsSuccessful = false;
                    // Re-asserts the interrupt status for callers, marks the package failed, and
                    // keeps visiting the remaining futures.
                    Thread.currentThread().interrupt();
                }
            }
            return allPartsSuccessful;
        }
    }

    @Nonnull
    private HttpRequestFutureTask<ExecutionContext> requestFutureForExecutionContext(@Nonnull final FutureRequestExecutionService executionService,
                                                                                     @Nonnull final ExecutionContext execContext) {
        final HttpOperation op = execContext.operation;
        final HttpEntityEnclosingRequestBase request = createRequestFromOperation(op);

        final File file = op.getFilePartInfo().getPath().toFile();
        final long partNumber = op.getFilePartInfo().getPartNumber();
        // The entity covers only this part's byte range of the file, with an MD5 digest; the
        // wrapping monitor feeds each byte count into the shared monitor and reports it to the
        // package reporter under this file and part number.
        final ChecksummedFilePartEntity<ExecutionContext> entity = createFilePartEntity(execContext.operation.getFilePartInfo(), op)
                .withExecutionContext(execContext)
                .withThroughputMonitor(new DefaultThroughputMonitor(
                        throughputMonitor,
                        bytesTransferred -> transportPackageReporter.chunkWritten(file, partNumber, bytesTransferred)
                ));
        entity.getThroughputMonitor().ifPresent(execContext::setThroughputMonitor);

        request.setEntity(entity);
        // Hands the context a supplier rather than a value, so the digest is read from the entity
        // whenever the context asks for it.
        execContext.setChecksumSupplier(entity::getDigestBytes);
        final ExecutionContextResponseHandler responseHandler = new ExecutionContextResponseHandler(execContext, transportLogger);
        final FutureCallback<ExecutionContext> futureCallback = new FutureCallback<>() {
            @Override
            public void cancelled() {
            }

            @Override
            public void completed(final ExecutionContext ec) {
                final StringBuilder info = ec.appendLoggingInfo(null);
                if (HTTPTransportProperties.debug()) {
                    info.append(' ');
                    ec.appendDebugInfo(info);
                }
            }

            @Override
            public void failed(final Exception ex) {
                final StringBuilder info = execContext.appendLoggingInfo(null);
                if (HTTPTransportProperties.debug()) {
                    info.append(' ');
                    execContext.appendDebugInfo(info);
                }
                // Logs the exception with the part description, plus debug detail when
                // HTTP.transport.debug is true, and adds it to the context's exceptions.
                transportLogger.error(ALL, "An un-handled exception occurred: {} for {}", ex, info);
                execContext.addException(ex);
            }
        };

        // Embeds the execution context in a fresh HttpContext for each request, so no two parts
        // share context state.
        final HttpContext httpContext = HttpContextUtils.embedInContext(execContext, new BasicHttpContext());
        return executionService.execute(request, httpContext, responseHandler, futureCallback);
    }

    @Nonnull
    private HttpEntityEnclosingRequestBase createRequestFromOperation(@Nonnull final HttpOperation operation) {
        // A method other than PUT, POST or PATCH finds no supplier, and calling get on the null
        // result throws NullPointerException.
        final HttpEntityEnclosingRequestBase request = SUPPORTED_HTTP_VERBS.get(operation.getMethod().toUpperCase()).get();
        request.setURI(operation.getURI());
        // The protocol is fixed to HTTP/1.1 whatever the operation, and the operation's headers
        // are copied onto the request.
        request.setProtocolVersion(HttpVersion.HTTP_1_1);
        operation.getHeaders().forEach(request::addHeader);
        return request;
    }

    @Nonnull
    private ChecksummedFilePartEntity<ExecutionContext> createFilePartEntity(@Nonnull final FilePartInfo filePartInfo,
                                                                             @Nonnull final HttpOperation op) {
        // The part is given by its file path, byte offset and length, with the content type parsed
        // from the operation and MD5 as the digest algorithm.
        return new ChecksummedFilePartEntity<>(
                filePartInfo.getPath(),
                filePartInfo.getOffset(),
                filePartInfo.getSize(),
                ContentType.parse(op.getContentType()),
                "MD5"
        );
    }
}
