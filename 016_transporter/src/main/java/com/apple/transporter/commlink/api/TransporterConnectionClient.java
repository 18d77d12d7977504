package com.apple.transporter.commlink.api;

/**
 * A client of the Transporter connection.
 */
public interface TransporterConnectionClient {

    /**
     * Stops the client.
     */
    void stop();
}
