/*
 * Message asking for a shutdown, identified by id.
 */
package com.apple.transporter.vbtx.api;

public class VbtxShutdownRequest extends VoiceBoxMessage {
    public String id;
}
