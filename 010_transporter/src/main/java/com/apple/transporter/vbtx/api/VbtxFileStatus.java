/*
 * Result for one file in a download response, holding its status, transfer statistics, checksums
 * and any error messages.
 */
package com.apple.transporter.vbtx.api;

import com.apple.transporter.core.digest.Checksum;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.Set;

public class VbtxFileStatus {
    public static enum Status {
        OK, ERROR;
        public boolean isOk() {
            return this == OK;
        }
        public boolean isError() {
            return this == ERROR;
        }
    }

    public String id;
    public Status status;
    public VbtxStatistic statistic;
    @JsonProperty(value = "encrypted_checksum")
    public Checksum encryptedChecksum;
    @JsonProperty(value = "plaintext_checksum")
    public Checksum plaintextChecksum;

    @JsonProperty(value = "error_messages")
    public Set<String> errorMessages;

    @JsonIgnore
    public boolean hasErrors() {
        return Optional.ofNullable(errorMessages).map(s -> !s.isEmpty()).orElse(false);
    }

    /**
     * Requires both no error messages and an OK status, so status ERROR with an empty error set
     * still counts as not OK.
     */
    @JsonIgnore
    public boolean isOk() {
        return ! hasErrors() && status.isOk();
    }
}
