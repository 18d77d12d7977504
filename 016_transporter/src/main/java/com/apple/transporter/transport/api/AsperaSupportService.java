package com.apple.transporter.transport.api;

/**
 * An interface for the supporting library for Aspera operations in Transporter.
 */

public interface AsperaSupportService {

    /**
     * Each accessor returns a filesystem location as a string; the interface does not check
     * existence.
     */
    String getAscpPath();
    
    String getEtcPath();

    String getBinPath();

    String getConfPath();

}
