/*
 * Reads a JSON-RPC response token by token into a JsonRpc2Response. The result field is converted
 * to the class chosen for the current thread through setResultClass.
 */
package com.apple.transporter.core.ws.jsonrpc2;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class JsonRpc2ResponseDeserializer extends JsonDeserializer<JsonRpc2Response<?>> {
	/**
	 * Kept per thread, so concurrent reads through the shared codec each use their own result
	 * class.
	 */
	private static final ThreadLocal<Class<?>> RESULTS_CLASS = new ThreadLocal<>();

	public void setResultClass(Class<?> resultsClass) {
		if (null == resultsClass) {
			RESULTS_CLASS.remove();
		} else {
			RESULTS_CLASS.set(resultsClass);
		}
	}
	
	@Override
	public JsonRpc2Response<?> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		JsonRpc2Response.Builder<Object> builder = new JsonRpc2Response.Builder<>();
		JsonToken nextToken = p.nextToken();
		while (null != nextToken) {
			// Field names and object ends are skipped; for a value token, currentName gives the
			// field it belongs to.
			if (nextToken != JsonToken.FIELD_NAME && nextToken != JsonToken.END_OBJECT) {
				String name = p.currentName();
				if ("id".equalsIgnoreCase(name)) {
					if (nextToken == JsonToken.VALUE_STRING) {
						builder.setId(p.getValueAsString());
					} else if (nextToken == JsonToken.VALUE_NUMBER_INT) {
						// An id that is neither a string nor an integer, such as null, is left
						// unset.
						builder.setId(p.getValueAsInt());
					}
				} else if ("result".equalsIgnoreCase(name)) {
					Class<?> klass = RESULTS_CLASS.get();
					// readValueAs consumes the whole nested value, so the next token comes after
					// it.
					Object result = p.readValueAs(klass);
					builder.setResult(result);
				} else if ("error".equalsIgnoreCase(name)) {
					JsonRpc2Error error = p.readValueAs(JsonRpc2Error.class);
					builder.setError(error);
				}
			}
			nextToken = p.nextToken();
		}
		return builder.build();
	}

}
