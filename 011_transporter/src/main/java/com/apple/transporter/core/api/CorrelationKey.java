/*
 * Supplies a resettable correlation value and can put it on an HTTP request builder.
 */
package com.apple.transporter.core.api;

import java.net.http.HttpRequest;

public interface CorrelationKey {

    String PROPERTY_KEY = "transporter.correlation.uuid";

    String HEADER_NAME = "x-tx-correlation-key";

    String value();

    void reset();

    default void setOnRequest(HttpRequest.Builder builder) {
        // Adds the value under the x-tx-correlation-key header.
        builder.header(CorrelationKey.HEADER_NAME, value());
    }
}
