/*
 * Declares a pair of no-argument hooks to switch logging on and off.
 */
package com.apple.transporter.log4j2;

public interface BundleLoggingActivator {
    void activateLogging();
    
    void deactivateLogging();
}
