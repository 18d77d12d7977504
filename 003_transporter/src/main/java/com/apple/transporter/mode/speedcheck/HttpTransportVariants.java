/*
 * Lists the transport categories a speed check can exercise, each with a display label.
 * enabledValues keeps only the variants whose isEnabled check passes and returns their labels in
 * declaration order.
 */
package com.apple.transporter.mode.speedcheck;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public enum HttpTransportVariants {
    HTTP("HTTP"),
    EDGE("HTTP/2/QUIC");

    private final String category;

    HttpTransportVariants(@Nonnull String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public boolean isEnabled() {
        if (this == HttpTransportVariants.EDGE) {
            // Boolean.getBoolean is true only when the property's value equals "true", ignoring
            // case, so EDGE stays off unless that property is explicitly set; HTTP is always
            // enabled.
            return Boolean.getBoolean("HTTP.transport.edge.enabled");
        } else {
            return true;
        }
    }

    public static List<String> enabledValues() {
        return Arrays.stream(HttpTransportVariants.values())
                .filter(HttpTransportVariants::isEnabled)
                .map(HttpTransportVariants::getCategory)
                .toList();
    }
}
