/*
 * Free-form message tied to a request id, carrying a level, text and extra key/value details.
 */
package com.apple.transporter.vbtx.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

public class VbtxMessage extends VoiceBoxMessage {
    public enum MessageLevel {
        DEBUG, INFO, WARN, ERROR
    }

    @JsonProperty(value = "request_id")
    public String requestId;
    public MessageLevel level;
    public String message;

    @JsonProperty(value = "other_info")
    public Map<String, String> otherInfo;

    /**
     * Leaves out requestId while equals compares it, so messages differing only by request id
     * share a hash code but are unequal, which keeps the two methods consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(level, message, otherInfo);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (obj instanceof VbtxMessage) {
            VbtxMessage other = (VbtxMessage) obj;

            return Objects.equals(requestId, other.requestId) &&
                    Objects.equals(level, other.level) &&
                    Objects.equals(message, other.message) &&
                    Objects.equals(otherInfo, other.otherInfo);
        }

        return false;
    }
}
