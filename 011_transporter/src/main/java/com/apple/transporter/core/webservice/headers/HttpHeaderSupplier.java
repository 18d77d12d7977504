/*
 * Contract for one named, possibly absent HTTP header: apply sets it on a request only when
 * present and returns the value.
 */
package com.apple.transporter.core.webservice.headers;

import java.util.Optional;

import org.apache.http.HttpRequest;

public interface HttpHeaderSupplier {

	String name();

	Optional<String> value();

	default Optional<String> apply(HttpRequest request) {
		Optional<String> value = value();
		value.ifPresent(x -> request.setHeader(name(), x));
		return value;
	}

	public default void reset() {
	}
}
