/*
 * Copies the content of a URL into a caller-supplied output stream, and retries only when an HTTP
 * server answers 429. download gets a fresh stream for each attempt and calls attemptToDownload,
 * which sends protocols other than http and https through a plain connection. The HTTP path turns
 * a failed response into either RetryAfterException, which carries the wait in seconds, or an
 * IOException. download sleeps on the former and lets the latter propagate at once.
 */
package com.apple.transporter.launcher.util;

import com.apple.transporter.launcher.api.LaunchLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Implements a simple download of a url to an output stream using HTTP and HTTPS supporting <code>Retry-After</code>
 *
 */
public class URLDownloader {
    private final URL url;
    private final LaunchLogger logger;

    public URLDownloader( @Nonnull URL url, @Nonnull LaunchLogger logger ) {
        this.url = Objects.requireNonNull(url, "url cannot be null");
        this.logger = Objects.requireNonNull(logger, "logger cannot be null");
    }

    public URLDownloader( @Nonnull Supplier<URL> urlSupplier, @Nonnull LaunchLogger logger ) {
        // The supplier is read once, here. A null result fails in the other constructor's null
        // check.
        this(urlSupplier.get(), logger);
    }

    /**
     * Downloads a url and sends the resulting contents to the
     * <code>{outputStreamSupplier}</code>.  Retry-After is used to
     * supply the next attempt.
     *
     * @param outputStreamSupplier supplier which returns and opened outputstream.
     * @param attempts if the resource receives a Retry-After, then it will retry the number of times specified.
     * @throws IOException is thrown if any error occurs, or if all attempts were directed to retry later.
     */
    public void download( Supplier<OutputStream> outputStreamSupplier, int attempts ) throws IOException {
        assert attempts > 0;
        // Without assertions enabled, an attempts value of zero or less skips the loop and throws
        // at once. With attempts 3 and two 429 replies before a 200, the method sleeps twice and
        // returns on the third pass.
        int  attempt = 1;
        while ( attempt <= attempts ) {
            try {
                // Each attempt asks the supplier for a new stream and closes it when the attempt
                // ends, before any wait.
                try (OutputStream outputStream = outputStreamSupplier.get()) {
                    attemptToDownload(outputStream);
                }
                return;
            }
            catch ( RetryAfterException retryAfterException ) {
                long retryAfter = retryAfterException.seconds;
                logger.info("Server was too busy, waiting for: " + retryAfter + " seconds...");
                try {
                    // An interrupt only ends the wait early, and the next attempt follows.
                    Thread.sleep(retryAfter * 1000);
                } catch (InterruptedException e) { /* nop */ }
            }
            attempt += 1;
        }

        throw new IOException("Attempt to download resource from url: " + this.url + " failed after " + attempts + " attempts.");
    }

    private void attemptToDownload( OutputStream outputStream ) throws IOException, RetryAfterException {
        final String protocol = this.url.getProtocol();
        if (protocol.equalsIgnoreCase("https") || protocol.equalsIgnoreCase("http")) {
            attemptHttpDownload( outputStream );
        } else {
            attemptOtherDownload( outputStream );
        }
    }

    private void attemptOtherDownload( OutputStream outputStream ) throws IOException {
        URLConnection connection = this.url.openConnection();
        try (InputStream is = connection.getInputStream()) {
            StreamUtil.copy(is, outputStream);
        }
    }

    private void attemptHttpDownload( OutputStream outputStream ) throws IOException, RetryAfterException {
        HttpURLConnection connection = (HttpURLConnection) this.url.openConnection();

        // HttpURLConnection throws from getInputStream on error statuses. That throw and the
        // non-200 case below both reach the catch, where the status is inspected.
        try (InputStream is = connection.getInputStream()) {
            if (connection.getResponseCode() == 200) {
                StreamUtil.copy(is, outputStream);
            } else {
                throw new IOException("Unknown response code received");
            }
        } catch (IOException ex) {
            processResponseReturningRetryAfter(connection, ex);
        }
    }

    private class RetryAfterException extends Exception {
        final long seconds;

        RetryAfterException( long seconds ) {
            this.seconds = seconds;
        }
    }

    private void processResponseReturningRetryAfter( HttpURLConnection conn, IOException cause ) throws IOException, RetryAfterException {
        int responseCode = conn.getResponseCode();

        // Only 429 becomes a retry. Any other status, including a non-200 success such as 204, is
        // rethrown as an IOException that wraps the original cause.
        if (responseCode == 429) {
            String hdrValue = conn.getHeaderField("Retry-After");
            long retryAfter
                    = Optional
                    .ofNullable(hdrValue)
                    .map(value -> {
                        try {
                            return Long.parseUnsignedLong(value);
                        } catch (NumberFormatException e) {
                            return null;
                        }
                    })
                    .orElseGet(() -> new Random().longs(3, 30).findFirst().getAsLong());

            throw new RetryAfterException(retryAfter);
        }

        throw new IOException("could not download resource from server: " + url + " responseCode: " + responseCode, cause);
    }

}
