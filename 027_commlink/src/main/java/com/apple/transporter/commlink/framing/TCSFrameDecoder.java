package com.apple.transporter.commlink.framing;

import com.apple.transporter.commlink.TCSConstants;
import com.apple.transporter.commlink.TCSError;
import com.apple.transporter.commlink.TCSException;
import com.apple.transporter.commlink.TCSRequest;
import com.apple.transporter.commlink.TCSRequestType;
import com.apple.transporter.commlink.util.UTF8CharacterDecoder;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class decodes data read from the wire and prepares a TCSRequest, delegating
 * receipt of the request up to someone else.
 *
 *
 */
public class TCSFrameDecoder {
	private final UTF8CharacterDecoder characterDecoder;
	/**
	 * Weak so the decoder does not keep its owner alive; once the delegate is collected, finished
	 * requests are dropped.
	 */
	private final WeakReference<TCSFrameDecoderDelegate> delegate;

	private enum Phase {
		COMMAND,
		HEADER,
		EOL,
		PAYLOAD
	}
	/**
	 * Wire order per frame: a command line, "key:value" header lines, a blank line, content-length
	 * payload bytes, then one 0 byte.
	 */
	private Phase phase = Phase.COMMAND;

	// Command-specific members
	private final StringBuilder pendingCommand = new StringBuilder();
	// When reading bytes and transitioning from COMMAND to HEADER phase,
	// We determine the command from the pendingCommand and keep it on here.
	private TCSRequestType command = null;

	// Header-specific members (gets reused in the PAYLOAD phase)
	private final StringBuilder pendingHeaderKey = new StringBuilder();
	private final StringBuilder pendingHeaderValue = new StringBuilder();
	// A pointer to the 'current' (pending) SB under consideration, either the key or the value.
	private StringBuilder currentHeaderBuilder;
	// Whether the previous header character was a backslash; kept across reads.
	private boolean escaping = false;
	/**
	 * A new map is made on each reset rather than cleared, because the finished TCSRequest keeps a
	 * reference to the old one.
	 */
	private Map<String, String> headers;

	// Payload-specific members
	private ByteArrayOutputStream baos;
	// Built up request is stashed here, along with the content length
	private TCSRequest request;

	public TCSFrameDecoder(TCSFrameDecoderDelegate delegate) {
		characterDecoder = new UTF8CharacterDecoder();
		this.delegate = new WeakReference<TCSFrameDecoderDelegate>(delegate);
		reset();
	}

	private void reset() {
		phase = Phase.COMMAND;
		// By default, There is NO payload
		pendingCommand.delete(0, Integer.MAX_VALUE);
		pendingHeaderKey.delete(0, Integer.MAX_VALUE);
		pendingHeaderValue.delete(0, Integer.MAX_VALUE);
		currentHeaderBuilder = pendingHeaderKey;
		escaping = false;
		headers = new HashMap<String, String>();
		// These defaults mean a frame with no headers is a JSON request with an empty payload.
		headers.put(TCSConstants.ContentTypeHeaderKey, TCSConstants.JSONContentTypeHeaderValue);
		headers.put(TCSConstants.ContentLengthHeaderKey, "0");
		// Payload-specific members should have their state forgotten
		baos = null;
		request = null;
	}

	/**
	 * This method is meant to fit the thin execution constraints imposed by the EventDrivenServer, but could also be
	 * used in situations which expect the framing data to be small.
	 *
	 * The method reads all the bytes in the byte buffer, putting results into the the StringBuilder member variables
	 * or the OutputStream.  Once an entire request is built, calls the decoderDidReceiveRequest callback method with the
	 * request instance.
	 *
	 * Before returning, the read buffer is flipped if bytes remain and compacted otherwise.
	 *
	 * @param readBuffer  this byte buffer should have only bytes remaining upon entry
	 * @throws com.apple.transporter.commlink.TCSException
	 */
	public void decodeBytes(ByteBuffer readBuffer) throws TCSException {
		// The caller passes the buffer after filling it; flip makes those bytes readable.
		readBuffer.flip();

		try {
			while (readBuffer.hasRemaining()) {
				switch (phase) {
					case COMMAND:
						handleCommandRead(readBuffer);
						break;
					case HEADER:
						handleHeaderRead(readBuffer);
						break;
					case EOL:
						handleEOLRead(readBuffer);
						break;
					case PAYLOAD:
						handlePayloadRead(readBuffer);
						break;
				}

				// It is possible that when we return from the handleXRead phase methods, the request will be built.
				if (null != request) {
					// The "decodeBytes" method may have more frames to handle, so reset local state
					// but preserve the request built for this frame.
					TCSRequest savedFrame = request;
					// Reset happens before the callback, so the decoder is ready for the next
					// frame even if the delegate throws.
					reset();
					TCSFrameDecoderDelegate del = delegate.get();
					if (null != del) {
						del.decoderDidReceiveRequest(savedFrame);
					}
				}
			}
		} catch (BufferUnderflowException e) {
			// Not enough bytes yet; the rest of the frame arrives with the next read.
		} catch (CharacterCodingException ccx) {
			// The buffer still goes through the finally block; the error carries no request id.
			throw TCSError.UTF8_CHARACTER_CODING.makeException();
		} finally {
			if (readBuffer.hasRemaining()) {
				readBuffer.flip();
			} else {
				readBuffer.compact();
			}
		}

	}

