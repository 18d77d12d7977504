package com.apple.transporter.starter.util;

import java.util.Locale;

/**
 * The operating system the starter runs on, from the {@code os.name} system property.
 */
public class SystemUtils {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	public static final boolean IS_OS_MAC = OS_NAME.startsWith("mac");

	public static final boolean IS_OS_LINUX = OS_NAME.startsWith("linux");

	public static final boolean IS_OS_WINDOWS = OS_NAME.startsWith("windows");

	private SystemUtils() {
	}
}
