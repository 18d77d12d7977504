/*
 * Turns the final HTTP response for one part upload into the outcome recorded on its
 * ExecutionContext, and commits the part's reservation once every operation in it is finished. A
 * 200 or 201 whose ETag or Content-MD5 matches the local checksum marks the operation finished and
 * verified. A checksum mismatch, or any other status, is both tracked and added as an error. The
 * handler reads the ETag and Content-MD5 already recorded on the context, which
 * EtagResponseInterceptor does for 200 and 201 responses. The context is closed when handling
 * ends, and the response entity is drained afterwards.
 */
package com.apple.transporter.transport.http.apache;

import static com.apple.transporter.core.transport.log.TransportLogger.LogDest.ALL;
import static com.apple.transporter.core.transport.log.TransportLogger.LogDest.ROOT;

import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.results.api.ServiceError;
import com.apple.transporter.results.api.ServiceException;
import com.apple.transporter.transport.http.api.HttpOperation;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.HttpReservation;
import com.apple.transporter.transport.http.impl.ExecutionContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class ExecutionContextResponseHandler implements ResponseHandler<ExecutionContext> {
    private final ExecutionContext execContext;
    private final TransportLogger transportLogger;

    /**
     * Both arguments are required, so a null fails here with NullPointerException instead of later
     * during response handling.
     */
    public ExecutionContextResponseHandler(@Nonnull final ExecutionContext execContext, @Nonnull final TransportLogger transportLogger) {
        Objects.requireNonNull(execContext, "execContext is not set");
        Objects.requireNonNull(transportLogger, "transportLogger is not set");
        this.execContext = execContext;
        this.transportLogger = transportLogger;
    }

    @Override
    public ExecutionContext handleResponse(final HttpResponse response) {
        // The try-with-resources closes the context as soon as the try block exits, normally or by
        // exception. The catch and finally clauses below therefore run after it is closed, and the
        // same closed object is returned.
        try (final ExecutionContext closeable = execContext) {
            final int statusCode = response.getStatusLine().getStatusCode();

            // only 200 and 201 count as success.  Everything else is a failure
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                final Optional<String> remoteEtag = execContext.getEtag(); // get etag set by EtagResponseInterceptor
                final String localMd5 = execContext.getChecksum();
                // A success response without an ETag records nothing: no error is added and the
                // operation stays unfinished, so this response triggers no commit.
                if (remoteEtag.isPresent()) {
                    final String remoteEtagValue = remoteEtag.get();
                    // This fallback is used when no Content-MD5 was recorded, so that comparison
                    // cannot match a hex checksum and only the ETag decides.
                    final String remoteContentMd5 = execContext.getContentMd5().orElse("ZZZ-NEVER-MATCH-ZZZ");

                    // Either value may match, and case is ignored, so "AB12" and "ab12" count as
                    // equal.
                    if (remoteEtagValue.equalsIgnoreCase(localMd5) || remoteContentMd5.equalsIgnoreCase(localMd5)) {
                        // operation completed successfully, so clear out any pending errors.
                        execContext.clearErrors();

                        // indicate that this operation completed successfully
                        Optional.ofNullable(execContext.operation)
                            .ifPresent(httpOperation -> {
                                httpOperation.setEntityTag(remoteEtagValue);
                                httpOperation.setFinished(true);
                                httpOperation.setEtagVerified(true);
                        });
                        
                        // A failed tracking-file update is only logged; the part still counts as a
                        // success.
                        try {
                            execContext.updateTrackingFileEtag(); // update tracking value
                        } catch (final IOException ioException) {
                            transportLogger.warn(ALL, "Could not update reservation tracking file: {}", ioException.getMessage());
                        }
                        execContext.trackSuccess();
                    } else {
                        // The mismatch is both tracked and added to the context's errors, which
                        // the success branch above would have cleared.
                        final IOException iox = new IOException("Remote checksum (" + remoteEtagValue + ") does not match the local checksum (" + localMd5 + ").");
                        execContext.trackException(iox);
                        execContext.addException(iox);
                    }
                }
            } else {
                // the server responded with an error
                final HttpException exc = new HttpException("Bad Status received from server: " + statusCode);
                execContext.trackException(exc);
                execContext.addException(exc);
            }

            // using this handler to commit the reservation once all its parts are finished.
            Optional.ofNullable(execContext.operation)
                .ifPresent(httpOperation -> {
                    // Only a finished operation logs completion and may trigger the reservation
                    // commit; a failed or unverified part leaves the reservation open.
                    if (httpOperation.isFinished()) {
                        final String throughPut = execContext.getThroughputMonitor()
                            .map(tpm -> " " + tpm.throughputString(null))
                            .orElse("");
                        transportLogger.info(ALL,
                            "Finished part upload for: ({}/{}){}",
                            execContext.reservation.getFileName(), httpOperation.getFilePartInfo().getPartNumber(), throughPut);
                        commitIfNecessary(execContext);
                    }
                });
        } catch (final Exception ex) {
            // Any exception from the steps above is logged and tracked but not thrown, so the
            // caller always gets the context back.
            transportLogger.error(ROOT, "{}", ex);
            execContext.trackException(ex);
        } finally {
            try {
                // Draining the entity releases the response body. A socket timeout here is
                // ignored, and other I/O errors are only logged.
                EntityUtils.consume(response.getEntity());
            }
            // socket timeouts while draining the entity are ignored
            catch  (final SocketTimeoutException se) {}
            catch (final IOException iox) {
                transportLogger.error(ROOT, "Entity consumption error: {}", iox);
            }
        }
        return execContext;
    }

    /**
     * Each finished part calls this, and the commit happens on the call that sees every operation
     * of the reservation finished, so a reservation with no operations commits on the first call.
     */
    private void commitIfNecessary(final ExecutionContext execContext) {
        final HttpPackageContext packageContext = execContext.packageContext;
        final HttpReservation reservation = execContext.reservation;

        // allMatch returns true if iterating over an empty list
        final boolean allFinished = reservation.getOperations()
            .stream()
            .allMatch(HttpOperation::isFinished);
        if (allFinished) {
            try {
                packageContext.commitReservations(List.of(reservation));
                transportLogger.info(ALL,
                    "Finished upload for reservation: ({}) file: ({})",
                    reservation.getReservationId(), reservation.getFileName());
            } catch (ServiceException e) {
                // Only when the exception carries error details are they logged and the package
                // flagged. The exception itself is added to the context either way.
                e.getErrors().ifPresent((errors) -> {
                    packageContext.setHasCommitErrors();
                    for (final ServiceError svcError : errors) {
                        final Optional<String> detail = svcError.getDetail();
                        if (detail.isPresent()) {
                            transportLogger.error(ALL,
                                "{} - {} - {}",
                                svcError.getTitle(), detail.get(), svcError.getCode().orElse("unknown"));
                        } else {
                            transportLogger.error(ALL,
                                "{} - {}",
                                svcError.getTitle(), svcError.getCode().orElse("unknown"));
                        }
                    }
                });
                execContext.addException(e);
            }
        }
    }
}
