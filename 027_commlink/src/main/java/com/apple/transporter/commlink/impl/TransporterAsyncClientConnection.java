package com.apple.transporter.commlink.impl;

import com.apple.transporter.commlink.TCSError;
import com.apple.transporter.commlink.TCSException;
import com.apple.transporter.commlink.TCSProtocolVersion;
import com.apple.transporter.commlink.TCSRequest;
import com.apple.transporter.commlink.TCSResponse;
import com.apple.transporter.commlink.api.TransporterConnectionClient;
import com.apple.transporter.commlink.api.TransporterConnectionService;
import com.apple.transporter.commlink.framing.TCSFrameDecoder;
import com.apple.transporter.commlink.framing.TCSFrameDecoderDelegate;
import com.apple.transporter.commlink.framing.TCSOutboundFrame;
import com.apple.transporter.commlink.payload.JSONFramePayloadDecoder;
import com.apple.transporter.commlink.payload.JSONFramePayloadEncoder;
import com.apple.transporter.commlink.payload.TCSFramePayloadDecoder;
import com.apple.transporter.commlink.payload.TCSFramePayloadEncoder;
import com.apple.transporter.commlink.request.ConnectRequestHandler;
import com.apple.transporter.commlink.request.DisconnectRequestHandler;
import com.apple.transporter.commlink.request.PerformActionRequestHandler;
import com.apple.transporter.commlink.request.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.nio.channels.ShutdownChannelGroupException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * One connection per accepted socket: reads are chained one at a time through readHandler, and
 * each frame the decoder completes arrives back through decoderDidReceiveRequest.
 */
public class TransporterAsyncClientConnection implements TransporterConnectionClient, TCSFrameDecoderDelegate {
	
	private final ByteBuffer readBuffer;
	private final TCSFrameDecoder frameDecoder;
	private final AsynchronousSocketChannel channel;
	private final WeakReference<TransporterConnectionService> serverDelegate;
	private CompletionHandler<Integer,Void> readHandler;
	// A channel takes one write at a time: the frame at the head is being written, the others wait.
	private final Queue<Runnable> queuedWrites = new ArrayDeque<Runnable>();
	
	private enum ConnectionState {
		STARTING,
		CONNECTED,
		DISCONNECTING,
		DISCONNECTED
	}
	
	private Map<String,TCSFramePayloadDecoder> payloadDecoders = new HashMap<String,TCSFramePayloadDecoder>();
	private Map<String,TCSFramePayloadEncoder> payloadEncoders = new HashMap<String,TCSFramePayloadEncoder>();
	
	private RequestHandler connectHandler;
	private RequestHandler disconnectHandler = new DisconnectRequestHandler();
	private RequestHandler performHandler = new PerformActionRequestHandler();
	
	private ConnectionState connectionState = ConnectionState.STARTING;
	private TCSProtocolVersion version = TCSProtocolVersion.V_1_0;
	
	public TransporterAsyncClientConnection(AsynchronousSocketChannel channel, TransporterConnectionService serverDelegate, String authToken) {
		this.channel = channel;
		this.serverDelegate = new WeakReference<TransporterConnectionService>(serverDelegate);
		// Fixed 1024-byte read buffer; the frame decoder is handed this same buffer after every
		// read, so a frame larger than it must be assembled across several reads.
		this.readBuffer = ByteBuffer.allocate(1024);
		this.frameDecoder = new TCSFrameDecoder(this);
		// The auth token given to the connect handler is the only input that decides whether a
		// client moves from STARTING to CONNECTED.
		this.connectHandler = new ConnectRequestHandler(authToken);
		
		TCSFramePayloadDecoder payloadDecoder = new JSONFramePayloadDecoder();
		// The same decoder instance is registered under both keys, so a request with no content
		// type and one marked application/json share one decoder and its reset state.
		payloadDecoders.put("default", payloadDecoder);
		payloadDecoders.put("application/json", payloadDecoder);
		
		TCSFramePayloadEncoder payloadEncoder = new JSONFramePayloadEncoder();
		payloadEncoders.put("default", payloadEncoder);
		payloadEncoders.put("application/json", payloadEncoder);
	}
	
