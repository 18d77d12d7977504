/*
 * Serializes an object to UTF-8 JSON bytes and remembers how many there are. Call
 * inputStreamForObject before getContentLength, and call reset before the next payload.
 */
package com.apple.transporter.commlink.payload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.simple.JSONValue;

/**
 * JSON Payload Encoder
 * 
 */
public class JSONFramePayloadEncoder implements TCSFramePayloadEncoder {

	private final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Null means nothing has been encoded since construction or reset, and getContentLength throws
	 * in that state.
	 */
	private Integer contentLength = null;

	@Override
	public InputStream inputStreamForObject(Object obj) throws IOException {
		if (null == obj) {
			// A null object returns no stream, but the length becomes 0, so getContentLength still
			// answers.
			contentLength  = 0;
			return null;
		}
		String jsonString = JSONValue.toJSONString(obj);
		byte[] jsonBytes  = jsonString.getBytes(UTF8);
		// The length counts bytes, not characters. For example, "é" is one character but two UTF-8
		// bytes.
		contentLength     = jsonBytes.length;
		return new ByteArrayInputStream(jsonBytes);
	}

	@Override
	public String getContentType() {
		return "application/json";
	}

	@Override
	public int getContentLength() {
		if (null == contentLength) {
			throw new IllegalStateException("inputStreamForObject must be called first");
		}
		return contentLength;
	}

	@Override
	public void reset() {
		contentLength = null;
	}

}
