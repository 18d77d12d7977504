/*
 * Decides whether HttpClient should resend a part upload that got a response, and how long to wait
 * first. A 200 or 201 is retried at once only when the recorded ETag differs from the local
 * checksum. A 429 or 5xx is retried after the server's Retry-After seconds, capped at a maximum,
 * or after a default interval. Every outcome other than a matching success rolls back the part's
 * reported progress, and the ExecutionContext taken from the HttpContext decides whether attempts
 * remain. The chosen wait is stored per thread for the later getRetryInterval call.
 */
package com.apple.transporter.transport.http.apache;

import static com.apple.transporter.core.transport.log.TransportLogger.LogDest.ALL;

import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.transport.http.impl.ExecutionContext;

import java.io.File;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.protocol.HttpContext;

public class PoliteServiceUnavailableRetryStrategy implements ServiceUnavailableRetryStrategy {

    /**
     * Per-thread, so getRetryInterval returns the wait chosen by the last retryRequest on the
     * calling thread, even when several uploads share this instance.
     */
    private final ThreadLocal<Long> lastRetryIntervalMillis = ThreadLocal.withInitial(()-> 0L);
    private final Duration defaultRetryInterval;
    private final Duration maxRetryInterval;
    private final TransportLogger log;

    /**
     * create a new {@link PoliteServiceUnavailableRetryStrategy}
     * @param defaultRetryInterval The length of time to wait before retrying a failed call
     *                             whose response has no `retry-after` header
     * @param maxRetryInterval The maximum length of time to wait before retrying failed calls.
     *                         This is used in cases where an api endpoint that returned a non-success
     *                         http status sets a `retry-after` header; the wait interval is the
     *                         smaller of the two.
     */
    public PoliteServiceUnavailableRetryStrategy(@Nonnull final Duration defaultRetryInterval, @Nonnull final Duration maxRetryInterval, final TransportLogger log) {
        this.defaultRetryInterval = Objects.requireNonNull(defaultRetryInterval);
        this.maxRetryInterval = Objects.requireNonNull(maxRetryInterval);
        this.log = log;
    }

    @Override
    public boolean retryRequest(final HttpResponse response, final int executionCount, final HttpContext httpContext) {
        final ExecutionContext context = HttpContextUtils.extractFrom(httpContext);
        final boolean retry = privateRetryRequest(response, executionCount, httpContext, context);
        // The context is notified only when a retry is granted.
        if (retry) {
            context.willRetry();
        }
        return retry;
    }

    private boolean privateRetryRequest(final HttpResponse response, final int executionCount, final HttpContext httpContext, final ExecutionContext context) {
        // The limit comes from the context, and the actual check is left to context.shouldRetry;
        // this value is used only in log messages.
        final int maxAttempts = context.getMaxRetries();

        FilePartInfo fpi = context.operation.getFilePartInfo();
        File file = fpi.getPath().toFile();
        long partNumber = fpi.getPartNumber();

        final int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
            // A missing ETag becomes text that cannot equal a checksum, so a success without an
            // ETag counts as a checksum mismatch.
            final String etag = context.getEtag().orElse("<null>");
            final String md5 = context.getChecksum();
            if (etag.equalsIgnoreCase(md5)) {
                return false;
            } else {
                // Progress for the part is rolled back whether or not a retry follows.
                context.incrementBadChecksumCount();
                context.getProgressReporter()
                    .ifPresent(pr -> pr.rollback(file, partNumber));

                if (context.shouldRetry(executionCount)) {
                    // A checksum retry resends at once. The stored wait is reset to zero so that
                    // an interval left on this thread from an earlier 5xx is not reused.
                    setLastRetryInterval(0);

                    log.info(ALL,
                        "{} failed [{}/{}] (will retry immediately): Computed checksum did not match Etag from upload. {} {}",
                        context.appendLoggingInfo(null),
                        executionCount, maxAttempts + 1, md5, etag);
                    return true;
                } else {
                    return false;
                }
            }
        }

        // Reached for every status other than 200 and 201. Progress is rolled back even when the
        // status turns out not to be retryable.
        context.getProgressReporter()
            .ifPresent(pr -> pr.rollback(file, partNumber));

        if (!context.shouldRetry(executionCount)) {
            return false;
        }

        // only 429 and 5xx responses are retried
        if (statusCode != 429 &&
            (statusCode < HttpStatus.SC_INTERNAL_SERVER_ERROR || statusCode > 599)) {
            // For example, a 404 or a 302 ends here without a retry, while 429, 500 and 503 go on.
            return false;
        }

        // Worked example: "Retry-After: 120" with a 30-second maximum waits 30 seconds. A missing
        // or non-numeric header uses the default interval, which is also capped by the maximum.
        final Duration retryAfterInterval = min(maxRetryInterval, getRetryAfter(response));
        setLastRetryInterval(retryAfterInterval.toMillis());
        log.info(
            ALL,
            "Part {} failed [{}/{}] (will retry in {}): {}",
            partNumber, executionCount, maxAttempts, retryAfterInterval, response.getStatusLine()
        );
        return true;
    }

    /**
     * Reads the last Retry-After header and takes the name of its first element as the seconds
     * value.
     */
    @Nonnull
    private Duration getRetryAfter(@Nonnull final HttpResponse response) {
        // Only the delay-in-seconds form is read. Any other value, such as an HTTP-date, uses
        // the default interval.
        return Optional.ofNullable(response.getLastHeader("retry-after"))
            .map(Header::getElements)
            .map(Arrays::stream)
            .flatMap(Stream::findFirst)
            .map(HeaderElement::getName)
            .flatMap(PoliteServiceUnavailableRetryStrategy::parseSeconds)
            .map(Duration::ofSeconds)
            .orElse(defaultRetryInterval);
    }


    /**
     * Returns empty instead of throwing, so a malformed value falls back to the default interval;
     * a negative number is accepted as is.
     */
    private static Optional<Long> parseSeconds(final String value) {
        try {
            return Optional.of(Long.parseLong(value));
        } catch (final NumberFormatException e) {
            return Optional.empty();
        }
    }

    private void setLastRetryInterval(final long millis) {
        this.lastRetryIntervalMillis.set(millis);
    }

    /**
     * HttpClient calls this after retryRequest returns true. It returns zero on a thread that has
     * never stored an interval.
     */
    @Override
    public long getRetryInterval() {
        return lastRetryIntervalMillis.get();
    }

    /**
     * On a tie the first argument is returned, so equal durations give maxRetryInterval.
     */
    @Nonnull
    private static Duration min(@Nonnull final Duration left, @Nonnull final Duration right) {
        return left.compareTo(right) <= 0 ? left : right;
    }
}
