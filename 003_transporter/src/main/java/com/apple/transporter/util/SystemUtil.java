/*
 * Reports JVM and operating-system memory figures. The four getters each fetch the platform OS
 * MXBean and read a single value from it; memoryStatsString joins those values with the JVM heap
 * figures into one log line.
 */
package com.apple.transporter.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class SystemUtil {

	public static long getFreePhysicalMemorySize() {
		OperatingSystemMXBean sunmxbean = getOSMXBean();
		return sunmxbean.getFreePhysicalMemorySize();
	}

	public static long getTotalPhysicalMemorySize() {
		OperatingSystemMXBean sunmxbean = getOSMXBean();
		return sunmxbean.getTotalPhysicalMemorySize();
	}

	public static long getFreeSwapSpaceSize() {
		OperatingSystemMXBean sunmxbean = getOSMXBean();
		return sunmxbean.getFreeSwapSpaceSize();
	}

	public static long getTotalSwapSpaceSize() {
		OperatingSystemMXBean sunmxbean = getOSMXBean();
		return sunmxbean.getTotalSwapSpaceSize();
	}

	/**
	 * Casts to the com.sun.management variant to reach the memory methods; on a JVM whose bean is
	 * not that type, this throws ClassCastException.
	 */
	private static OperatingSystemMXBean getOSMXBean() {
		OperatingSystemMXBean sunmxbean;

        java.lang.management.OperatingSystemMXBean mxbean = ManagementFactory
                .getOperatingSystemMXBean();
        sunmxbean = (OperatingSystemMXBean) mxbean;

		return sunmxbean;
	}
	
	/**
	 * Formats heap free, total and max, then physical and swap memory, using
	 * TransportUtil.longToSizeSpec. Any exception, including a failed bean cast, gives
	 * "(undetermined)" instead of a partial string.
	 */
	public static String memoryStatsString(){
		String memStats;
		try{
			Runtime runtime = Runtime.getRuntime();
			memStats = "Memory: " +
					"[JVM] " + TransportUtil.longToSizeSpec(runtime.freeMemory())+ " free, " + TransportUtil.longToSizeSpec(runtime.totalMemory())+ " total, " + TransportUtil.longToSizeSpec(runtime.maxMemory()) + " max " +
					"[System] " +
					"(Physical) " + TransportUtil.longToSizeSpec(SystemUtil.getFreePhysicalMemorySize()) + " free, " + TransportUtil.longToSizeSpec(SystemUtil.getTotalPhysicalMemorySize())+ " total " +
					"(Swap) " + TransportUtil.longToSizeSpec(SystemUtil.getFreeSwapSpaceSize()) + " free, " + TransportUtil.longToSizeSpec(SystemUtil.getTotalSwapSpaceSize())+ " total"
				  ;
		} catch (Exception e) {
			// just in case :)
			memStats = "(undetermined)";
		}
		return memStats;
	}
}
