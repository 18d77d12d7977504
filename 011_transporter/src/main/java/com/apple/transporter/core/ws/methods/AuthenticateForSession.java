/*
 * Defines the authenticateForSession operation: a Results type mapped from the JSON reply, plus
 * two bindings, ITP and EH. Each binding sends the same operation name with a new
 * AuthenticationArguments and parses the reply into Results. Callers read the session id and
 * shared secret back through the getters.
 */
package com.apple.transporter.core.ws.methods;

import com.apple.transporter.core.util.Log;
import com.apple.transporter.core.ws.dto.results.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.function.Supplier;

/**
 * 
 * 1. It is the container for the results of the operation.
 * 2. It is the service methods to the Producer and EncodingHouse web services
 * 
 */
public interface AuthenticateForSession {

	/**
	 * Shared by both ITP and EH, so changing it changes the request sent to both services.
	 */
	public final static String OPERATION_NAME = "authenticateForSession";

	public static class Results extends com.apple.transporter.core.ws.dto.results.BaseResults {
		@JsonProperty("SessionId") @Log String sessionId;
		/**
		 * Tagged Log HIDE, unlike the plain Log on the session id.
		 */
		@JsonProperty("SharedSecret") @Log(Log.Loggability.HIDE) String sharedSecret;

		public class Builder extends BaseResults.Builder<Results> {
			public Builder(Supplier<Results> objectSupplier) {
				super(objectSupplier);
			}
			public AuthenticateForSession.Results.Builder setSessionId(String sessionId) {
				// Hands the base builder a lambda that writes sessionId into a Results, then
				// returns this so calls can be chained.
				addSetter(result -> result.sessionId = sessionId);
				return this;
			}
		}
		
		public String getSessionId() {
			return sessionId;
		}

		public String getSharedSecret() {
			return sharedSecret;
		}
	}

	public static class ITP extends com.apple.transporter.core.webservice.ItunesProducerServiceMethod<com.apple.transporter.core.ws.dto.requests.AuthenticationArguments, Results> {
		public ITP() {
			// Each construction starts from its own empty AuthenticationArguments, so ITP
			// instances share no request state.
			super(OPERATION_NAME, new com.apple.transporter.core.ws.dto.requests.AuthenticationArguments(), Results.class);
		}
	}
	
	public static class EH extends com.apple.transporter.core.webservice.EncodingHouseServiceMethod<com.apple.transporter.core.ws.dto.requests.AuthenticationArguments, Results> {
		public EH() {
			super(OPERATION_NAME, new com.apple.transporter.core.ws.dto.requests.AuthenticationArguments(), Results.class);
		}
	}
	
}
