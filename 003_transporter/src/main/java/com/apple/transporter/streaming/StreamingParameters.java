/*
 * Holds per-thread settings for streaming code: software size thresholds keyed by name, a switch
 * for multipart uploads, and the name of a plist format. Each value lives in a ThreadLocal, so a
 * setting made on one thread is invisible to other threads, and a thread that never sets a value
 * sees the default: an empty map, true, or "binary".
 */
package com.apple.transporter.streaming;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of thread-local values required by some streaming code.
 */
public class StreamingParameters
{
    private StreamingParameters()
    {
        // utility class
    }


    /**
     * Each thread lazily gets its own empty map on the first get. The getter hands out that live
     * map, so a caller that modifies it changes this thread's setting.
     */
    private static ThreadLocal<Map<String, Map<String, Object>>> softwareSizeThresholdsLocal = new ThreadLocal<Map<String, Map<String, Object>>>()
    {
        @Override
        protected Map<String, Map<String, Object>> initialValue()
        {
            return new HashMap<String, Map<String, Object>>();
        }
    };

    public static Map<String, Map<String, Object>> getSoftwareSizeThresholds()
    {
        return softwareSizeThresholdsLocal.get();
    }

    public static void setSoftwareSizeThresholds(Map<String, Map<String, Object>> softwareSizeThresholds)
    {
        // Null is replaced by a new empty map, so the getter never returns null.
        if (null == softwareSizeThresholds)
        {
            softwareSizeThresholdsLocal.set(new HashMap<String, Map<String, Object>>());
        }
        else
        {
            softwareSizeThresholdsLocal.set(softwareSizeThresholds);
        }
    }


    private static ThreadLocal<Boolean> multipartUploadsEnabledLocal = new ThreadLocal<Boolean>()
    {
        @Override
        protected Boolean initialValue()
        {
            return Boolean.TRUE;
        }
    };

    public static Boolean getMultipartUploadsEnabled()
    {
        return multipartUploadsEnabledLocal.get();
    }

    public static void setMultipartUploadsEnabled(boolean multipartUploadsEnabled)
    {
        multipartUploadsEnabledLocal.set(multipartUploadsEnabled);
    }


    private static ThreadLocal<String> swinfoPlistFormatLocal = new ThreadLocal<String>()
    {
        @Override
        protected String initialValue()
        {
            return "binary";
        }
    };

    public static String getSwinfoPlistFormat()
    {
        return swinfoPlistFormatLocal.get();
    }

    public static void setSwinfoPlistFormat(String swinfoPlistFormat)
    {
        // Null is stored as given, unlike the threshold setter, and the getter then returns null
        // for this thread.
        swinfoPlistFormatLocal.set(swinfoPlistFormat);
    }

}
