/*
 * Converts between Java objects and JSON-RPC 2.0 JSON with one shared Jackson mapper. Writing
 * serializes any value, pretty-printed when the debugJSONRPC system property is true. Reading
 * first records the expected result class for this thread, then parses the envelope and rebuilds
 * it with a typed result. Either direction rethrows any failure as a WebServiceException that
 * keeps the cause.
 */
package com.apple.transporter.core.ws.jsonrpc2;

import com.apple.transporter.core.webservice.WebServiceDeserializer;
import com.apple.transporter.core.webservice.WebServiceException;
import com.apple.transporter.core.webservice.WebServiceSerializer;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.InputStream;
import java.io.OutputStream;

public class JsonRpc2Codec implements WebServiceSerializer, WebServiceDeserializer {
	private static final ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Shared by every codec instance; it reads the result class from a per-thread slot that
	 * readValueOfTypeFromStream sets and clears.
	 */
	private static final JsonRpc2ResponseDeserializer responseDeserializer;
	static {
		// Null fields, such as an absent error, are left out of the written JSON instead of being
		// written as null.
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		SimpleModule module = new SimpleModule(JsonRpc2ResponseDeserializer.class.getName());
		responseDeserializer = new JsonRpc2ResponseDeserializer();
		module.addDeserializer(JsonRpc2Response.class, responseDeserializer);
		objectMapper.registerModule(module);
	}
	
	@Override
	public <T> JsonRpc2Response<T> readValueOfTypeFromStream(Class<T> valueType, InputStream input) throws WebServiceException {
		try {
			responseDeserializer.setResultClass(valueType);
			@SuppressWarnings("unchecked")
			JsonRpc2Response<T> result = objectMapper.readValue(input, JsonRpc2Response.class);
			return new JsonRpc2Response.Builder<T>()
					.setId(result.getId())
					.setResult(valueType.cast(result.getResult()))
					.setError(result.getError())
					.build();
		} catch (Exception ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		} finally {
			// Clears the per-thread class even when parsing fails, so a later read on this thread
			// cannot pick up a stale type.
			responseDeserializer.setResultClass(null);
		}
	}

	@Override
	public void writeValueToStream(Object value, OutputStream out) throws WebServiceException {
		try {
			final boolean debug = Boolean.getBoolean("debugJSONRPC");
			if (debug) {
				objectMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				objectMapper.writeValue(out, value);
			}
		} catch (Exception ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
	}
	
	
}
