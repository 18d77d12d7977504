package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A platform an app or asset pack version is for.
 */
public enum Platform {
    IOS("IOS"),

    MAC_OS("MAC_OS"),

    TV_OS("TV_OS"),

    VISION_OS("VISION_OS"),

    /**
     * This value is returned if a new value is provided from the server, but is unknown to this version of the generated client.
     */
    UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

    private final String value;

    Platform(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static Platform fromValue(String value) {
        for (Platform b : Platform.values()) {
            // The match is exact and case-sensitive. "ios" and null both fall through to
            // UNKNOWN_DEFAULT_OPEN_API, and serializing that writes "unknown_default_open_api",
            // not the string received.
            if (b.value.equals(value)) {
                return b;
            }
        }
        // A value this client does not know maps to UNKNOWN_DEFAULT_OPEN_API instead of failing.
        return UNKNOWN_DEFAULT_OPEN_API;
    }
}
