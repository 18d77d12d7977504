/*
 * Receives per-operation results along with the HTTP status line. The failure callback is optional
 * and does nothing unless overridden.
 */
package com.apple.transporter.core.webservice;

import java.util.Map;
import java.util.Optional;

import org.apache.http.StatusLine;

public interface WebServiceResultProcessor {
	void updateStateWithResults(StatusLine status, String operationName, Map<String, ?> results);
	default void updateStateWithFailure(StatusLine httpStatus, String operationName, Optional<Exception> ex) {};
}
