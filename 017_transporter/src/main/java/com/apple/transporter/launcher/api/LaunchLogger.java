package com.apple.transporter.launcher.api;

/**
 * The {@code LaunchLogger} interface defines a logger service used for logging
 * whatever needs to be logged.
 */
public interface LaunchLogger {
	/**
	 * Returns whether or not logging should proceed.
	 * 
	 * @return <code>true</code> if logging should proceed or
	 *         <code>false</code> otherwise.
	 */
	public boolean isLoggingEnabled();

	/**
	 * Logs a message.
	 * 
	 * @param msg The string message to log.
	 */
	public void log(String msg);

	/**
	 * Logs an error message together with an exception.
	 * 
	 * @param msg The error message string to log.
	 * @param t   The exception to log.
	 */
	public void logError(String msg, Throwable t);

	/**
	 * Logs a message together with an exception.
	 * 
	 * @param msg The string message to log.
	 * @param t   The exception to log.
	 */
	public void log(String msg, Throwable t);

	/** Logs an informational message. */
	default void info(String msg) {
		log(msg);
	}

	/** Logs a warning. */
	default void warn(String msg) {
		log(msg);
	}

	/** Logs an error message. */
	default void error(String msg) {
		logError(msg, null);
	}

	/** Logs a debugging message. */
	default void debug(String msg) {
		log(msg);
	}
}
