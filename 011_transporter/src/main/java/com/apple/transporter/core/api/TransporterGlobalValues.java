/*
 * Holds process-wide settings in static atomic holders so any thread can replace or read them
 * without locking: the main OSGi bundle, the services registry, a log-compression flag and a sleep
 * duration.
 */
package com.apple.transporter.core.api;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.Bundle;

/**
 * 具有全局接受的默认值
 */
public class TransporterGlobalValues {

    /**
     * Starts false until setModeSupportsLogCompression changes it.
     */
    private static final AtomicBoolean MODE_SUPPORTS_LOG_COMPRESSION = new AtomicBoolean(false);

    /**
     * Starts at 30,000 until setSleepDuration replaces it.
     */
    private static final AtomicLong SLEEP_DURATION = new AtomicLong(30_000);

    /**
     * Empty until setMainBundle is called, so getMainBundle returns null before then.
     */
    private static final AtomicReference<Bundle> MAIN_BUNDLE = new AtomicReference<>();

    /**
     * Likewise null until setTransporterServices is called, so callers must run after that setup.
     */
    private static final AtomicReference<TransporterServices> TRANSPORTER_SERVICES = new AtomicReference<>();

    /**
     * Resolved once at class load from OptionName, giving the keys diagnostic and upload.
     */
    public static final String DIAGNOSTIC_MODE_NAME = OptionName.DiagnosticMode.getPropertyKey();

    public static final String UPLOAD_MODE_NAME = OptionName.UploadMode.getPropertyKey();

    /**
     * Each setter overwrites the previous value, so the last call from any thread wins.
     */
    public static void setMainBundle(Bundle bundle) {
        MAIN_BUNDLE.set(bundle);
    }

    public static Bundle getMainBundle() {
        return MAIN_BUNDLE.get();
    }

    public static void setModeSupportsLogCompression(boolean value) {
        MODE_SUPPORTS_LOG_COMPRESSION.set(value);
    }

    public static boolean modeSupportsLogCompression() {
        return MODE_SUPPORTS_LOG_COMPRESSION.get();
    }

    public static void setSleepDuration(long sleepDuration) {
        SLEEP_DURATION.set(sleepDuration);
    }

    public static long sleepDuration() {
        return SLEEP_DURATION.get();
    }

    public static void setTransporterServices(TransporterServices transporterServices) {
        TRANSPORTER_SERVICES.set(transporterServices);
    }

    public static TransporterServices getTransporterServices() {
        return TRANSPORTER_SERVICES.get();
    }
}
