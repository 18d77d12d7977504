/*
 * Contract for rendering a status call's returned map and its errors to one output.
 */
package com.apple.transporter.operation.status;

import java.util.Map;

public interface OutputFormatter {
	
	/**
	 * Returns false if no status could be shown, such as when no uploads came back.
	 */
	boolean format(Map<String, Object> returnValue);
	
	void complete();
	
	void logReturnedErrors(Map<String, Object> returnValue);
	
	void logErrorMessage(String msg);
	
	void logErrorMessageWithException(String msg, Exception re);
}
