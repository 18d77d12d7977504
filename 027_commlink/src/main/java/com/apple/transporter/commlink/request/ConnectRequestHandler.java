/*
 * Answers a connect frame with a CONNECTED response that carries protocol version 1.0 under the
 * "version" header. When a token is configured, the "auth-token" header must match it first.
 */
package com.apple.transporter.commlink.request;

import com.apple.transporter.commlink.TCSError;
import com.apple.transporter.commlink.TCSException;
import com.apple.transporter.commlink.TCSProtocolVersion;
import com.apple.transporter.commlink.TCSRequest;
import com.apple.transporter.commlink.TCSResponse;
import com.apple.transporter.commlink.TCSResponseType;

/**
 * Handles "connect" frame types
 * 
 */
public class ConnectRequestHandler implements RequestHandler {

	/**
	 * When null, every connect is accepted without a token check.
	 */
	private final String authToken;
	
	public ConnectRequestHandler(String authToken) {
		this.authToken = authToken;
	}
	
	@Override
	public TCSResponse perform(TCSRequest request) throws TCSException {
		
		/*
		 * Authorize
		 */
		if (authToken != null) {
			String token = request.headers.get("auth-token");
			// Calling equals on the configured token also covers a missing header: a null header
			// never matches, so it gives UNAUTHORIZED.
			if (!authToken.equals(token)) {
				throw TCSError.UNAUTHORIZED.makeException();
			}
		}

		TCSResponse response = new TCSResponse(TCSResponseType.CONNECTED);
		// The value comes first and the key second.
		response.setHeaderForKey(TCSProtocolVersion.V_1_0.number, "version");
		return response;
	}

}
