package com.talveno.jsf.services.serverconnection;

import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.DataTransmission;
import com.talveno.jsf.services.event.events.EndOfProtocolInputStream;
import com.talveno.jsf.services.event.events.IOExceptionEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * This class supports connections to the server.
 * 
 */
public class ServerConnection {

	private String sessionId;
	private SocketChannel channel;
	private ServerConnectionService serverConnectionService;
	private long lastAccessTime = System.currentTimeMillis();
	private int sequenceNumber;
	private long highestSequenceNumber;
	private Selector readSelector;
	private Selector writeSelector;
	private SelectionKey selectionKey;

	protected ServerConnection(ServerConnectionService serverConnectionService, String sessionId) {
		this.serverConnectionService = serverConnectionService;
		this.sessionId = sessionId;
		sequenceNumber = 0;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getSequenceNumber(){
		// Returns the current value and then increments it, so the first call yields 0.
		return sequenceNumber++;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	/**
	 * Connects this Connection to the server using host and port.
	 * @param host of server
	 * @param port on server
	 */
	public void connect(String host, int port) throws IOException {
		SocketAddress peerAddress;
		if (host == null) {
			peerAddress = new InetSocketAddress(InetAddress.getLocalHost(), port);
		} else {
			peerAddress = new InetSocketAddress(host, port);
		}
		channel = SocketChannel.open();
		channel.configureBlocking(false);
		Socket socket=channel.socket();
		socket.setReceiveBufferSize(1024 * 1024);
		socket.setSendBufferSize(1024 * 1024);
		channel.connect(peerAddress);

		// 100 tries with a 100 ms sleep each give about a 10 second connect timeout.
		int timeout = 100; // 10 second

		while (timeout-- > 0 && !channel.finishConnect()) {

			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
				// An interrupt abandons the wait; unless connected by then, the timeout error is
				// thrown.
				break;
			}
		}
		// When the connection completes on the last try, timeout has already reached 0 and a
		// connected channel is still reported as a timeout.
		if (timeout > 0) {
			readSelector = Selector.open();
			writeSelector = Selector.open();
			selectionKey = channel.register(readSelector, SelectionKey.OP_READ);
			// Only the write key is kept, so terminate() cancels that key alone; the read key is
			// dropped when its selector closes.
			selectionKey = channel.register(writeSelector, SelectionKey.OP_WRITE);
		}
		else {
			try {
				channel.close();
			} catch (IOException e) {
			}
			throw new IOException("Timeout connecting to " + peerAddress);
		}
	}

	/**
	 * Returns the SocketChannel for the server connection.
	 * @return current socket channel to server.
	 */
	public SocketChannel getSocket() {
		return channel;
	}

	/**
	 * Indicates whether data is available to be read.
	 * @return the number of channels ready for reading (non-blocking)
	 */
	public int available() {
		return available(-1);
	}

	/**
	 * Indicates whether data is available to be read.
	 * @param milliseconds to wait for data to become available; negative for no wait
	 * @return the number of channels ready for reading
	 */
	public int available(long milliseconds) {
		lastAccessTime=System.currentTimeMillis();
		try {
			int avail=0;
			if(milliseconds<0){
				avail=readSelector.selectNow();
			}else{
				avail=readSelector.select(milliseconds);
			}
			Iterator<SelectionKey> iterator=readSelector.selectedKeys().iterator();
			while(iterator.hasNext()){
				iterator.next();
				// Selected keys are cleared so the next select reports fresh readiness.
				iterator.remove();
			}
			return avail;
		}
		catch (IOException e) {
			return 0;
		}
	}

	public void write(ByteBuffer bytes, long sequence) {
		try{
			lastAccessTime = System.currentTimeMillis();
			EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.TRANSMIT,  bytes.remaining(),0, bytes);
			// Writes whose sequence is not above the highest already sent are skipped silently, so
			// resent packets do not go out twice.
			if(sequence>highestSequenceNumber){
				channel.write(bytes);
				while(bytes.hasRemaining()){
					// Waits until the non-blocking channel can take more bytes, then retries the
					// rest of the buffer.
					writeSelector.select();
					channel.write(bytes);
					Iterator<SelectionKey> iterator=writeSelector.selectedKeys().iterator();
					while(iterator.hasNext()){
						iterator.next();
						iterator.remove();
					}
				}
				highestSequenceNumber=sequence;
			}
		} catch (IOException e) {
			EventService.publishEvent(IOExceptionEvent.class, e);
			terminate();
		}
	}

	public int read(ByteBuffer buffer) throws IOException {
		lastAccessTime = System.currentTimeMillis();
		int read=(channel.read(buffer));
		// End of stream ends the session, but -1 is still returned to the caller.
		if (read == -1) {
			EventService.publishEvent(EndOfProtocolInputStream.class, this, sessionId );
			terminate();
		}
		return read;
	}

	/**
	 * Forcefully causes the connection and its contents to be terminated.
	 */
	public void terminate() {
		// Removed from the service first so no further lookups return a connection that is
		// closing.
		serverConnectionService.removeConnection(this);
		try {
			channel.close();
		} catch(Throwable t){}
		if(selectionKey!=null){
			selectionKey.cancel();
		}
		if(readSelector!=null){
			try {
				readSelector.close();
			} catch (IOException e) {
			}
		}
		if(writeSelector!=null){
			try {
				writeSelector.close();
			} catch (IOException e) {
			}
		}
	}
}
