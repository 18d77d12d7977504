package com.apple.transporter.launcher.util;

/**
 * Facts about the running process.
 */
public final class ProcessInfo {
	private ProcessInfo() {
	}

	/**
	 * The id the operating system gives the running JVM.
	 */
	public static long pid() {
		return ProcessHandle.current().pid();
	}
}
