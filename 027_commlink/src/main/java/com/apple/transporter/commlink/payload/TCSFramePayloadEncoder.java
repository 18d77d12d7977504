package com.apple.transporter.commlink.payload;

import java.io.IOException;
import java.io.InputStream;

/**
 * Transporter Connection Service Frame Payload Encoder
 * 
 */
public interface TCSFramePayloadEncoder {

	/**
	 * Returns the InputStream used as payload for the request
	 * 
	 * @param obj
	 *            the object to generate the content for.
	 * @return InputStream
	 */
	InputStream inputStreamForObject(Object obj) throws IOException;

	/**
	 * The content type of the generated content.
	 * 
	 * @return the MIME type of the encoded content
	 */
	String getContentType();

	/**
	 * The content length of the encoded content produced by the encoder.
	 * 
	 * @return This is only available after inputStreamForObject has been
	 *         called.
	 */
	int getContentLength();

	/**
	 * Resets the internal fields of the encoder, so as to be ready for encoding
	 * a new payload.
	 */
	void reset();
}
