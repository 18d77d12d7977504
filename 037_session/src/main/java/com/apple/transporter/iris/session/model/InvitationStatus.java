package com.apple.transporter.iris.session.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The status of the invitation behind an activation.
 */
public enum InvitationStatus {
    /**
     * This value is returned if a new value is provided from the server, but is unknown to this version of the generated client.
     */
    UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

    private final String value;

    InvitationStatus(String value) {
        this.value = value;
    }

    /**
     * The only value ever written is "unknown_default_open_api".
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
    public static InvitationStatus fromValue(String value) {
        // UNKNOWN_DEFAULT_OPEN_API is the only constant, so every input, including null, ends up
        // as UNKNOWN_DEFAULT_OPEN_API.
        for (InvitationStatus b : InvitationStatus.values()) {
            if (b.value.equals(value)) {
                return b;
            }
        }
        // A value this client does not know maps to UNKNOWN_DEFAULT_OPEN_API instead of failing.
        return UNKNOWN_DEFAULT_OPEN_API;
    }
}
