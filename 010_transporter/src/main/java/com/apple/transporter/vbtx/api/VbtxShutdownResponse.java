/*
 * Reply to a shutdown request, naming the request it answers.
 */
package com.apple.transporter.vbtx.api;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VbtxShutdownResponse extends VoiceBoxMessage {
    @JsonProperty(value = "request_id")
    public String requestId;
}
