package com.talveno.mobilize.ddsclient.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;

/*
 * Tcp
 * TCP network connection to an agent
 */
public class Tcp extends Port {

	private SocketChannel channel;

	/*
	 * Opens a TCP connection to the supplied address
	 */
	public Tcp(InetSocketAddress address, String logInstance) throws IOException {
		super(logInstance);

		this.address = address;
		type = Type.TCP;
        
		// Open DDS TCP communication socket
		channel = SocketChannel.open();
		// Non-blocking mode allows finishConnect to be polled under this class's own time limit.
		channel.configureBlocking(false);
		try {
			channel.connect(address);

			// Polls up to 10 times, 1 second apart, which gives about 10 seconds to connect.
			int attempts = 10;
			while (attempts-- > 0) {
				if (channel.finishConnect()) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException discard) {
					break;
				}
			}           
			if (attempts <= 0) {
				channel.close();
				throw new IOException("connection timeout");
			}
		} catch (Exception e) {
			channel.close();
			throw new IOException(e);
		}

		// Blocking mode makes readImpl wait for data and writeImpl wait for buffer space.
		channel.configureBlocking(true);
		// Short command lines are sent at once instead of being held back by Nagle's algorithm.
		channel.socket().setTcpNoDelay(true);
		channel.socket().setSendBufferSize(64 * 1024);
		channel.socket().setReceiveBufferSize(64 * 1024);

	}

	/*
	 * Reads available data into the buffer.
	 * Returns how much data was read
	 */
	@Override
	public int readImpl(ByteBuffer buffer) throws IOException, InterruptedException  {
		int size;
		try {
			// A close from wakeupImpl during a blocked read raises AsynchronousCloseException
			// here.
			size =  channel.read(buffer);
		} catch (AsynchronousCloseException interrupted) {
			throw new InterruptedException("Wakeup on tcp port read");
		}
		// A negative count means the peer closed the connection.
		if ( size < 0 ) {
			throw new IOException("Connection lost on tcp port read");
		}
		return size;
	}

	@Override
	public void closeImpl() throws IOException {
		channel.close();
	}
   
	/*
	 * Causes port read or writes to be retried after checking for things like timeouts
	 * or stream being marked as shutdown
	 */
	@Override
	public void wakeupImpl() {
		// Closing the channel aborts a blocked read, which readImpl reports as an InterruptedException
		try {
			// Closing cannot be undone, so after a wakeup this port can no longer read or write.
			channel.close();
		} catch (Exception ignored) {
		}
	}

	/*
	 * Attempts to write the data in buffer
	 * By design will always write all of the data in one go
	 */
	@Override
	public int writeImpl( ByteBuffer buffer, AcknowledgeFeedback feedback ) throws IOException {
		int written = 0;
		// A single write may send only part of the buffer, so this loops until everything is sent.
		while (buffer.hasRemaining()) {
			written += channel.write(buffer);
		}

		if ( feedback != null ) {
			// Report the whole write as acknowledged
			feedback.acknowledged(feedback.getSendNumber(), written);
		}

		return written;
	}

	/*
	 * Returns the local address the channel's socket is bound to
	 */
	@Override
	public InetAddress getLocalInetAddressImpl() {
		return channel.socket().getLocalAddress();
	}

}