	/**
	 * Reads characters until the command line is complete.
	 *
	 * @param readBuffer
	 * @throws BufferUnderflowException
	 * @throws CharacterCodingException
	 * @throws TCSException
	 */
	private void handleCommandRead(ByteBuffer readBuffer) throws CharacterCodingException, TCSException {
        // A null from decode means no whole character is available yet; the command phase resumes
        // on the next read with pendingCommand intact.
        while(true) {
			CharBuffer charBuffer = characterDecoder.decode(readBuffer);
			if (null == charBuffer) {
				return;
			}
			char c = charBuffer.get();
			if (c == '\n') {
				// Try to figure out the command, if there is a "command" in the buffer
				if (pendingCommand.length() > 0) {
					String attemptedCommand = pendingCommand.toString();
					try {
						// Exact match only: "perform" or "PERFORM " (with a trailing space) is
						// rejected.
						command = TCSRequestType.valueOf(attemptedCommand);
					} catch (IllegalArgumentException iax) {
						throw TCSError.INVALID_COMMAND.makeException(iax);
					}
					// Move on to the HEADER phase
					phase = Phase.HEADER;
					return;
				}
				// Empty lines before a command, e.g. after the end of a previous payload, are skipped.
				continue;
			}
			if (c == '\r') {
				// carriage returns, on their own, are ignored throughout the decoding
				continue;
			}
			pendingCommand.append(c);
		}
	}

	private void handleHeaderRead(ByteBuffer readBuffer) throws CharacterCodingException, TCSException {
		while (true) {
			CharBuffer charBuffer = characterDecoder.decode(readBuffer);
			if (null == charBuffer) {
				return;
			}
			char c = charBuffer.get();
			if (c == '\n') {
				// The finally block clears key and value on every path, including return and
				// throw, so no partial pair leaks into the next line.
				try {
					// If this is the end of an individual header pair, put the pair into the headers map
					String key = pendingHeaderKey.toString();
					if (key.length() > 0) {
						String value = pendingHeaderValue.toString();
						if (value.length() > 0) {
							headers.put(key, value);
							// A repeated key overwrites the earlier value, including the
							// content-type and content-length defaults.
							continue;
						} else {
							throw TCSError.INVALID_HEADER_VALUE.makeException("no value specified for key: " + key);
						}
						// If this is the end of the header block, prepare to process the payload
					} else {
						// An empty key with the key builder still active means a blank line, which
						// ends the headers. A line like ":x" leaves the value builder active and
						// is discarded.
						if (currentHeaderBuilder.length() == 0) {
							phase = Phase.PAYLOAD;
							return;
						}	// otherwise a value without a key is dropped
						else {
							continue;
						}
					}
				} finally {
					// A newline ends the current line, so always revert to using the key on loop
					// continuation after handling the newline.
					currentHeaderBuilder = pendingHeaderKey;
					// Reset the key and value for the next header pair
					pendingHeaderKey.delete(0, Integer.MAX_VALUE);
					pendingHeaderValue.delete(0, Integer.MAX_VALUE);
				}
			} else if (c == ':') {
				// The first colon switches from key to value. A second one must be sent as "\c",
				// e.g. "time:10\c30".
				if (currentHeaderBuilder != pendingHeaderValue) {
					currentHeaderBuilder = pendingHeaderValue;
				} else {
					throw TCSError.INVALID_HEADER_VALUE.makeException("cannot have an unescaped colon within a header value");
				}
			} else if (c == '\r') {
				// carriage returns, on their own, are ignored throughout the decoding
				continue;
			} else {	// handle regular characters (not new lines, nor carriage returns, nor colons)
				// Escapes apply in both key and value. The flag survives between reads, so a
				// backslash that ends one read pairs with the first character of the next.
				if (escaping) {
					// This is the inverse of TCSOutboundFrame.escapeString: \r, \n, \c and \\
					// only.
					char result = 0;
					switch (c) {
						case 'r':
							result = '\r';
							break;
						case 'n':
							result = '\n';
							break;
						case 'c':
							result = ':';
							break;
						case '\\':
							result = '\\';
							break;
						default:
							throw TCSError.INVALID_ESCAPE_SEQUENCE.makeException("\\" + c + "is not valid");
					}
					currentHeaderBuilder.append(result);
					escaping = false;
				} else {
					if (c == '\\') {
						// start escaping on the next pass through
						escaping = true;
					} else {
						currentHeaderBuilder.append(c);
					}
				}
			}

		}
	}

