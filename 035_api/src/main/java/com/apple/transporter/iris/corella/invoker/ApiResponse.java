package com.apple.transporter.iris.corella.invoker;

import java.util.List;
import java.util.Map;

/**
 * API response returned by API call: status code, response headers and the decoded body.
 *
 * @param <T> The type of data that is deserialized from response body
 */
public class ApiResponse<T> {
    private final int statusCode;
    /**
     * Each header name maps to a list because HTTP lets a header repeat; every value sent under
     * the name is kept.
     */
    private final Map<String, List<String>> headers;
    private final T data;

    /**
     * @param statusCode The status code of HTTP response
     * @param headers The headers of HTTP response
     * @param data The object deserialized from response body
     */
    public ApiResponse(int statusCode, Map<String, List<String>> headers, T data) {
        // All three are stored as given, so the headers map is the caller's own map, not a copy.
        this.statusCode = statusCode;
        this.headers = headers;
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
