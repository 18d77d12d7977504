/*
 * IOException describing a failed part upload by file path, part number, URL and error detail.
 * Nothing is passed to the superclass constructor; getMessage builds the text on each call
 * instead, and a null url or error prints as "null".
 */
package com.apple.transporter.transport.http.vbtx;

import java.io.IOException;
import java.net.URL;

public class VoiceBoxClientException extends IOException {
    final private static long serialVersionUID = 344205536357492997L;

    private final String filePath;
    private final long partNumber;
    private final URL url;
    private final Messages.ErrorMessage error;

    public VoiceBoxClientException(String filePath, long partNumber, URL url, Messages.ErrorMessage error) {
        this.filePath = filePath;
        this.partNumber = partNumber;
        this.url = url;
        this.error = error;
    }

    @Override
    public String getMessage() {
        return String.format("HTTP upload failed for: file: %s, partNumber: %d, url: %s, error: %s", this.filePath,
            this.partNumber, this.url, this.error);
    }
}
