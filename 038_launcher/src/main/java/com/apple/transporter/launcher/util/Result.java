package com.apple.transporter.launcher.util;

/**
 * The outcome of an operation: either a result or the exception that prevented it.
 */
public final class Result<T, E extends Exception> {
	private final T result;
	private final E exception;

	public Result(T result) {
		this.result = result;
		this.exception = null;
	}

	public Result(E exception) {
		this.result = null;
		this.exception = exception;
	}

	/**
	 * @return the result
	 * @throws E the exception when the operation failed
	 */
	public T getResult() throws E {
		// A set exception marks failure; a success may still hold a null result.
		if (exception != null) {
			throw exception;
		}
		return result;
	}
}
