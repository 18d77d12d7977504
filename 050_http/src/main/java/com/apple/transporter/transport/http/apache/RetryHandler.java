package com.apple.transporter.transport.http.apache;

import static com.apple.transporter.core.transport.log.TransportLogger.LogDest.ALL;

import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.transport.http.HTTPTransportProperties;
import com.apple.transporter.transport.http.impl.ExecutionContext;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;

public class RetryHandler implements HttpRequestRetryHandler {

    /**
     * Subclasses also match, because the test uses isAssignableFrom.
     */
    private static final Set<Class<? extends Exception>> RETRYABLE_EXCEPTIONS = Stream.<Class<? extends Exception>>of(
            ConnectException.class,
            ConnectTimeoutException.class,
            SocketException.class,
            SocketTimeoutException.class,
            SSLException.class,
            UnknownHostException.class,
            NoHttpResponseException.class
    ).collect(Collectors.toUnmodifiableSet());

    private final TransportLogger logger;     // service logger

    public RetryHandler(TransportLogger logger) {
        super();
        this.logger = logger;
    }

    /**
     * Decides whether a timed-out upload should be retried. If all bytes of the part were sent
     * and the remote checksum matches the local one, the part is marked finished and not retried.
     */
    private boolean shouldRetryTimeoutException(final SocketTimeoutException timeoutException, final int executionCount, final ExecutionContext context) {
        // if our result is a "success" even though we get a timeout, don't retry (duplicating transfers is bad)
        FilePartInfo fpi = context.operation.getFilePartInfo();
        File file = fpi.getPath().toFile();
        long partNumber = fpi.getPartNumber();

        StringBuilder sb = context.appendLoggingInfo(null);
        if (HTTPTransportProperties.debug()) {
            sb.append(' ');
            context.appendDebugInfo(sb);
        }
        logger.info(ALL,"Upload might have failed because of a timeout: {} (attempt # {}): {}", sb, executionCount, timeoutException);

        // Without a progress reporter the timeout is always retried.
        final boolean shouldRetry = context.getProgressReporter()
            .map((pr) -> {
                // confirm that the part does or does not match up to the localfile size
                return pr.bytesSent(file, partNumber) == context.operation.getFilePartInfo().getSize();
            })
            .map(allBytesSent -> {
                if (!allBytesSent) {
                    return true;
                }
                // if we have all bytes but still get a HttpTimeout, we might be there anyway
                final Optional<String> remoteEtag = context.getEtag(); // get etag set by EtagResponseInterceptor
                if (remoteEtag.isPresent()) {
                    final String remoteEtagValue = remoteEtag.get();
                    final String remoteContentMd5 = context.getContentMd5().orElse("ZZZ-NEVER-MATCH-ZZZ");
                    final String localMd5 = context.getChecksum();
                    if (remoteEtagValue.equalsIgnoreCase(localMd5) || remoteContentMd5.equalsIgnoreCase(localMd5)) {
                       context.clearErrors();
                       // A full send whose remote checksum matches is treated as done, which
                       // prevents uploading the part twice.
                       context.setEtag(remoteEtagValue);
                       context.operation.setEntityTag(remoteEtagValue);
                       context.operation.setFinished(true);
                       return false;
                    } else {
                        logger.info(ALL, "Remote checksum: {} does not match the local checksum {}", remoteEtagValue, localMd5);
                    }
                } else {
                    logger.info(ALL, "Could not obtain the remote eTag (incomplete upload), might retry");
                }
                return true;
            }).orElse(true);
        // The timeout is tracked even when the part turns out to be finished.
        context.trackException(timeoutException);
        return shouldRetry;
    }

    @Override
    public boolean retryRequest(final IOException exception, final  int executionCount, final HttpContext httpContext) {
        final ExecutionContext context = HttpContextUtils.extractFrom(httpContext);

        if (exception instanceof SocketTimeoutException) {
            // Only a verified timeout stops early here; otherwise the usual retry rules below
            // still apply.
            if (!shouldRetryTimeoutException((SocketTimeoutException) exception, executionCount, context)) {
                return false;
            }
        }

        // we need to roll back any partial update, so we can try it again
        FilePartInfo fpi = context.operation.getFilePartInfo();
        File file = fpi.getPath().toFile();
        long partNumber = fpi.getPartNumber();
        // The partial progress is rolled back before deciding, so even a final failure leaves the
        // reported progress consistent.
        context.getProgressReporter()
            .ifPresent(pr -> pr.rollback(file, partNumber));

        // determine if we should retry
        final int maxRetries = context.getMaxRetries();
        final boolean shouldRetry = shouldRetryException(exception, executionCount, maxRetries);
        if(!shouldRetry) {
            // Not going to retry? Add this exception
            // if we wait for the last retry to check for errors
            // then we could miss errors since we're not inspecting the other retries
            context.addException(exception);
        }
        context.trackException(exception);
        StringBuilder sb = context.appendLoggingInfo(null);
        if (HTTPTransportProperties.debug()) {
            sb.append(' ');
            context.appendDebugInfo(sb);
        }
        logger.info(ALL,"Upload Failed: {} ([{}/{}] {} retry): {}", sb, executionCount, maxRetries, shouldRetry ? "will" : "will not",  exception);
        return shouldRetry;
    }

    boolean shouldRetryException(final Exception exception, final int executionCount, final int maxRetries) {
        if (null == exception) {
            return false;
        } else if (executionCount < maxRetries) {
            final Class<? extends Exception> exceptionClass = exception.getClass();
            final boolean shouldRetry = RETRYABLE_EXCEPTIONS.stream().anyMatch(klass -> klass.isAssignableFrom(exceptionClass));
            if (shouldRetry) {
                return true;
            }
            // The configured classes are checked only when no built-in class matches.
            return HTTPTransportProperties.retryableExceptions()
                .anyMatch(klass -> klass.isAssignableFrom(exceptionClass));
        } else {
            return false;
        }
    }
}
