/*
 * Holds an outgoing JSON-RPC 2.0 request that Jackson writes as jsonrpc, method, id and params,
 * with jsonrpc fixed at 2.0. Instances come only from the Builder, whose setters fill one request
 * and return the builder for chaining. Equality and hash code cover all four fields.
 */
package com.apple.transporter.core.ws.jsonrpc2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class JsonRpc2Request<T> {
	public static class Builder<BuilderType> {
		private final JsonRpc2Request<BuilderType> finalResult;
		{
			// build returns this same object rather than a copy, so setters called after build
			// change the request already returned.
			finalResult = new JsonRpc2Request<>();
		}

		public Builder<BuilderType> setId(Object id) {
			finalResult.id = id;
			return this;
		}

		public Builder<BuilderType> setMethod(String method) {
			finalResult.method = method;
			return this;
		}

		public Builder<BuilderType> setParams(BuilderType params) {
			finalResult.params = params;
			return this;
		}

		public JsonRpc2Request<BuilderType> build() {
			return finalResult;
		}
	}

	@JsonProperty
	private String jsonrpc = "2.0";
	@JsonProperty
	private String method;
	@JsonProperty
	private Object id;
	@JsonProperty
	private T params;

	public String getMethod() {
		return method;
	}

	/**
	 * Returns the id as text, so a numeric id 7 comes back as "7"; null stays null.
	 */
	public String getId() {
		if (null == id) {
			return null;
		}
		return id.toString();
	}
	
	private JsonRpc2Request() {

	}

    @Override
    public int hashCode() {
        return Objects.hash(jsonrpc, method, id, params);
    }

    @Override
    public boolean equals(Object obj) {
    	if (null == obj) return false;
    	if (this == obj) return true;
    	if (obj instanceof JsonRpc2Request<?> other) {
    		if (!Objects.equals(jsonrpc, other.jsonrpc)) return false;
    		if (!Objects.equals(method, other.method)) return false;
    		if (!Objects.equals(id, other.id)) return false;
    		if (!Objects.equals(params, other.params)) return false;
			return true;
    	}
    	return false;
    }

}
