package com.apple.transporter.core.ws.methods;

import com.apple.transporter.core.util.Log;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 1. It is the container for the results of the operation, mapping the JSON into the fields.
 * 2. It is the service method to the Software web service; the call requires password authentication.
 * <p>
 * 
 */
public interface GenerateAppleConnectToken {
	
	public final static String OPERATION_NAME = "generateAppleConnectToken";
	
	public static class Results extends com.apple.transporter.core.ws.dto.results.BaseResults {
		/**
		 * The token is marked HIDE so it never appears in logged output; the cookie name is logged
		 * as usual.
		 */
		@JsonProperty("DSTokenCookieName") @Log String tokenCookieName;
		@JsonProperty("DSToken") @Log(Log.Loggability.HIDE) String token;

		public String getTokenCookieName() {
			return tokenCookieName;
		}

		public String getToken() {
			return token;
		}
	}

	public static class SS extends com.apple.transporter.core.webservice.SoftwareServiceMethod<com.apple.transporter.core.ws.dto.requests.AuthenticationArguments, Results> {
		public SS() {
			super(OPERATION_NAME, new com.apple.transporter.core.ws.dto.requests.AuthenticationArguments(), Results.class);
			// Set after the super call because the request object only exists once the base
			// constructor has run.
			getRequest().setRequiresPasswordAuthentication(true);
		}
	}
	
}
