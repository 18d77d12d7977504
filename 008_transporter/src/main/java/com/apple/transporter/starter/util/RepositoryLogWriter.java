/*
 * Forwards OSGi log entries to a LaunchLogger. Each entry gets a level prefix, and entries
 * carrying an exception go to logError. The rest are logged as plain messages, with framework
 * bundle and service event messages rewritten to name the bundle or service involved.
 */
package com.apple.transporter.starter.util;

import com.apple.transporter.launcher.api.LaunchLogger;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;

public class RepositoryLogWriter implements LogListener {

    private final LaunchLogger logger;

    public RepositoryLogWriter(LaunchLogger logger) {
        this.logger = logger;
    }

    @Override
    public void logged(LogEntry entry) {
        ServiceReference<?> svcRef = null;
        Bundle bundle = null;

        String level;
        // The numbers follow the OSGi LogService levels, 1 for error through 4 for debug; any
        // other value is tagged UNKNOWN.
        switch (entry.getLevel()) {
            case 1: level = "ERROR: "; break;
            case 2: level = "WARN: "; break;
            case 3: level = "INFO: "; break;
            case 4: level = "DEBUG: "; break;
            default: level = "UNKNOWN: ";
        }

        String msg = entry.getMessage();

        // An attached exception takes precedence, so the message is logged as is, without the
        // event rewriting below.
        if (null != entry.getException()) {
            logger.logError(level + msg, entry.getException());
            return;
        }

        switch (msg) {
            case "BundleEvent INSTALLED":
                logger.log(level + "installed bundle: " + entry.getBundle().toString());
                break;
            case "BundleEvent RESOLVED":
                logger.log(level + "resolved bundle: " + entry.getBundle().toString());
                break;
            case "BundleEvent STARTED":
                logger.log(level + "started bundle: " + entry.getBundle().toString());
                break;
            case "BundleEvent STOPPED":
                logger.log(level + "stopped bundle: " + entry.getBundle().toString());
                break;
            case "ServiceEvent REGISTERED":
                // For registrations the owning bundle's symbolic name and version are appended
                // after the reference; unregistrations log only the reference.
                svcRef = entry.getServiceReference();
                bundle = svcRef.getBundle();
                logger.log(level + "registered svc: " + svcRef.toString()
                                + " " + bundle.getSymbolicName()
                                + " " + bundle.getVersion()
                );
                break;
            case "ServiceEvent UNREGISTERING":
                svcRef = entry.getServiceReference();
                logger.log(level + "unregistering svc: " + svcRef.toString());
                break;
            default:
                logger.log(level + msg);
        }
    }

}
