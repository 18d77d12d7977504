package com.apple.transporter.iris.corella.invoker;

/**
 * A failed Corella API call: the HTTP status (0 when the call never got a response) and a message
 * that, for an error response, includes the response body.
 */
public class ApiException extends Exception {
    /**
     * Unchanged from the default, so only this value ties serialized forms across builds; nothing
     * here depends on it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 unless the two-argument constructor is used; the cause-only and message-only
     * constructors set no status.
     */
    private int code = 0;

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

    /**
     * @return the HTTP status code, 0 when there was no response
     */
    public int getCode() {
        return code;
    }
}
