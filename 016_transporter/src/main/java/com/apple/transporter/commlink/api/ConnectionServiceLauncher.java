package com.apple.transporter.commlink.api;

/**
 * The launcher for the connection service.
 */
public interface ConnectionServiceLauncher {

    /**
     * Implementations pair this with halt; the interface itself places no constraint on call
     * order.
     */
    void launch();

    void halt();
}
