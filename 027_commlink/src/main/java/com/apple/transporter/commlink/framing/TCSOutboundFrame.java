package com.apple.transporter.commlink.framing;

import com.apple.transporter.commlink.TCSConstants;
import com.apple.transporter.commlink.TCSResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * An outbound frame is created from a TCSResponse object.
 * 
 * When we receive an input stream, we can pass it to this, as well as the content length.
 * 
 * Then, calling writeToByteBuffer until it returns zero will write all the information into the buffer as it is consumed.
 *
 */
public class TCSOutboundFrame {
	
	private enum Phase {
		RESPONSE,
		HEADER,
		INPUT_STREAM,
		END_CONTENT
	}
	
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	private String contentType;
	/**
	 * Only decides whether content headers are written. The stream is copied to its end
	 * regardless, so it must yield exactly this many bytes for the decoder to find the 0
	 * terminator.
	 */
	private int contentLength;
	private ByteBuffer headerBuffer;
	private InputStream inputStream;
	private final ByteBuffer endContentBuffer;
	
	private Phase phase;
	private ByteBuffer currentBuffer;
	
	/**
	 * Each frame wraps its own buffer over this array, so positions are never shared between
	 * frames.
	 */
	private static final byte [] endContentBytes = { 0 };
	
	public TCSOutboundFrame(TCSResponse response, String contentType, int contentLength, InputStream inputStream) {
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.inputStream = inputStream;
		headerBuffer = computeHeaderBuffer(response.headers);
		endContentBuffer = ByteBuffer.wrap(endContentBytes);
		
		phase = Phase.RESPONSE;
		currentBuffer = ByteBuffer.wrap(response.response.bytes);
	}
	
	/**
	 * Write until the ByteBuffer has no more remaining bytes or until this frame has no more data to write
	 * 
	 * @param outBuffer the bytes to write, from this Frame are sent into this buffer at the position.
	 * @return the number of bytes written. (zero if this frame is finished, and there are no bytes to read from it).
	 * @throws IOException 
	 */
	public int writeToByteBuffer(ByteBuffer outBuffer) throws IOException {
		// 0 also comes back if outBuffer has no room on entry, so 0 means finished only when the
		// buffer had space.
		int bytesWritten = 0;
		
		// We have to loop on each character until the output buffer has been filled or have hit the end.
		while (outBuffer.hasRemaining()) {
			// When reading from an input stream instead of a buffer.
			if (phase == Phase.INPUT_STREAM) {
				// When the stream ends, the phase becomes END_CONTENT, and the next iteration
				// writes the single 0 byte.
				bytesWritten += writeToByteBufferFromInputStream(outBuffer);
				continue;
			}
			
			// If this is NOT the payload phase and if we still haven't exhausted this frame (has bytes left)
			if (null != currentBuffer && currentBuffer.hasRemaining()) {
				byte b = currentBuffer.get();
				outBuffer.put(b);
				bytesWritten++;
				continue;
			} else {
				// We've exhausted the current buffer, so transition to the next buffer (next phase)
				if (phase == Phase.RESPONSE) {
					phase = Phase.HEADER;
					currentBuffer = headerBuffer;
					continue; // on next iteration of loop, we'll attempt to write again on the new buffer
				} else if (phase == Phase.HEADER) {
					phase = Phase.INPUT_STREAM;
					currentBuffer = null;
					continue;
				} else if (phase == Phase.END_CONTENT) {
					// Break out of the loop, this request is done reading and will send 0 back to the attempted read caller
					break;
				}
			}
		}
		
		return bytesWritten;
	}
	
	/**
	 * Escapes the characters the decoder treats as structure, e.g. "a:b\n" becomes "a\cb\n" with a
	 * literal backslash-n.
	 */
	private void escapeString(String s, StringBuilder sb) {
		for (int i = 0, length = s.length(); i < length; i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\n':
					sb.append("\\n");
					break;
				case ':':
					sb.append("\\c");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				default:
					sb.append(c);
					break;
			}
		}
	}
	
	private ByteBuffer computeHeaderBuffer(Map<String, String> headers) {
		StringBuilder sb = new StringBuilder();
		// Zero-length frames omit both headers; the decoder then falls back to "0" and JSON. A
		// null contentType likewise leaves the decoder's JSON default in place.
		if (contentLength>0) {	
			if (contentType != null) {
				sb.append(TCSConstants.ContentTypeHeaderKey);
				sb.append(':');
				escapeString(contentType, sb);
				sb.append("\r\n");
			}
			sb.append(TCSConstants.ContentLengthHeaderKey);
			sb.append(':');
			sb.append(contentLength);
			sb.append("\r\n");
		}
		
		// HashMap order, so the header order varies between runs; the decoder does not depend on
		// it.
		for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
			String key = headerEntry.getKey();
			escapeString(key, sb);
			sb.append(":");
			
			String value = headerEntry.getValue();
			if (null == value) {
				// Thrown from the constructor, before any bytes are produced.
				throw new IllegalArgumentException("a header value cannot be null for key: "+key);
			}
			escapeString(value, sb);
			sb.append("\r\n");
		}
		// The blank line moves the decoder into its payload phase.
		sb.append("\r\n"); // This is the end-of-headers, so append another carriage return
		return ByteBuffer.wrap(sb.toString().getBytes(UTF8));
	}
	
	/**
	 * 
	 * @param outBuffer
	 * @return a number between 0 and outBuffer.remaining()
	 * @throws IOException
	 */
	private int writeToByteBufferFromInputStream(ByteBuffer outBuffer) throws IOException {
		int bytesWritten = 0;
		
		if (null == inputStream) {
			phase = Phase.END_CONTENT;
			currentBuffer = endContentBuffer;
			return bytesWritten;
		}
		
		while (outBuffer.hasRemaining()) {
			// Reads one byte per call.
			int b = inputStream.read();
			if (b == -1) {
				phase = Phase.END_CONTENT;
				currentBuffer = endContentBuffer;
				// The stream is closed only after it is exhausted; a null stream skips straight to
				// the terminator.
				inputStream.close();
				return bytesWritten;
			}
			outBuffer.put((byte)b);
			bytesWritten++;
		}
		return bytesWritten;
	}
}
