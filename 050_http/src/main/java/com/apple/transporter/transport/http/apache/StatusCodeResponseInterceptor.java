package com.apple.transporter.transport.http.apache;

import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.webservice.WebServiceMethodInvoker;
import com.apple.transporter.core.ws.dto.requests.LogToSplunkArguments;
import com.apple.transporter.core.ws.methods.LogToSplunk;
import com.apple.transporter.transport.http.HTTPTransportProperties;
import com.apple.transporter.transport.http.impl.ExecutionContext;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

/**
 * Snarf a response's status code, and potentially log this to Splunk if it's present in
 * {@link HTTPTransportProperties#loggableStatusCodes()}.
 */
public class StatusCodeResponseInterceptor implements HttpResponseInterceptor {
    /**
     * Shared by every instance and keyed by status code, so the suppression limit applies per code
     * across the whole process. Nothing shown here ever resets it.
     */
    private static final ConcurrentHashMap<Integer, AtomicInteger> LOG_TO_SPLUNK_COUNTER =
            new ConcurrentHashMap<>();
    /**
     * These codes are always reported, whatever the loggable-codes property holds.
     */
    static final int[] DEFAULT_RETRY_CODES = { 429, 500, 502, 503, 504 };

    private final WebServiceMethodInvoker webServiceInvoker;
    private final TransportLogger transportLogger;
    private final int loggedStatusCodesLimit;

    /**
     * Create a StatusCodeResponseInterceptor with the injectables it needs to do its
     * work.
     *
     * @param webServiceInvoker to log to Splunk; must not be null.
     */
    public StatusCodeResponseInterceptor(
            @Nonnull final WebServiceMethodInvoker webServiceInvoker,
            @Nonnull final TransportLogger transportLogger) {
        this.webServiceInvoker = Args.notNull(webServiceInvoker, "webServiceInvoker");
        this.transportLogger = Args.notNull(transportLogger, "transportLogger");
        // Read once when the interceptor is built, so later changes to the property do not affect
        // an existing instance.
        this.loggedStatusCodesLimit = HTTPTransportProperties.loggedStatusCodesLimit();
    }

    /**
     * Snarf the status code out of response, log/report as we need to.
     *
     * @param response for which to process; must not be null.
     * @param httpContext in which the response was received; must not be null.
     */
    @Override
    public void process(final HttpResponse response, final HttpContext httpContext)
            throws HttpException, IOException {
        final ExecutionContext context = HttpContextUtils.extractFrom(httpContext);
        final int statusCode = response.getStatusLine().getStatusCode();

        // track status code for internal logging
        context.trackStatusCode(statusCode);

        if (shouldLogToSplunk(statusCode)) {
            final String message = String.format("%s; HTTP.status.code: %d",
                    context.logToSplunkMessage(), statusCode);

            final AtomicInteger timesLoggedCounter =
                    LOG_TO_SPLUNK_COUNTER.computeIfAbsent(statusCode, key -> new AtomicInteger(0));
            final int timesLogged = timesLoggedCounter.getAndIncrement();
            // getAndIncrement returns the count before this call, so with a limit of 3 the calls
            // that see 0, 1, 2 and 3 are reported (four in all), and suppression starts with the
            // fifth.
            if (timesLogged > loggedStatusCodesLimit) {
                final String msg = String.format(
                        "VBTX.StatusCode logToSplunk request suppressed: %s; timesLogged: %d",
                        message, timesLogged);
                transportLogger.warn(TransportLogger.LogDest.ALL, msg);
                // A suppressed report still leaves a local warning carrying the message and the
                // running count.
                return;
            }

            final LogToSplunkArguments args = new LogToSplunkArguments();
            args.message = message;
            args.name = "VoiceBox.StatusCode." + statusCode;
            args.type = "vbtx.status.code";
            // The timestamp is in UTC, independent of the host's default zone.
            args.timestamp = ZonedDateTime.now(ZoneId.of("UTC"));

            final LogToSplunk.SS logToSplunk = new LogToSplunk.SS(args);
            webServiceInvoker.invoke(logToSplunk);
        }
    }

    boolean shouldLogToSplunk(final int statusCode) {
        // Always log the default retries codes back to splunk
        if (Arrays.stream(DEFAULT_RETRY_CODES).anyMatch(code -> code == statusCode)) {
            return true;
        }
        // Read on every call, unlike the limit, so changes to this property take effect without
        // rebuilding the interceptor.
        return HTTPTransportProperties.loggableStatusCodes()
                .anyMatch(code -> code.intValue() == statusCode);
    }
}
