package com.apple.transporter.core.webservice;

import java.io.IOException;

/**
 * A web-service call failed. It is an IOException so it passes unchanged through the HTTP client
 * from interceptors.
 */
public class WebServiceException extends IOException {
    private static final long serialVersionUID = 1L;

    public WebServiceException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message is the cause's toString, as Throwable sets it.
     */
    public WebServiceException(Throwable cause) {
        super(cause);
    }

    public WebServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
