package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The state of an App Store release of a background asset version.
 */
public enum BackgroundAssetVersionAppStoreReleaseState {
    PREPARE_FOR_SUBMISSION("PREPARE_FOR_SUBMISSION"),

    READY_FOR_REVIEW("READY_FOR_REVIEW"),

    WAITING_FOR_REVIEW("WAITING_FOR_REVIEW"),

    IN_REVIEW("IN_REVIEW"),

    ACCEPTED("ACCEPTED"),

    REJECTED("REJECTED"),

    PROCESSING_FOR_DISTRIBUTION("PROCESSING_FOR_DISTRIBUTION"),

    READY_FOR_DISTRIBUTION("READY_FOR_DISTRIBUTION"),

    SUPERSEDED("SUPERSEDED"),

    /**
     * This value is returned if a new value is provided from the server, but is unknown to this version of the generated client.
     */
    UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

    private final String value;

    BackgroundAssetVersionAppStoreReleaseState(String value) {
        this.value = value;
    }

    /**
     * Jackson writes this string, not the constant name. UNKNOWN_DEFAULT_OPEN_API is written as
     * its own placeholder, so the server's original value is not kept.
     */
    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static BackgroundAssetVersionAppStoreReleaseState fromValue(String value) {
        for (BackgroundAssetVersionAppStoreReleaseState b : BackgroundAssetVersionAppStoreReleaseState.values()) {
            // This is an exact, case-sensitive match on the wire value. A null argument matches
            // nothing and falls through to UNKNOWN_DEFAULT_OPEN_API.
            if (b.value.equals(value)) {
                return b;
            }
        }
        // A value this client does not know maps to UNKNOWN_DEFAULT_OPEN_API instead of failing.
        return UNKNOWN_DEFAULT_OPEN_API;
    }
}
