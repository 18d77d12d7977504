/*
 * Answers a disconnect frame with a DISCONNECTED response, ignoring the request's headers and
 * payload.
 */
package com.apple.transporter.commlink.request;

import com.apple.transporter.commlink.TCSException;
import com.apple.transporter.commlink.TCSRequest;
import com.apple.transporter.commlink.TCSResponse;
import com.apple.transporter.commlink.TCSResponseType;

/**
 * Handles disconnect frame types
 * 
 */
public class DisconnectRequestHandler implements RequestHandler {

	@Override
	public TCSResponse perform(TCSRequest request) throws TCSException {

		// Nothing is torn down here.
		return new TCSResponse(TCSResponseType.DISCONNECTED);
	}

}
