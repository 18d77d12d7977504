/*
 * Uploads file parts with concurrent HTTP PUTs, checks each part against the server's Content-MD5,
 * and runs a commit hook once every part of a reservation has matched. upload turns the
 * UploadContext into ExecutionContexts, builds one request per context from getRequestFactory, and
 * submits each to the rate-limited executor. It then waits on the futures in order and logs the
 * errors each context collected. Handlers attached by the request factory retry IO failures and
 * some XML error responses with exponential backoff. ResponseInterceptor marks a part finished,
 * and that flag alone decides success. setCommitHook and setTransportLogger must be called before
 * upload.
 */
package com.apple.transporter.transport.http.impl;

import com.apple.transporter.core.api.ThroughputMonitor;
import com.apple.transporter.core.concurrent.RateLimitedThreadPoolExecutor;
import com.apple.transporter.core.http.ChecksummedFramedFileContent;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.util.DefaultThroughputMonitor;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.transport.http.HTTPTransportProperties;
import com.apple.transporter.transport.http.ws.Reservations;
import com.apple.transporter.transport.s3.model.S3Error;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpIOExceptionHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseInterceptor;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.util.BackOff;
import com.google.api.client.util.BackOffUtils;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.client.util.FieldInfo;
import com.google.api.client.util.Preconditions;
import com.google.api.client.util.Sleeper;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.apache.http.client.config.RequestConfig;

public class GoogleHttpClientUploader implements HttpUploader {
    /**
     * Shared mapper that parses XML error bodies into S3Error in processErrorResponse.
     */
    private static final XmlMapper XML_MAPPER = new XmlMapper();
    private static final RequestConfig DEFAULT_REQUEST_CONFIG = RequestConfig.copy(RequestConfig.DEFAULT)
                                                                             .setConnectTimeout(5000)
                                                                             .setSocketTimeout(30000)
                                                                             .setAuthenticationEnabled(false)
                                                                             .setContentCompressionEnabled(false)
                                                                             .setExpectContinueEnabled(true)
                                                                             .build();
    private final ApacheHttpTransport HTTP_TRANSPORT;
    private final RateLimitedThreadPoolExecutor uploadExecutor;
    private final ThroughputMonitor throughputMonitor;
    /**
     * Concurrent set shared by executor threads; adding a reservation here is what allows its
     * commit, so the hook runs at most once per reservation for this uploader's lifetime.
     */
    private final Set<Object> committedReservations = ConcurrentHashMap.newKeySet();
    /**
     * Required by upload's precondition; close sets it back to null.
     */
    private Function<ExecutionContext, Void> commitHook;
    private TransportLogger transportLogger;
    private TransportPackageReporter reporter;

    public GoogleHttpClientUploader(@Nonnull RateLimitedThreadPoolExecutor uploadExecutor,
                                    @Nonnull ThroughputMonitor throughputMonitor) {
        this.uploadExecutor = Preconditions.checkNotNull(uploadExecutor);
        this.throughputMonitor = Preconditions.checkNotNull(throughputMonitor);
        this.HTTP_TRANSPORT = new ApacheHttpTransport();
    }

    @Override
    public ThroughputMonitor getThroughputMonitor() {
        return throughputMonitor;
    }

    @Override
    public void setCommitHook(java.util.function.Function<ExecutionContext, Void> commitHook) {
        this.commitHook = commitHook;
    }

    @Override
    public void setTransportLogger(TransportLogger transportLogger) {
        this.transportLogger = transportLogger;
    }