	public void start() {
		this.readHandler = new CompletionHandler<Integer,Void>() {
			@Override
			public void completed(Integer byteCount, Void attachment) {
				// A count of -1 means the peer closed its side; a count of 0 leaves the handler
				// without issuing another read, so no further data is read on this connection.
				if (byteCount == -1) {
					// finished read
					close();
				}
				else if (byteCount > 0) {
					try {
						frameDecoder.decodeBytes(readBuffer);
						// The next read is only queued after decoding returns, so at most one read
						// is outstanding and the buffer is never touched by two reads at once.
						channel.read(readBuffer, null, this);
					} catch (TCSException ex) {
						// an error in the decode should be returned to the client
						// and the connection should be closed.
						try {
							// After a decode error no new read is queued; if the error frame is
							// written, reading stops, and the connection closes only when the
							// error response asks for a disconnect.
							writeErrorForException(ex);
						} catch (TCSException ex2) {
							// if there are errors while sending an error to the client
							// close the connection.
							ex2.printStackTrace();
							close();
						}
					}
				}
			}

			@Override
			public void failed(Throwable exc, Void attachment) {
				
				// these errors happen when the channel is shutting down, and can be ignored.
				if (exc instanceof ClosedChannelException) {
					// Closing the channel completes any pending read with this exception, so it is
					// expected during close and must not call close again.
					return;
				}
				if (exc instanceof ShutdownChannelGroupException) {
					return;
				}
				
				// if a read fails in any way, just close the connection.
				close();
			}
			
		};
		
		channel.read(readBuffer, null, readHandler);
	}

	@Override
	public void stop() {
		close();
	}
	
	public void close() {
		// Guarded so close can run repeatedly, from read, write and stop paths alike, without
		// closing the channel twice.
		if (channel.isOpen()) {
			try {
				channel.close();
			} catch (IOException iox) {
				iox.printStackTrace();
			}
		}
		
		TransporterConnectionService server = serverDelegate.get();
		if (null != server) {
			// Notifies the service once; clearing the weak reference afterwards means later calls
			// to close skip the notification.
			server.clientWllDisconnect(this);
			serverDelegate.clear();
		}
	}
	
	private TCSFramePayloadDecoder decoderForContentType(String contentType) throws TCSException {
		// if no content type is specified, use the default.
		if (null == contentType) {
			// A missing content type maps to the JSON decoder registered as "default".
			return payloadDecoders.get("default");
		}
		
		TCSFramePayloadDecoder decoder = payloadDecoders.get(contentType);
		if (null != decoder) {
			return decoder;
		}
		
		// An unknown content type is reported to the client as an error rather than thrown as a
		// runtime failure.
		throw TCSError.UNKNOWN_CONTENT_TYPE.makeException("don't know how to process content type: " + contentType);
	}

	private TCSFramePayloadEncoder encoderForContentType(String contentType) {
		// if no content type is specified, use the default.
		if (null == contentType) {
			return payloadEncoders.get("default");
		}
		
		TCSFramePayloadEncoder encoder = payloadEncoders.get(contentType);
		if (null != encoder) {
			return encoder;
		}
		
		// Unlike decoding, an unknown response content type is an IllegalArgumentException and is
		// not turned into an error frame.
		throw new IllegalArgumentException("could not find a payload encoder for :" + contentType);
	}
	
	/*****************************************************************************************************************/
	// TCSFrameDecoderDelegate methods
	
	@Override
	public void decoderDidReceiveRequest(TCSRequest request) throws TCSException {
		try {
			decodeContentForRequest(request);
			processRequest(request);
		} catch (TCSException ex) {
			// Tags the failure with the request identifier so the error response can be matched to
			// the request that caused it.
			ex.identifier = request.getIdentifier();
			throw ex;
		}
	}
	
	/*****************************************************************************************************************/
	
	private void decodeContentForRequest(TCSRequest request) throws TCSException {
		// only decode the payload if the content length is non-zero
		if (request.getContentLength() == 0) {
			return;
		}
		
		TCSFramePayloadDecoder payloadDecoder = decoderForContentType(request.getContentType());
		payloadDecoder.decodePayloadForRequest(request);
		// Decoders are shared per content type, so each must be reset before the next request
		// reuses it.
		payloadDecoder.reset();
	}
	
