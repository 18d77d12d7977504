package com.apple.transporter.commlink.payload;

import com.apple.transporter.commlink.TCSException;
import com.apple.transporter.commlink.TCSRequest;

/**
 * Transporter Connection Service Frame Payload Decoder
 * 
 */
public interface TCSFramePayloadDecoder {

	/**
	 * Decodes the payload from the request into an object and sets it on the
	 * request.
	 * 
	 * @param request
	 * @throws TCSException
	 */
	void decodePayloadForRequest(TCSRequest request) throws TCSException;

	/**
	 * Resets the decoder. Should be called before a new payload is to be
	 * decoded.
	 */
	void reset();
}
