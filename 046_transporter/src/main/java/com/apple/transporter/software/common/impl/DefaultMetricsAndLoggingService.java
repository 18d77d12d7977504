/*
 * Sends upload throughput metrics to the metrics and logging endpoint, and forwards log messages
 * to an optional transport logger. The constructor takes the correlation key and the content
 * delivery client from AppStoreConnectClientConfiguration. Metric requests therefore use whatever
 * base URI, headers and timeout configure set on that shared client. reportTransferMetrics skips
 * diagnostic and short transfers, builds a one-line summary from the package reporter and
 * throughput monitor, logs it, and posts one RATE item. API failures become a ServiceException
 * whose errors ErrorWrapper parses from the response.
 */
package com.apple.transporter.software.common.impl;

import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.api.ThroughputMonitor;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.TransferMetrics;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.iris.contentdelivery.api.MetricsAndLoggingApi;
import com.apple.transporter.iris.contentdelivery.model.KpiValueType;
import com.apple.transporter.iris.contentdelivery.model.LogLevel;
import com.apple.transporter.iris.contentdelivery.model.MetricsAndLoggingCreateRequest;
import com.apple.transporter.iris.contentdelivery.model.MetricsAndLoggingCreateRequestData;
import com.apple.transporter.iris.contentdelivery.model.MetricsAndLoggingCreateRequestDataAttributes;
import com.apple.transporter.iris.contentdelivery.model.MetricsAndLoggingItem;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.ServiceError;
import com.apple.transporter.results.api.ServiceException;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.MetricsAndLoggingService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DefaultMetricsAndLoggingService implements MetricsAndLoggingService {

    private final CorrelationKey correlationKey;

    private final MetricsAndLoggingApi metricsAndLoggingApi;

    private final ObjectMapper objectMapper;

    /**
     * Optional and settable after construction. While it is null, info, warn, error and logMessage
     * do nothing.
     */
    private TransportLogger transportLogger;

    public DefaultMetricsAndLoggingService(@Nonnull final AppStoreConnectClientConfiguration clientConfiguration) {
        ParamCheck.requireNonNull(clientConfiguration, "clientConfiguration");
        this.correlationKey = clientConfiguration.getCorrelationKey();
        this.metricsAndLoggingApi = new MetricsAndLoggingApi(clientConfiguration.getContentDeliveryApiClient());
        this.objectMapper = new ObjectMapper();
    }

    public void setTransportLogger(@Nullable final TransportLogger transportLogger){
        this.transportLogger = transportLogger;
    }

    public void info(String msg, Object... objects) {
        // Each log method writes to every destination of the transport logger through LogDest.ALL.
        Optional.ofNullable(this.transportLogger).ifPresent(tl -> tl.info(TransportLogger.LogDest.ALL,msg,objects));
    }

    public void warn(String msg, Object... objects) {
        Optional.ofNullable(this.transportLogger).ifPresent(tl -> tl.warn(TransportLogger.LogDest.ALL,msg,objects));
    }

    public void error(String msg, Object... objects) {
        Optional.ofNullable(this.transportLogger).ifPresent(tl -> tl.error(TransportLogger.LogDest.ALL,msg,objects));
    }

    public void logMessage(
            @Nonnull final HttpPackageContext packageContext,
            @Nonnull final Logger.LogLevel level,
            @Nonnull final String msg,
            @Nullable final Throwable throwable
    ) {

        // Error and Warn map to the matching method, and every other level is logged as info. The
        // throwable is passed as a message argument.
        switch (level) {
            case Error:
                error(msg, throwable);
                break;

            case Warn:
                warn(msg, throwable);
                break;

            default:
                info(msg, throwable);
                break;
        }
    }

    @Override
    public void reportTransferMetrics(
            @Nonnull final HttpPackageContext packageContext,
            @Nonnull final ThroughputMonitor throughputMonitor
    ) throws ServiceException {
        ParamCheck.requireNonNull(packageContext, "packageContext");
        ParamCheck.requireNonNull(throughputMonitor, "throughputMonitor");

        if (packageContext.isDiagnostic()) {
            // don't report diagnostic
            return;
        }

        final Duration duration = throughputMonitor.transportDuration();
        // The threshold comes from the metrics.minimum.durationInSeconds system property, default
        // 5, and compares whole seconds only. A 4.9 s transfer gives getSeconds 4 and is skipped,
        // while a 5.2 s transfer is reported.
        if (duration.getSeconds() < Long.getLong("metrics.minimum.durationInSeconds", 5L)) {
            // skip transfers shorter than the configured minimum duration
            return;
        }

        // Adds the millisecond part back to the whole seconds; for example, 12 s plus 345 ms gives
        // 12.345.
        final double seconds = duration.getSeconds() + duration.toMillisPart() / 1000.0;

        TransportPackageReporter reporter = packageContext.getTransportPackageReporter();
        TransferMetrics metrics = reporter.transferMetrics();
        final int numPartsUploaded = reporter.getPartCount();
        final int numPartsPreviouslyUploaded = reporter.getPreviousPartCount();
        // The total counts parts from both sources: 3 uploaded now plus 7 uploaded previously
        // gives 10.
        final int numPartsToUpload = numPartsUploaded + numPartsPreviouslyUploaded;

        final double bytesPerSecond = throughputMonitor.bytesPerSecond(Optional.empty());

        // round to 2 significant digits, then format with 2 decimal places
        final BigDecimal bdBytesPerSecond = new BigDecimal(bytesPerSecond).round(new MathContext(2, RoundingMode.HALF_UP));
        // Example: 123456.7 bytes/s rounds to 1.2E+5 and prints as 120000.00. A rate of 0.456
        // rounds to 0.46 and prints as .46, because the pattern has no required integer digit.
        final String bps = new DecimalFormat("#.00").format(bdBytesPerSecond.doubleValue());
        final String message = "numPartsToUpload:" + numPartsToUpload + ", " +
        "numPartsUploaded:" + numPartsUploaded + ", " +
        "numPartsPreviouslyUploaded:" + numPartsPreviouslyUploaded + ", " +
        "bytesSent:" + metrics.totalBytesSent() + ", " +
        "elapsedTimeSecs:" + seconds + ", " +
        "throughput:" + bps + ", " +
        "packageName:" + packageContext.getNewPackageName();

        info("Sending transfer metrics: {}", message);

        // The request holds one INFO item stamped with the current instant and the correlation
        // key. Its KPI value is the rounded BigDecimal, not the formatted string.
        final MetricsAndLoggingApi.MetricsAndLoggingCreateInstanceApiRequest metricsRequest = MetricsAndLoggingApi.MetricsAndLoggingCreateInstanceApiRequest.newBuilder()
                .metricsAndLoggingCreateRequest(new MetricsAndLoggingCreateRequest()
                        .data(new MetricsAndLoggingCreateRequestData()
                                .type(MetricsAndLoggingCreateRequestData.TypeEnum.METRICSANDLOGGING)
                                .attributes(new MetricsAndLoggingCreateRequestDataAttributes()
                                        .sourceApplication(this.getSourceApplication())
                                        .addItemsItem(new MetricsAndLoggingItem()
                                                .level(LogLevel.INFO)
                                                .timestamp(this.getTimestamp())
                                                .correlationKey(this.correlationKey.value())
                                                .name("VoiceBoxClient - Upload throughput (bytes/sec)")
                                                .message(message)
                                                .kpiValue(bdBytesPerSecond)
                                                .kpiValueType(KpiValueType.RATE)))))
                .build();

        try {

            this.metricsAndLoggingApi.metricsAndLoggingCreateInstance(metricsRequest);

        } catch (ApiException apix) {

            // Error details come from the response body. If the body cannot be parsed,
            // ErrorWrapper supplies a single generic error built from the exception.
            final List<ServiceError> errors = ErrorWrapper.extractErrors(this.objectMapper, apix);
            throw new ServiceException("could not create build delivery file", errors);
        }
    }

    private String getSourceApplication() {

        // A sourceApplication value from SysProps, when present, replaces the default name.
        return SysProps.getString("sourceApplication").orElse("iTMSTransporter");
    }

    private String getTimestamp() {
        
        // ISO_INSTANT prints the instant in UTC with a trailing Z.
        return DateTimeFormatter.ISO_INSTANT.format(Instant.now());
    }
}
