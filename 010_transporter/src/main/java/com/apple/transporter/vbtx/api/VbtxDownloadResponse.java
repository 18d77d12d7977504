/*
 * JSON reply to a download request, with the id of the request it answers, the overall duration in
 * seconds and one status per file.
 */
package com.apple.transporter.vbtx.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class VbtxDownloadResponse extends VoiceBoxMessage {
    @JsonProperty(value = "request_id")
    public String requestId;

    @JsonProperty(value = "duration_secs")
    public Double durationSecs;

    @JsonProperty(value = "file_statuses")
    public List<VbtxFileStatus> fileStatuses;
}