	private void processRequest(TCSRequest request) throws TCSException {
		TCSResponse response = null;
		
		// which handler will handle the request?
		switch (request.requestType) {
		case CONNECT:
			response = connectHandler.perform(request);
			// Only a connect response that does not ask to disconnect unlocks PERFORM requests.
			if (null != response && !response.shouldDisconnect) {
				connectionState = ConnectionState.CONNECTED;
			}
			break;
		case DISCONNECT:
			response = disconnectHandler.perform(request);
			break;
		case PERFORM:
			// actions may only be performed once the client has connected.
			if (connectionState != ConnectionState.CONNECTED) {
				// A PERFORM before a successful connect closes the connection without sending any
				// response.
				close();
				return;
			}
			response = performHandler.perform(request);
			break;
		default:
			break;
		}
		
		// payload for response
		TCSFramePayloadEncoder payloadEncoder = encoderForContentType(response.contentType);
		try {
			InputStream is = payloadEncoder.inputStreamForObject(response.result);
			TCSOutboundFrame outFrame = new TCSOutboundFrame(response, payloadEncoder.getContentType(), payloadEncoder.getContentLength(), is);
			writeFrame(outFrame, response.shouldDisconnect);
		} catch (IOException iox) {
			// if we can't even specify an error, bad bad bad.
			throw TCSError.IO_ERROR_PROCESSING_CONTENT.makeException(iox);
		} finally {
			// Reset in finally so a failed encode does not leave state for the next response on
			// the shared encoder.
			payloadEncoder.reset();
		}
	}
	
	private void writeErrorForException(TCSException ex) throws TCSException {
		TCSFramePayloadEncoder payloadEncoder = encoderForContentType(null);
		try {
			TCSResponse response = TCSResponse.errorResponse(ex);
			InputStream is = payloadEncoder.inputStreamForObject(response.result);
			TCSOutboundFrame outFrame = new TCSOutboundFrame(response, payloadEncoder.getContentType(), payloadEncoder.getContentLength(), is);
			writeFrame(outFrame, response.shouldDisconnect);
		} catch (IOException iox) {
			// if we can't even specify an error, bad bad bad.
			throw TCSError.IO_ERROR_PROCESSING_CONTENT.makeException(iox);
		} finally {
			payloadEncoder.reset();
		}
	}

	public void writeFrame(final TCSOutboundFrame outboundFrame, final boolean disconnectWhenComplete) {
		
		// write the first chunk of the frame to a byte buffer
		final ByteBuffer outBuffer = ByteBuffer.allocate(1024);
		try {
			outboundFrame.writeToByteBuffer(outBuffer);
			// The first chunk is written into the buffer and flipped before the first channel
			// write.
			outBuffer.flip();
		} catch (IOException iox) {
			iox.printStackTrace();
			close();
			return;
		}
		
		final CompletionHandler<Integer,ByteBuffer> writeHandler = new CompletionHandler<Integer,ByteBuffer>() {
			@Override
			public void completed(Integer byteCount, ByteBuffer writeBuffer) {
				if (byteCount == -1) {
					// the channel can no longer be written to
					close();
				} else if (writeBuffer.hasRemaining()) {
					// finished some data transferred. do another write
					channel.write(writeBuffer, writeBuffer, this);
				} else {
					// finished write, and no remaining bytes.
					try {
						// write more data to the byte buffer.
						writeBuffer.flip();
						// Each refill writes the next chunk of the frame; a count of 0 means the
						// frame is fully sent.
						int bytesWritten = outboundFrame.writeToByteBuffer(writeBuffer);
						// Flip again so the newly written bytes are readable by the next channel
						// write.
						writeBuffer.flip();
						if (bytesWritten > 0) {
							// if we wrote bytes, keep writing.
							channel.write(writeBuffer, writeBuffer, this);
						} else if (disconnectWhenComplete) {
							// check if we need to disconnect.
							close();
						} else {
							// this frame is sent, so the next waiting frame is written.
							Runnable next;
							synchronized (queuedWrites) {
								queuedWrites.remove();
								next = queuedWrites.peek();
							}
							if (null != next) {
								next.run();
							}
						}
					} catch (IOException iox) {
						iox.printStackTrace();
						close();
					}
				}
			}

			@Override
			public void failed(Throwable exc, ByteBuffer writeBuffer) {
				// if the channel is closed, no more writes are allowed.
				if (exc instanceof ClosedChannelException) {
					// A closed channel here means close already ran, so nothing more is reported.
					return;
				}
				
				// report the error, and get out here
				exc.printStackTrace();
				close();
			}
		};
		
		Runnable write = () -> channel.write(outBuffer, outBuffer, writeHandler);
		synchronized (queuedWrites) {
			queuedWrites.add(write);
			// a frame that comes while another is being written is written once those before it are sent.
			if (queuedWrites.size() > 1) {
				return;
			}
		}
		write.run();
	}
	

}
