/*
 * One file in a download request: its source URL, extra headers, local name and size, encryption
 * details, and encrypted and plaintext checksums.
 */
package com.apple.transporter.vbtx.api;

import com.apple.transporter.core.digest.Checksum;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class VbtxFileDownload {
    /**
     * Matched against VbtxFileStatus.id to pair each requested file with its result.
     */
    public String id;
    public String url;
    public Map<String, List<String>> headers;

    @JsonProperty(value="file_name")
    public String fileName;

    /**
     * Printed with thousands separators in the per-file line of VbtxHelper.logErrorsAndStatistics.
     */
    @JsonProperty(value = "file_size")
    public Long fileSize;

    @JsonProperty(value="encryption_algorithm")
    public String encryptionAlgorithm;

    @JsonProperty(value = "encryption_key_b64")
    public String encryptionKeyB64;

    @JsonProperty(value = "encryption_checksum")
    public Checksum encryptedChecksum;

    @JsonProperty(value = "plaintext_checksum")
    public Checksum plaintextChecksum;
}
