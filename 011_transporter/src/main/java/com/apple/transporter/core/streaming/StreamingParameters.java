/*
 * Holds process-wide streaming settings in static atomic holders, so a value set on one thread is
 * seen by the others. Three feature flags start as true, and JVM system properties can override
 * them. A force-enable property wins over a force-disable one, and either wins over the stored
 * value. setValuesFromMap loads the three flags together, while a null threshold map is stored as
 * an empty one.
 */
package com.apple.transporter.core.streaming;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class StreamingParameters {
    /**
     * No instances; every setting is static and shared by the whole JVM.
     */
    private StreamingParameters() {
        // do nothing
    }

    // SoftwareSizeThresholds lookup "map".
    private static AtomicReference<Map<String, Map<String, Object>>> softwareSizeThresholdsLocal
        = new AtomicReference<>(new HashMap<String, Map<String, Object>>());

    public static Map<String, Map<String, Object>> getSoftwareSizeThresholds() {
        // Returns the stored map itself, not a copy, so changes made through it are seen by every
        // caller.
        return softwareSizeThresholdsLocal.get();
    }

    public static void setSoftwareSizeThresholds(Map<String, Map<String, Object>> softwareSizeThresholds) {
        // Null is replaced by a new empty map, so the getter never returns null.
        if (null == softwareSizeThresholds) {
            softwareSizeThresholdsLocal.set(new HashMap<String, Map<String, Object>>());
        } else {
            softwareSizeThresholdsLocal.set(softwareSizeThresholds);
        }
    }

    // Support of multipart uploads: Maps to global parameter MultipartUploadsEnabled
    private static AtomicBoolean multipartUploadsEnabledLocal
        = new AtomicBoolean(Boolean.TRUE);

    public static Boolean getMultipartUploadsEnabled() {
        // The properties are read again on every call. Boolean.getBoolean is true only for the
        // text true, in any case. With both force properties set to true the result is true, since
        // enable is checked first.
        if (Boolean.getBoolean("forceEnableMultipartUploads")) {
            return true;
        } else if (Boolean.valueOf(System.getProperty("forceDisableMultipartUploads", "false")).booleanValue()) {
            return false;
        } else {
            return multipartUploadsEnabledLocal.get();
        }
    }

    public static void setMultipartUploadsEnabled(boolean multipartUploadsEnabled) {
        // The stored value counts only when neither force property reads as true.
        multipartUploadsEnabledLocal.set(multipartUploadsEnabled);
    }

    // Support of application description streaming: Maps to global parameter AssetDescriptionStreamingEnabled
    private static AtomicBoolean assetDescriptionStreamingEnabledLocal
        = new AtomicBoolean(Boolean.TRUE);

    public static Boolean getAssetDescriptionStreamingEnabled() {
        // Same order as the multipart flag: force-enable, then force-disable, then the stored
        // value.
        if (Boolean.getBoolean("forceEnableAssetDescriptionStreaming")) {
            return true;
        } else if (Boolean.valueOf(System.getProperty("forceDisableAssetDescriptionStreaming", "false")).booleanValue()) {
            return false;
        } else {
            return assetDescriptionStreamingEnabledLocal.get();
        }
    }

    public static void setAssetDescriptionStreamingEnabled(boolean assetDescriptionStreamingEnabled) {
        assetDescriptionStreamingEnabledLocal.set(assetDescriptionStreamingEnabled);
    }

    // Support of log streaming: Maps to global parameter LogStreamingEnabled
    private static AtomicBoolean logStreamingEnabledLocal
        = new AtomicBoolean(Boolean.TRUE);

    public static Boolean getLogStreamingEnabled() {
        if (Boolean.getBoolean("forceEnableLogStreaming")) {
            return true;
        } else if (Boolean.valueOf(System.getProperty("forceDisableLogStreaming", "false")).booleanValue()) {
            return false;
        } else {
            return logStreamingEnabledLocal.get();
        }
    }

    public static void setLogStreamingEnabled(boolean logStreamingEnabled) {
        logStreamingEnabledLocal.set(logStreamingEnabled);
    }

    /**
     * plist format to use when writing SwinfoPlist
     * <p>
     * Defaults to binary plist
     */
    private static AtomicReference<String> swinfoPlistFormatLocal
        = new AtomicReference<>("binary");

    public static String getSwinfoPlistFormat() {
        return swinfoPlistFormatLocal.get();
    }

    public static void setSwinfoPlistFormat(String swinfoPlistFormat) {
        // Any string, including null, is stored without checking.
        swinfoPlistFormatLocal.set(swinfoPlistFormat);
    }


    /**
     * Set static values from a map
     *
     * @param map - Case-sensitive KV pairs where the value is sometimes a {@link java.lang.Boolean}.
     */
    @SuppressWarnings("cast")
    public static void setValuesFromMap(Map<String, Object> map) {
        // A null or empty map leaves every flag unchanged, but in a non-empty map each missing key
        // sets its flag to false. Example: {LogStreamingEnabled=true} gives multipart false, asset
        // description false and log true.
        if (null == map || map.isEmpty()) {
            return;
        }

        // A non-Boolean value throws ClassCastException. Flags set in earlier steps stay changed,
        // so a bad second key still leaves the multipart flag updated.
        Boolean mpe = (Boolean) map.getOrDefault("MultipartUploadsEnabled", Boolean.FALSE);
        StreamingParameters.setMultipartUploadsEnabled(mpe);

        Boolean adse = (Boolean) map.getOrDefault("AssetDescriptionStreamingEnabled", Boolean.FALSE);
        StreamingParameters.setAssetDescriptionStreamingEnabled(adse);

        Boolean lse = (Boolean) map.getOrDefault("LogStreamingEnabled", Boolean.FALSE);
        StreamingParameters.setLogStreamingEnabled(lse);
    }
}
