package com.apple.transporter.core.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * System utilities for working with the OperatingSystemMXBean.
 */
public class SystemUtil {


    /**
     * <i>Deprecated.</i>
     * Returns the amount of free physical memory in bytes.
     *
     * @return the amount of free physical memory in bytes.
     */
    @Deprecated( forRemoval = true )
    public static long getFreePhysicalMemorySize() {

        // Like every query below, this depends on the cast in getOSMXBean succeeding.
        final OperatingSystemMXBean sunmxbean = getOSMXBean();
        return sunmxbean.getFreePhysicalMemorySize();
    }


    /**
     * <i>Deprecated.</i>
     * Returns the total amount of physical memory in bytes.
     *
     * @return the total amount of physical memory in bytes.
     */
    @Deprecated( forRemoval = true )
    public static long getTotalPhysicalMemorySize() {

        final OperatingSystemMXBean sunmxbean = getOSMXBean();
        return sunmxbean.getTotalPhysicalMemorySize();
    }


    /**
     * Returns the amount of free swap space in bytes.
     *
     * @return the amount of free swap space in bytes.
     */
    public static long getFreeSwapSpaceSize() {

        final OperatingSystemMXBean sunmxbean = getOSMXBean();
        return sunmxbean.getFreeSwapSpaceSize();
    }


    /**
     * Returns the total amount of swap space in bytes.
     *
     * @return the total amount of swap space in bytes.
     */
    public static long getTotalSwapSpaceSize() {

        final OperatingSystemMXBean sunmxbean = getOSMXBean();
        return sunmxbean.getTotalSwapSpaceSize();
    }


    /** Gets a reference to this machine's operating system bean.
     *
     * @return This machine's OperatingSystemMXBean available via Sun com.sun.management.OperatingSystemMXBean.
     */
    private static OperatingSystemMXBean getOSMXBean() {

        final java.lang.management.OperatingSystemMXBean mxbean = ManagementFactory.getOperatingSystemMXBean();
        // Throws ClassCastException on a JVM whose platform bean does not implement the
        // com.sun.management interface.
        return ( com.sun.management.OperatingSystemMXBean ) mxbean;
    }


    /** Builds a human-readable string of memory statistics.
     * Generates a string containing both VM and physical memory statistics.
     *
     * @return A stats string as described or the contents "(undetermined)" if any part of the statistics cannot be determined.
     */
    public static String memoryStatsString() {
        // Any failure in any query, including the cast, replaces the whole string with
        // "(undetermined)" rather than giving partial figures. maxMemory may report Long.MAX_VALUE
        // when the heap has no limit.
        try {
            final Runtime runtime = Runtime.getRuntime();
            return "Memory: [JVM] " + StringUtil.longToSizeSpec( runtime.freeMemory() ) + " free, " //NON-NLS
                   + StringUtil.longToSizeSpec( runtime.totalMemory() ) + " total, " //NON-NLS
                   + StringUtil.longToSizeSpec( runtime.maxMemory() ) + " max [System] " //NON-NLS
                   + "(Physical) " + StringUtil.longToSizeSpec( getFreePhysicalMemorySize() ) + " free, " //NON-NLS
                   + StringUtil.longToSizeSpec( getTotalPhysicalMemorySize() ) + " total " //NON-NLS
                   + "(Swap) " + StringUtil.longToSizeSpec( getFreeSwapSpaceSize() ) + " free, " //NON-NLS
                   + StringUtil.longToSizeSpec( getTotalSwapSpaceSize() ) + " total"; //NON-NLS
        }
        catch( final Exception e ) {
            return "(undetermined)";
        }
    }


}
