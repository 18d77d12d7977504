/*
 * Sends metric and log items as a JSON POST to /v1/metricsAndLogging, using the HTTP client and
 * settings that AbstractApi copied from the ApiClient. Callers fill an immutable request object
 * through its Builder and pass it to metricsAndLoggingCreateInstance. A private pipeline then
 * builds the request, with serialization, timeout and request interceptor, and sends it. It runs
 * the response interceptor, turns a non-2xx status into an ApiException and drains the body. I/O,
 * interruption and serialization failures surface as ApiException, and a successful call returns
 * nothing.
 */
package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.contentdelivery.model.MetricsAndLoggingCreateRequest;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.invoker.ApiResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Objects;

/**
 * Client for the metrics and logging endpoint: sends metric and log items of a delivery.
 */
public class MetricsAndLoggingApi extends AbstractApi {

    /**
     * The fields are set once here, so replacing these values on the ApiClient later is not seen
     * by this object.
     */
    public MetricsAndLoggingApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Send metric and log items.
     *
     * @param apiRequest the request object
     * @throws ApiException if fails to execute or unexpected response
     */
    public void metricsAndLoggingCreateInstance(
        @jakarta.annotation.Nonnull final MetricsAndLoggingCreateInstanceApiRequest apiRequest
    ) throws ApiException {
        // A null request fails with NullPointerException before any HTTP work, and the ApiResponse
        // below is discarded.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        metricsAndLoggingCreateInstanceWithHttpInfo(apiRequest.metricsAndLoggingCreateRequest());
    }

    /**
     * Returns status and headers with a null body.
     */
    private ApiResponse<Void> metricsAndLoggingCreateInstanceWithHttpInfo(
        @jakarta.annotation.Nonnull final MetricsAndLoggingCreateRequest metricsAndLoggingCreateRequest
    ) throws ApiException {
        // The request is built before sending, so a serialization error is thrown before any
        // network call.
        HttpRequest.Builder localVarRequestBuilder = metricsAndLoggingCreateInstanceRequestBuilder(
            metricsAndLoggingCreateRequest
        );
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream()
            );
            // This runs before the status check, so the interceptor also sees error replies and
            // shares the body stream that getApiException reads.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            try {
                // Integer division groups statuses by hundreds: 204 / 100 is 2 and passes, while
                // 404 / 100 is 4 and throws.
                if (localVarResponse.statusCode()/ 100 != 2) {
                    throw getApiException("metricsAndLoggingCreateInstance", localVarResponse);
                }
                // Nothing of the reply is used, only its status.
                return new ApiResponse<Void>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    null
                );
            } finally {
                // Drain and close the InputStream
                try (InputStream body = localVarResponse.body()) {
                    // Runs on success and on error. After getApiException has read the whole body,
                    // this loop ends at once.
                    while (body.read() != -1) {
                        // Ignore
                    }
                }
            }
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder metricsAndLoggingCreateInstanceRequestBuilder(
        @jakarta.annotation.Nonnull final MetricsAndLoggingCreateRequest metricsAndLoggingCreateRequest
    ) throws ApiException {
        // A null payload gives a locally built ApiException with code 400, and no request is sent.
        if (metricsAndLoggingCreateRequest == null) {
            throw new ApiException(
                400,
                "Missing the required parameter 'metricsAndLoggingCreateRequest' when calling metricsAndLoggingCreateInstance"
            );
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // The path is appended directly, so a base URI B yields B + "/v1/metricsAndLogging", and a
        // base ending in "/" gives a double slash.
        String localVarPath = "/v1/metricsAndLogging";
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // A Jackson processing error is an IOException, so it is rethrown as ApiException.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(metricsAndLoggingCreateRequest);
            localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            throw new ApiException(e);
        }
        // When the read timeout is null, no per-request timeout is set.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The interceptor runs last, so it can change any header, URI, method or timeout set
        // above.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * A request object with all the parameters necessary to make a remote call.
     */
    public static final class MetricsAndLoggingCreateInstanceApiRequest {
        private final MetricsAndLoggingCreateRequest metricsAndLoggingCreateRequest;

        private MetricsAndLoggingCreateInstanceApiRequest(@jakarta.annotation.Nonnull final Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // Calling build() without ever setting the payload fails here with
            // NullPointerException.
            this.metricsAndLoggingCreateRequest = Objects.requireNonNull(builder.metricsAndLoggingCreateRequest, "metricsAndLoggingCreateRequest cannot be null");
        }

        public MetricsAndLoggingCreateRequest metricsAndLoggingCreateRequest() {
            return this.metricsAndLoggingCreateRequest;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private MetricsAndLoggingCreateRequest metricsAndLoggingCreateRequest;

            /**
             * The metric and log items to send.
             * @param metricsAndLoggingCreateRequest (required to create the request object)
             * @return this builder
             */
            public Builder metricsAndLoggingCreateRequest(@jakarta.annotation.Nonnull final MetricsAndLoggingCreateRequest metricsAndLoggingCreateRequest) {
                // Rejects null at the setter, so the error appears where the caller passes it.
                this.metricsAndLoggingCreateRequest = Objects.requireNonNull(metricsAndLoggingCreateRequest, "metricsAndLoggingCreateRequest cannot be null");
                return this;
            }

            /**
             * Each call creates a new request object from the builder's current payload, so one
             * builder can produce several.
             */
            public MetricsAndLoggingCreateInstanceApiRequest build() {
                return new MetricsAndLoggingCreateInstanceApiRequest(this);
            }
        }
    }
}