	private void handleEOLRead(ByteBuffer readBuffer) {
		// It should be the case that the remaining bytes on the buffer count to be a two character '\r\n'
		// In the event that the buffer is not the entire \r\n, we simply do nothing and wait for more bytes.
		if (readBuffer.remaining() > 1) {
			byte cr = readBuffer.get();
			byte nl = readBuffer.get();
			if (cr == (byte) '\r' && nl == (byte) '\n') {
				phase = Phase.PAYLOAD;
			}
		}
	}

	/**
	 * The length is parsed again on every read of a frame, from the headers collected for it.
	 */
	private void handlePayloadRead(ByteBuffer readBuffer) throws TCSException {
		// Get the content length out of the headers map
		int contentLength = 0;
		try {
			// Reset guarantees the key exists, so only text such as "12a" or values beyond
			// Integer.MAX_VALUE reach the catch.
			contentLength = Integer.valueOf(headers.get(TCSConstants.ContentLengthHeaderKey));
		} catch (NumberFormatException nfe) {
			throw TCSError.INVALID_CONTENT_LENGTH.makeException(nfe);
		}
		if (contentLength < 0) {
			throw TCSError.INVALID_CONTENT_LENGTH.makeException("received a negative content length: " + contentLength);
		}

		// In the case where the content length is zero, we're only interested in the trailing null
		// to make sure the frame is properly terminated.
		if (contentLength == 0) {
			if (readBuffer.hasRemaining()) {
				byte b = readBuffer.get();
				if (0 != b) {
					throw TCSError.END_OF_FRAME_NOT_FOUND.makeException();
				} else {
					// Man, we have ourself a request here. Change phases and define the request
					phase = Phase.COMMAND;
					// There is no stream for an empty payload; the request's payloadOutputStream
					// is null.
					request = new TCSRequest(command, headers, null);
					return;
				}
			} else {
				// we got no content, and got no null.  Wait for more bytes.
				return;
			}

		} else { // contentLength > 0 here
			// Created once per frame and kept across reads until the frame completes.
			if (null == baos) {
				// Size the stream from the bytes at hand; it grows as more of the payload arrives.
				baos = new ByteArrayOutputStream(Math.min(contentLength, readBuffer.remaining()));
			}

			// Read bytes until content length is reached
			while (readBuffer.hasRemaining()) {
				byte b = readBuffer.get();
				// Reached when an earlier read ended right after the last payload byte. That
				// read's terminator get() underflowed, and this read starts with the 0. E.g.
				// length 3, with reads "abc" then "\0".
				if (b == 0 && baos.size() == contentLength) {
					// If we were waiting on a null, break out of the loop
					break;
				} else {
					baos.write(b);

					// The get() below throws BufferUnderflowException if the read ended on the
					// last payload byte. decodeBytes swallows it, and the next read checks for the
					// 0 in the branch above.
					if (baos.size() == contentLength) {
						// If the last byte wrote was the one that made the size equal, we should increment
						// again and look for the null byte to determine if the frame has EOF.
						byte endOfFrame = readBuffer.get();
						if (0 != endOfFrame) {
							throw TCSError.END_OF_FRAME_NOT_FOUND.makeException();
						} else {
							// We have an exact size payload, with EOF.  break and change the phase.
							break;
						}
					}
				}
			}
		}

		// Still waiting on more payload bytes
		if (baos.size() < contentLength) {
			// A partial payload keeps the phase and baos for the next read.
			return;
		}

		phase = Phase.COMMAND;
		// baos now holds exactly contentLength bytes, and the 0 terminator has been consumed.
		request = new TCSRequest(command, headers, baos);
	}

}
