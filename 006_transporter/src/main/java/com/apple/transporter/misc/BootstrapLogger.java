package com.apple.transporter.misc;

import com.apple.transporter.launcher.api.LaunchLogger;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Minimal LaunchLogger that writes directly to System.err.  Regular logging is
 * only done when the "enableOSGiLogging" system property is set; LOGGING_ENABLED
 * holds that decision for all of the logging methods.  Errors are always logged.
 */
public class BootstrapLogger implements LaunchLogger {

	/**
	 * Set once from the system property in the constructor; logError only flips it to true for the
	 * duration of one call and then puts the old value back.
	 */
	private boolean LOGGING_ENABLED = false;

	private static final String outputFormatNoLevel = "[%s] <%s> %s";

	private static final String outputFormat = "[%s] <%s> %s: %s";

	/**
	 * SimpleDateFormat is not thread-safe, and this single shared instance is used by every
	 * logging call.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");

	public BootstrapLogger() {
		LOGGING_ENABLED = Boolean.getBoolean("enableOSGiLogging");
	}

	@Override
	public boolean isLoggingEnabled() {
		return LOGGING_ENABLED;
	}

	@Override
	public void log(String message) {
		log(message, null);
	}

	private static final String LOG_WRITER_MARKER = "LogWriter@";
	
	
	@Override
	public void log(String message, Throwable e) {
		if (LOGGING_ENABLED) {
			final PrintStream output = System.err;
			Date date = new Date();
			String threadName = Thread.currentThread().getName();
			// Log lines from threads whose names contain the marker are all labelled "OSGi" in
			// place of the thread name.
			if (threadName.contains(LOG_WRITER_MARKER)) {
				threadName = "OSGi";
			} 
			// A message that already carries its own level prefix is printed as is, so the level
			// never appears twice.
			if (message.startsWith("INFO") || message.startsWith("WARN") || message.startsWith("ERROR")) {
				output.println(String.format(outputFormatNoLevel, dateFormat.format(date), threadName, message));
			} else {
				// The leading space pads " INFO" to the five-character width of "ERROR".
				String level = (null != e) ? "ERROR" : " INFO";
				output.println(String.format(outputFormat, dateFormat.format(date), threadName, level, message));
			}			
			if (null != e) {
				e.printStackTrace(output);
			}
		}
	}

	@Override
	public void logError(String message, Throwable e) {
		// A reflective call wraps the real failure, so the cause is logged when one exists.
		if (e instanceof InvocationTargetException) {
			Throwable ex = e.getCause();
			if (null != ex) {
				e = ex;
			}
		}

		//LOGGING_ENABLED is calculated in the ctor;  guard for correctness
		Throwable exceptionArg = null;
		if (LOGGING_ENABLED) {
			exceptionArg = e;
		} else if (!LOGGING_ENABLED && e != null && message != null) {
			// Without a stack trace, at least put the exception's type and message into the log line
			message += " Exception's name: " + e.getClass().getName() + ", Exception's message: " + e.getMessage();
		}

		// The flag is forced on so that log() prints errors too, then restored; the change is
		// visible to other threads while log() runs.
		boolean keep = LOGGING_ENABLED;
		LOGGING_ENABLED = true; // errors are logged even when logging is disabled
		log(message, exceptionArg);
		LOGGING_ENABLED = keep;
	}
}
