package com.apple.transporter.commlink.api;

import java.util.concurrent.Future;

/**
 * The Transporter connection service.
 */
public interface TransporterConnectionService extends Runnable {

    /** The PID of the service */
    final String SERVICE_PID = "com.apple.transporter.commlink";

    /**
     * Starts this service.
     */
    void start();

    /**
     * Stops this service.
     */
    Future<Void> stop();

    /**
     * Notifies the service that the client provided is about to disconnect.
     */
    void clientWllDisconnect(final TransporterConnectionClient transporterConnectionClient);
}
