/*
 * Jackson binds this JSON-RPC error from a response and skips unknown properties. Equality and the
 * hash both compare code, message and data.
 */
package com.apple.transporter.core.ws.jsonrpc2;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The JSON-RPC 2.0 error object of a response: code, message and optional data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonRpc2Error {
	@JsonProperty
	private int code;
	@JsonProperty
	private String message;
	@JsonProperty
	private Object data;

	@Override
	public int hashCode() {
		return Objects.hash(code, message, data);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof JsonRpc2Error oth) {
			return code == oth.code && Objects.equals(message, oth.message) && Objects.equals(data, oth.data);
		}
		return false;
	}

	@Override
	public String toString() {
		// Data is left out of the text, so two errors that differ only in data print the same.
		return "JSON-RPC error " + code + ": " + message;
	}
}
