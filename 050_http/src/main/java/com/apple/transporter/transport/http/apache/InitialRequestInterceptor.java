package com.apple.transporter.transport.http.apache;

import static com.apple.transporter.core.transport.log.TransportLogger.LogDest.ALL;

import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.transport.http.api.HttpReservation;
import com.apple.transporter.transport.http.impl.ExecutionContext;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class InitialRequestInterceptor implements HttpRequestInterceptor {

    private final TransportLogger transportLogger;

    public InitialRequestInterceptor(@Nonnull final TransportLogger transportLogger) {
        super();
        this.transportLogger = transportLogger;
    }

    /**
     * Records the connection attempt, tags the request with the part and retry numbers
     * and logs the start of the part upload
     *
     * @param request The current HttpRequest to be modified
     * @param httpContext The current HttpContext object, stores connection data
     */
    public void process(HttpRequest request, HttpContext httpContext)
            throws HttpException, IOException {
        ExecutionContext execContext = HttpContextUtils.extractFrom(httpContext);
        // Runs once for each request sent, so it counts retries as well as the first try.
        execContext.trackConnectionAttempt();

        HttpReservation reservation = execContext.reservation;
        FilePartInfo fileInfo = execContext.operation.getFilePartInfo();
        // Attempts are counted from one, which gives the first request a retry number of zero.
        int attempts = execContext.attempts.get();

        // Add headers for this part and retry number into each part upload
        request.setHeader("x-vbtx-part-number", String.valueOf(fileInfo.getPartNumber()));
        // The server sees the number of retries, not the number of attempts.
        request.setHeader("x-vbtx-retry-number", String.valueOf(attempts - 1));

        transportLogger.info(
            ALL,
            "Starting upload for reservation: ({}) file: ({}/{}) attempt: {} size: {}",
            reservation.getReservationId(),
            reservation.getFileName(),
            fileInfo.getPartNumber(),
            attempts,
            fileInfo.getSize());
    }

}
