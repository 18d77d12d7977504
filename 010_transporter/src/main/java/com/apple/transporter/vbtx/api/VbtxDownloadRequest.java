/*
 * JSON request to download a list of files under a root path, with an attempt limit; properties
 * are written in snake_case.
 */
package com.apple.transporter.vbtx.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class VbtxDownloadRequest extends VoiceBoxMessage {
    public String id;

    @JsonProperty(value = "correlation_key")
    public String correlationKey;

    @JsonProperty(value = "root_path")
    public String rootPath;

    @JsonProperty(value = "max_attempts")
    public Integer maxAttempts;

    public List<VbtxFileDownload> downloads;
}