    @Override
    public void setTransportPackageReporter(TransportPackageReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Each call yields a new factory whose initializer runs for every request it builds, so every
     * request gets its own handler instances and therefore its own backoff state.
     */
    protected HttpRequestFactory getRequestFactory() {
        return HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
            // Read once per factory, which means once per upload call.
            final int maxRetries = HTTPTransportProperties.maxUploadRetries();

            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                httpRequest.setNumberOfRetries(maxRetries);
                // A null encoding leaves the body unencoded, so the bytes sent are the ones the
                // local MD5 digest covers.
                httpRequest.setEncoding(null);
                HttpHeaders headers = new HttpHeaders();
                headers.setAccept("application/xml");
                httpRequest.setHeaders(headers);
                // Unsuccessful statuses are returned rather than thrown, so failure is detected
                // through operation.finished and the collected errors, not through execute
                // throwing.
                httpRequest.setThrowExceptionOnExecuteError(false);
                httpRequest.setResponseInterceptor(new ResponseInterceptor());
                httpRequest.setUnsuccessfulResponseHandler(new UnsuccessfulResponseHandler());
                httpRequest.setIOExceptionHandler(new IOExceptionHandler());
            }
        });
    }

    /**
     * Called by the HTTP client for non-2xx responses; returning true makes the client resend the
     * request.
     */
    private class UnsuccessfulResponseHandler implements HttpUnsuccessfulResponseHandler {
        /**
         * Per-request backoff: each retry waits longer, and once the backoff stops, retries end.
         */
        private final BackOff backOff = new ExponentialBackOff();

        @Override
        public boolean handleResponse(@Nonnull HttpRequest request, @Nonnull HttpResponse response, boolean supportsRetry) throws IOException {
            try {
                // The cast relies on upload having built every request body as a
                // ChecksummedFramedFileContent carrying its ExecutionContext.
                ChecksummedFramedFileContent<ExecutionContext> content = (ChecksummedFramedFileContent<ExecutionContext>) request.getContent();
                return processErrorResponse(response, content.getExecutionContext(), supportsRetry);
            } finally {
                // Disconnect in finally so the connection is released whether parsing succeeds,
                // returns false or throws.
                response.disconnect();
            }
        }

        private boolean processErrorResponse(@Nonnull HttpResponse response,
                                             @Nonnull ExecutionContext executionContext,
                                             boolean supportsRetry) throws IOException {
            String contentType = response.getContentType();
            // Only XML error bodies are parsed or retried; for example a 503 with a text/html body
            // records an IOException and is not retried.
            if (null != contentType && contentType.startsWith("application/xml")) {
                Long contentLength = response.getHeaders().getContentLength();
                // A missing or zero Content-Length skips parsing, so no S3Error is recorded for
                // that response.
                if (null != contentLength && contentLength > 0) {
                    final S3Error error = XML_MAPPER.readValue(response.getContent(), S3Error.class);
                    error.httpStatusCode = response.getStatusCode();
                    executionContext.s3errors.add(error);
                }

                if (!supportsRetry) {
                    return false;
                }

                boolean shouldRetry = false;
                // Only 429, 500 and 503 are retried; a 403, for example, returns false and leaves
                // its S3Error for upload to log as an error.
                switch (response.getStatusCode()) {
                    case 429: // Too Many Requests
                    case 500: // Internal Server Error
                    case 503: // Service Unavailable
                        shouldRetry = true;
                        break;
                }

                if (!shouldRetry) {
                    return false;
                }

                try {
                    if (!BackOffUtils.next(Sleeper.DEFAULT, backOff)) {
                        return false;
                    } else {
                        // Errors are logged as warnings and cleared before the retry, so a later
                        // successful attempt does not report them as failures in upload.
                        for (S3Error error : executionContext.s3errors) {
                            transportLogger.warn(TransportLogger.LogDest.ALL, "{} ({}) HTTP status: {}", error.message, error.code, response.getStatusCode());
                        }

                        executionContext.s3errors.clear();

                        return true;
                    }
                } catch (InterruptedException e) {
                    return false;
                }
            } else {
                executionContext.exceptions.add(new IOException("Unexpected content type received: [" + contentType + "]."));
                return false;
            }
        }
    }

    /**
     * Called by the HTTP client when sending fails with an IOException; it retries with its own
     * backoff while retries remain.
     */
    private class IOExceptionHandler implements HttpIOExceptionHandler {
        private final BackOff backOff = new ExponentialBackOff();

        @Override
        public boolean handleIOException(HttpRequest request, boolean supportsRetry) throws IOException {
            if (!supportsRetry) {
                return false;
            }
            final ChecksummedFramedFileContent<ExecutionContext> content = (ChecksummedFramedFileContent<ExecutionContext>) request.getContent();
            final ExecutionContext ec = content.getExecutionContext();
            ec.exceptions.forEach(ex
                    -> transportLogger.warn(TransportLogger.LogDest.ALL,
                                            "An IO Error Occurred: {} iTMSTransporter will retry the request if possible.",
                                            ex.getMessage()));
            // Transfer parameters are logged only when errors were collected; the debug detail is
            // added when the system property debugHTTP is set to true.
            if (ec.hasExceptions()) {
                StringBuilder sb = ec.appendLoggingInfo(new StringBuilder());
                if (Boolean.getBoolean("debugHTTP")) {
                    ec.appendDebugInfo(sb);
                    content.appendDebugInfo(sb);
                }
                transportLogger.warn(TransportLogger.LogDest.ALL, "Transfer parameters: {}", sb.toString());
            }
            try {
                if (!BackOffUtils.next(Sleeper.DEFAULT, backOff)) {
                    return false;
                } else {
                    // Clearing errors before the retry means only failures from the final attempt
                    // reach upload's error log.
                    ec.clearErrors();
                    return true;
                }
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Runs on every response; only 2xx responses are processed, and non-2xx responses go to
     * UnsuccessfulResponseHandler.
     */
    private class ResponseInterceptor implements HttpResponseInterceptor {
        @Override
        public void interceptResponse(@Nonnull HttpResponse response) throws IOException {
            if (!response.isSuccessStatusCode()) {
                return;
            }

            try {
                final ChecksummedFramedFileContent<ExecutionContext> originalContent = (ChecksummedFramedFileContent<ExecutionContext>) response.getRequest().getContent();
                final ThroughputMonitor bm = originalContent.getThroughputMonitor();
                // The part's monitor is marked finished for any 2xx, before the checksum is
                // compared.
                bm.setFinished();

                // The server's Content-MD5 header is base64; decoding gives the raw digest bytes
                // for comparison with the locally computed digest.
                byte[] remoteMD5 = Base64.getDecoder().decode(response.getHeaders().getContentMD5());
                byte[] localMD5 = originalContent.digestBytes();

                String remoteMD5String = StringUtil.byteArrayToHexString(remoteMD5);
                String localMD5String = StringUtil.byteArrayToHexString(localMD5);

                // Both digests are compared as hex strings; on a mismatch the exception is
                // recorded and finished stays false, so upload reports the part as failed.
                if (!Objects.equals(remoteMD5String, localMD5String)) {
                    originalContent.getExecutionContext().exceptions.add(new IOException("Remote checksum (" + remoteMD5String + ") does not match the local checksum (" + localMD5String + ")."));
                } else {
                    ExecutionContext execContext = originalContent.getExecutionContext();
                    // On a match the hex digest is stored as the entity tag, and finished is set
                    // before the commit check, so this part counts toward allFinished.
                    execContext.operation.setEntityTag(remoteMD5String);
                    execContext.operation.finished.set(true);
                    commitIfNecessary(execContext);
                }
            } finally {
                response.disconnect();
            }
        }

        /**
         * Commits only when every operation of the reservation is finished, so the last part to
         * complete triggers the hook. Parts complete on executor threads, so more than one part
         * may see all finished; only the first of them commits.
         */
        private ExecutionContext commitIfNecessary(ExecutionContext execContext) {
            boolean allFinished = execContext.reservation
                    .operations()
                    .stream()
                    .allMatch(op -> op.finished.get());
            // Set add returns false when the reservation is already present, so only the first
            // thread to see every operation finished commits.
            if (allFinished && committedReservations.add(execContext.reservation)) {
                transportLogger.info(TransportLogger.LogDest.ALL,
                                     "Finished upload for reservation: ({}) file: ({})",
                                     execContext.reservation.id(),
                                     execContext.reservation.fileName());
                if (null == commitHook) {
                    throw new IllegalStateException("commit hook is not set");
                }
                commitHook.apply(execContext);
            }
            return execContext;
        }
    }

    @Override
    public boolean upload(UploadContext uploadContext) throws IOException {
        // All four checks run before any request is sent; a null commitHook or logger, for example
        // after close, fails here with NullPointerException.
        Preconditions.checkNotNull(uploadContext.reservationResults, "reservationResults is null");
        Preconditions.checkNotNull(commitHook, "commitHook has not been set");
        Preconditions.checkNotNull(transportLogger, "transportLogger has not been set");
        Preconditions.checkNotNull(uploadExecutor, "uploadExecutor has not been set");

        // Resets the shared monitor so totals reflect only this upload.
        throughputMonitor.reset();

        List<ExecutionContext> executionContexts = uploadContext.createExecutionContexts(transportLogger, reporter);
        List<Pair<ExecutionContext, Future<HttpResponse>>> futures = new LinkedList<>();
        HttpRequestFactory requestFactory = getRequestFactory();
        // All requests are built and submitted before any waiting, so parts upload concurrently on
        // the executor.
        executionContexts.stream().forEach(execContext -> {
            Reservations.Operation op = execContext.operation;
            GenericUrl url = new GenericUrl(op.uri());

            final ChecksummedFramedFileContent<ExecutionContext> content = new ChecksummedFramedFileContent<>(execContext.fileDescription.contentType,
                                                                                                              execContext.fileDescription.file,
                                                                                                              op.offset(), op.length(), "MD5");
            final File file = execContext.fileDescription.file;
            final long partNumber = op.partNumber();
            // Each part gets its own monitor that feeds the shared one and reports bytes written
            // for this file and part number to the reporter.
            content.withThroughputMonitor(
                    new DefaultThroughputMonitor(
                            throughputMonitor,
                            bytesTransferred -> reporter.chunkWritten(file, partNumber, bytesTransferred)));
            content.withExecutionContext(execContext);

            if ("PUT".equalsIgnoreCase(op.method())) {
                try {
                    HttpRequest httpRequest = requestFactory.buildPutRequest(url, content);
                    HttpHeaders httpHeaders = httpRequest.getHeaders();
                    // Names that match a typed HttpHeaders field are set as a single-element list
                    // to fit that field's list type; other names are stored as plain string
                    // values.
                    if (null != op.headers()) {
                        op.headers().forEach((headerName, headerValue) -> {
                            FieldInfo fieldInfo = httpHeaders.getClassInfo().getFieldInfo(headerName);
                            if (null != fieldInfo) {
                                httpHeaders.set(headerName, Collections.singletonList(headerValue));
                            } else {
                                httpHeaders.set(headerName, headerValue);
                            }
                        });
                    }
                    // Add logging hook
                    httpRequest.setInterceptor(new HttpExecuteInterceptor() {
                        // Runs before each execution attempt, so a retried part logs its start
                        // line again.
                        @Override
                        public void intercept(HttpRequest request) throws IOException {
                            transportLogger.info(TransportLogger.LogDest.ALL,
                                                 "Starting upload for reservation: ({}) file: ({}/{}) size: {}",
                                                 execContext.reservation.id(),
                                                 execContext.reservation.fileName(),
                                                 execContext.operation.partNumber(),
                                                 execContext.operation.length());
                        }
                    });
                    // executeAsync runs the request on uploadExecutor and returns a Future for the
                    // response.
                    futures.add(Pair.of(execContext, httpRequest.executeAsync(uploadExecutor)));
                } catch (IOException iox) {
                    iox.fillInStackTrace();
                    execContext.exceptions.add(iox);
                    // A completed null future keeps this context in the wait loop, so the error is
                    // logged and, since finished stays false, counted as a failure.
                    futures.add(Pair.of(execContext, CompletableFuture.completedFuture(null)));
                }

            } else {
                // Non-PUT operations get a completed future, so they are logged and counted as
                // a failure below.
                Exception ex = new UnsupportedOperationException("The " + op.method() + " is not supported for the HTTP transport.");
                ex.fillInStackTrace();
                execContext.exceptions.add(ex);
                futures.add(Pair.of(execContext, CompletableFuture.completedFuture(null)));
            }
        });

        boolean wasSuccessful = true;
        for (Pair<ExecutionContext, Future<HttpResponse>> pair : futures) {
            try {
                // Blocks until this part's request, including its retries, is done; an exception
                // from the future is added to the context's exceptions.
                pair.right.get();
            } catch (Exception e) {
                pair.left.exceptions.add(e);
            }
            // finished is set only by a checksum match in ResponseInterceptor, so a non-2xx
            // status, a mismatch, a send failure or an unsupported method all make the result
            // false.
            if (!pair.left.operation.finished.get()) {
                // We log exceptions later in this method. Just return the successful state here.
                wasSuccessful = false;
            }

            final String fileName = pair.left.fileDescription.fileName;
            final long partNumber = pair.left.operation.partNumber();
            // Both exceptions and S3 errors are logged for every part; a part that finished can
            // still log errors, because lists are cleared only when a retry is made.
            for (Exception ex : pair.left.exceptions) {
                transportLogger.error(TransportLogger.LogDest.ALL, "{} ({}) - {}",
                                      fileName, partNumber, ex.getMessage());
            }
            for (S3Error er : pair.left.s3errors) {
                transportLogger.error(TransportLogger.LogDest.ALL, "{} ({}) - {} ({}) HTTP status: {}",
                                      fileName, partNumber, er.message, er.code, er.httpStatusCode);
            }
        }
        return wasSuccessful;
    }

    /**
     * Clears the hook and the logger so a later upload call fails its preconditions;
     * committedReservations is kept.
     */
    @Override
    public void close() throws Exception {
        commitHook = null;
        transportLogger = null;
    }
}
