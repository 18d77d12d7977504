package com.apple.transporter.core.ws.jsonrpc2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Holds a JSON-RPC 2.0 response envelope made of an id, a result of type T and an error. The
 * constructor is private, so instances come from the Builder. JsonRpc2ResponseDeserializer fills
 * such a builder as it reads JSON. Equality and hash code cover jsonrpc, id, result and error.
 */
public class JsonRpc2Response<T> {
	public static class Builder<BuilderType> {
		private final JsonRpc2Response<BuilderType> finalResult;
		{
			// build returns the builder's single instance, so setter calls made after build alter
			// the response already returned.
			finalResult = new JsonRpc2Response<>();
		}

		public Builder<BuilderType> setId(Object id) {
			finalResult.id = id;
			return this;
		}

		public Builder<BuilderType> setResult(BuilderType result) {
			finalResult.result = result;
			return this;
		}

		public Builder<BuilderType> setError(JsonRpc2Error error) {
			finalResult.error = error;
			return this;
		}

		public JsonRpc2Response<BuilderType> build() {
			return finalResult;
		}
	}

	@JsonProperty
	private String jsonrpc = "2.0";
	@JsonProperty
	private Object id;
	@JsonProperty
	private T result;
	@JsonProperty
	private JsonRpc2Error error;
	
	private JsonRpc2Response() { }

	/**
	 * The id keeps the type it was set with, for example a String or an Integer from the
	 * deserializer.
	 */
	public Object getId() {
		return id;
	}

	public T getResult() {
		return result;
	}
	
	public JsonRpc2Error getError() {
		return error;
	}

    @Override
    public int hashCode() {
        return Objects.hash(jsonrpc, id, result, error);
    }

    @Override
    public boolean equals(Object obj) {
    	if (null == obj) return false;
    	if (this == obj) return true;
    	if (obj instanceof JsonRpc2Response<?> oth) {
    		if (!Objects.equals(jsonrpc, oth.jsonrpc)) return false;
    		if (!Objects.equals(id, oth.id)) return false;
    		if (!Objects.equals(result, oth.result)) return false;
    		if (!Objects.equals(error, oth.error)) return false;
    		return true;
    	}
    	return false;
    }

}
