package com.apple.transporter.iris.invoker;

import java.net.http.HttpHeaders;

/**
 * A failed API call: the HTTP status (0 when the call never got a response), the response headers
 * and the raw response body, if any.
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 for the throwable and message-only constructors.
     */
    private int code = 0;
    /**
     * Headers and body are set only by the four-argument constructor and stay null otherwise.
     */
    private HttpHeaders responseHeaders = null;
    private String responseBody = null;

    public ApiException(Throwable throwable) {
        super(throwable);
    }

    public ApiException(String message) {
        super(message);
    }

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(int code, String message, HttpHeaders responseHeaders, String responseBody) {
        // Delegates so that the code and message are set in one place.
        this(code, message);
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    /**
     * @return the HTTP status code, 0 when there was no response
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the response body of the failed call, or null
     */
    public String getResponseBody() {
        return responseBody;
    }
}
