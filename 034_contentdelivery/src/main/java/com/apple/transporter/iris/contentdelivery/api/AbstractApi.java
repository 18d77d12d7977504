package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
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
 * Base of the API classes: takes the HTTP client, a copy of the object mapper, the base URI, the
 * interceptors and the read timeout from the ApiClient once, when the API object is built.
 */
public abstract class AbstractApi {
    protected final HttpClient memberVarHttpClient;
    protected final ObjectMapper memberVarObjectMapper;
    protected final String memberVarBaseUri;
    protected final Consumer<HttpRequest.Builder> memberVarInterceptor;
    protected final Duration memberVarReadTimeout;
    protected final Consumer<HttpResponse<InputStream>> memberVarResponseInterceptor;

    /**
     * The fields are final. An API object keeps what the ApiClient returned at this moment, so
     * build a new API object to pick up other settings.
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
     * Builds the exception for a response outside 2xx: reads the whole body (if any) and keeps
     * status, headers and body; the message is "operationId call failed with: status - body".
     */
    protected ApiException getApiException(String operationId, HttpResponse<InputStream> response) throws IOException {
        // readAllBytes consumes the stream, so the body cannot be read again afterwards. The bytes
        // are decoded as UTF-8 whatever charset the response declares.
        String body = response.body() == null ? null : new String(response.body().readAllBytes(), StandardCharsets.UTF_8);
        return new ApiException(response.statusCode(), message(operationId, response.statusCode(), body), response.headers(), body);
    }

    /**
     * The same message for a response that the caller could not decode: reads the whole body (if
     * any) into it.
     */
    static String formatExceptionMessage(String operationId, int statusCode, InputStream body) throws IOException {
        // This reads the stream to its end but does not close it. Closing stays with the caller.
        return message(operationId, statusCode, body == null ? null : new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String message(String operationId, int statusCode, String body) {
        // A null or empty body both give "[no body]", for example "op call failed with: 404 - [no
        // body]".
        return operationId + " call failed with: " + statusCode + " - "
                + (body == null || body.isEmpty() ? "[no body]" : body);
    }
}
