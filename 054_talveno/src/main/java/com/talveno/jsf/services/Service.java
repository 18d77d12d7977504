package com.talveno.jsf.services;

/**
 * This interface is implemented by JSF services.
 *
 */
public interface Service
{
    /**
     * Start the service.
     */
    public void start();

    /**
     * Stop the service.
     */
    public void stop();

    /**
     * Initialize the service.
     */
    public void init() throws Exception;

    /**
     * Pause the service.
     */
    public void pause();

    /**
     * Perform a health check of this service.
     */
    public void healthCheck();

    /**
     * Get the advertised service capability.
     */
    public String getAdvertisedCapability();
}
