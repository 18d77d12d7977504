package com.apple.transporter.core.ws.jsonrpc2;

import com.apple.transporter.core.util.SysProps;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Tells whether a JSON-RPC method name is retryable by matching it exactly against the
 * comma-separated list read through SysProps under PROPERTY_KEY on every call. Four reservation
 * methods are passed as the default, and entries are trimmed before comparing.
 */
public class JsonRpc2RetryableWebServiceMethodPredicate implements Predicate<String> {
	public static final String PROPERTY_KEY = "jsonrpc2.retryable.methods";
	
	@Override
	public boolean test(String t) {
		String methods = SysProps.getString(PROPERTY_KEY, "createReservation,commitReservation,createTestReservation,commitTestReservation").orElse("");  
		return Stream.of(methods.split(","))
				.map(String::trim)
				.anyMatch(method -> Objects.equals(method, t));
	}

}
