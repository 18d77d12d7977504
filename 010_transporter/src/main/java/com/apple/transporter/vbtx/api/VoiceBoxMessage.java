/*
 * Base for every message exchanged as JSON. Jackson writes each subtype inside an object keyed by
 * its registered name, such as {"DownloadRequest": {...}}, and a new message type must be listed
 * here to be read back.
 */
package com.apple.transporter.vbtx.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
    @JsonSubTypes.Type(value=VbtxMessage.class, name="Message"),
    @JsonSubTypes.Type(value=VbtxDownloadRequest.class, name="DownloadRequest"),
    @JsonSubTypes.Type(value=VbtxDownloadResponse.class, name="DownloadResponse"),
    @JsonSubTypes.Type(value=VbtxShutdownRequest.class, name="ShutdownRequest"),
    @JsonSubTypes.Type(value=VbtxShutdownResponse.class, name="ShutdownResponse")
})
public abstract class VoiceBoxMessage {}
