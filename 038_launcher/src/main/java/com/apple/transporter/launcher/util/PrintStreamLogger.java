/*
 * Writes log messages, plus stack traces when a throwable is given, to a print stream that
 * defaults to standard output. When the logger is constructed disabled, every method writes
 * nothing.
 */
package com.apple.transporter.launcher.util;

import com.apple.transporter.launcher.api.LaunchLogger;

import java.io.PrintStream;

/**
 * A {@link LaunchLogger} that writes to a print stream (standard output by default) when enabled.
 */
public class PrintStreamLogger implements LaunchLogger {
	private final boolean enabled;
	private final PrintStream out;

	public PrintStreamLogger(boolean enabled) {
		this(enabled, System.out);
	}

	public PrintStreamLogger(boolean enabled, PrintStream out) {
		this.enabled = enabled;
		this.out = out;
	}

	@Override
	public boolean isLoggingEnabled() {
		return enabled;
	}

	@Override
	public void log(String msg) {
		if (enabled) {
			out.println(msg);
		}
	}

	@Override
	public void logError(String msg, Throwable t) {
		if (enabled) {
			out.println(msg);
			if (t != null) {
				t.printStackTrace(out);
			}
		}
	}

	/**
	 * Produces the same output as logError: the message first, then the stack trace if there is
	 * one.
	 */
	@Override
	public void log(String msg, Throwable t) {
		if (enabled) {
			out.println(msg);
			if (t != null) {
				t.printStackTrace(out);
			}
		}
	}
}
