/*
 * Parses a request's buffered body as JSON with json-simple and stores the resulting object on the
 * request through setPayloadObject. The decoder keeps no fields, so reset has nothing to clear.
 */
package com.apple.transporter.commlink.payload;

import com.apple.transporter.commlink.TCSError;
import com.apple.transporter.commlink.TCSException;
import com.apple.transporter.commlink.TCSRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JSON Payload Decoder
 * 
 */
public class JSONFramePayloadDecoder implements TCSFramePayloadDecoder {

	public JSONFramePayloadDecoder() {

	}

	@SuppressWarnings("unused")
	@Override
	public void decodePayloadForRequest(TCSRequest request) throws TCSException {
        // A length of 0 returns before any parsing, so no payload object is set for an empty
        // frame.
        int contentLength = request.getContentLength();

		/* Verify that we have content to decode */
		if (0 == contentLength) {
			return;
		}

        ByteArrayOutputStream baos = request.payloadOutputStream;
		if (null == baos) {
			throw new IllegalArgumentException(
					"content output stream not set on frame");
		}
		int bytes = baos.size();
		// A buffer holding more bytes than the declared length is accepted, and the whole buffer
		// is parsed. For example, a length of 10 with a 12-byte buffer parses all 12 bytes.
		if (bytes < contentLength) {
			throw new IllegalArgumentException(
					"content output stream not set on frame");
		}

		// This can only be reached when the declared length is negative.
		if (0 == bytes) {
			return;
		}

		JSONParser parser = new JSONParser();
		InputStreamReader reader = new InputStreamReader(
				new ByteArrayInputStream(baos.toByteArray()));
		Object payloadObject = null;
		// Reader and parser failures are converted to the two matching TCSError kinds, so callers
		// only see TCSException.
		try {
			payloadObject = parser.parse(reader);
			request.setPayloadObject(payloadObject);
        } catch (IOException iox) {
            throw TCSError.IO_ERROR_PROCESSING_CONTENT.makeException(iox);
		} catch (ParseException px) {
			throw TCSError.CONTENT_PARSING.makeException(px);
		}
	}

	@Override
	public void reset() {
	}

}
