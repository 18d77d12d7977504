package com.apple.transporter.commlink.request;

import com.apple.transporter.commlink.TCSException;
import com.apple.transporter.commlink.TCSRequest;
import com.apple.transporter.commlink.TCSResponse;

/**
 * Handles requests based on frame type.
 *
 */
public interface RequestHandler {

	/**
	 * Handles request for each frame type
	 * 
	 * @param request
	 * @return {@link TCSResponse}
	 * @throws TCSException
	 */
	TCSResponse perform(TCSRequest request) throws TCSException;
}
