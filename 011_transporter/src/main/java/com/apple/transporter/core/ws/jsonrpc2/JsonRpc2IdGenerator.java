/*
 * Supplies JSON-RPC request ids. generateAndValidateId passes on only a String, Long, Integer,
 * Short or Byte, and throws IllegalStateException for anything else, null included.
 */
package com.apple.transporter.core.ws.jsonrpc2;

public interface JsonRpc2IdGenerator {
	
	public Object generateId();
	
	public default Object generateAndValidateId() {
		Object result = generateId();
		if (result instanceof String) {
			return result;
		} else if (result instanceof Long
				|| result instanceof Integer
				|| result instanceof Short
				|| result instanceof Byte) {
			return result;
		}
		throw new IllegalStateException(
				getClass().getName() + " ID Generator did not generate the correct type of object"
				);
	}
}
