package com.apple.transporter.iris.corella.api;

import com.apple.transporter.iris.corella.invoker.ApiClient;
import com.apple.transporter.iris.corella.invoker.ApiException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Consumer;

/**
 * Base of the Corella API classes: takes the HTTP client, a copy of the object mapper, the base
 * URI, the interceptors and the read timeout from the ApiClient once, when the API object is built.
 */
public abstract class AbstractApi {
    protected final HttpClient memberVarHttpClient;
    protected final ObjectMapper memberVarObjectMapper;
    protected final String memberVarBaseUri;
    protected final Consumer<HttpRequest.Builder> memberVarInterceptor;
    protected final Duration memberVarReadTimeout;
    protected final Consumer<HttpResponse<InputStream>> memberVarResponseInterceptor;

    /**
     * Each setting is read once here, so later changes to the ApiClient do not reach an API object
     * that is already built. The mapper is a copy and the HTTP client is newly built.
     */
    protected AbstractApi(ApiClient apiClient) {
        memberVarHttpClient = apiClient.getHttpClient();
        memberVarObjectMapper = apiClient.getObjectMapper();
        memberVarBaseUri = apiClient.getBaseUri();
        memberVarInterceptor = apiClient.getRequestInterceptor();
        memberVarReadTimeout = apiClient.getReadTimeout();
        memberVarResponseInterceptor = apiClient.getResponseInterceptor();
    }

    /**
     * Builds the exception for a response outside 2xx, with the status code and the message of
     * {@link #formatExceptionMessage}.
     */
    protected ApiException getApiException(String operationId, HttpResponse<InputStream> response) throws IOException {
        // This consumes the response body stream, so it cannot be read again afterwards.
        return new ApiException(response.statusCode(),
                formatExceptionMessage(operationId, response.statusCode(), response.body()));
    }

    /**
     * Reads the whole body (if any) and gives "operationId call failed with: status - body", with
     * "[no body]" for a missing or empty body.
     */
    static String formatExceptionMessage(String operationId, int statusCode, InputStream body) throws IOException {
        // Reads to the end of the stream and decodes as UTF-8 whatever charset the response
        // declares; for example "op call failed with: 404 - [no body]".
        String text = body == null ? null : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        return operationId + " call failed with: " + statusCode + " - "
                + (text == null || text.isEmpty() ? "[no body]" : text);
    }
}
