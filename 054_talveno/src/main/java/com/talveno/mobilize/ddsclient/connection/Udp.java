package com.talveno.mobilize.ddsclient.connection;

import com.talveno.interactivetransfer.engine.udp.exceptions.UdpSessionTerminatedException;
import com.talveno.mobilize.ddsclient.connection.udp.UdpConnection;
import com.talveno.mobilize.ddsclient.connection.udp.UdpSession;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/*
 * Port over reliable UDP connection to agent
 */
public class Udp extends Port {

	/*
	 * UDP session and connection
	 */
	private UdpConnection connection = null;
	private UdpSession session = null;

	/**
	 * @param handle Unique UDP connection handle
	 * @param remote Remote connection handle (on the UDP session) that we want to connect to
	 * @throws IOException When a connection cannot be established
	 */
	public Udp(byte handle, int remote, String logInstance, UdpSession session) throws IOException {
		super(logInstance);

		// Make sure that we can fit remote in remoteHandle
		if (remote>255) {

			throw new IOException("Invalid remote connection - " + remote);
		}

		// session must not be null; it is used before being stored.
		logger.finest("Creating UDP session connection for agent address: " + session.getAgentAddress());
		connection = session.create(handle);
		// The check above allows remote values up to 255. Values from 128 to 255 become negative
		// bytes but keep the same 8 bits.
		connection.connect((byte) remote);
		
		this.session = session;
	}

	/*
	 * Reads available data into the buffer.
	 * Returns how much data was read
	 */
	@Override
	public int readImpl(ByteBuffer buffer) throws IOException, InterruptedException  {
		int bytesRead = connection.receive(buffer, buffer.remaining());
		// A zero or negative count means the session has ended, not that there is no data yet.
		if (bytesRead <= 0 ) {

			throw new UdpSessionTerminatedException("No more UDP data available");
		}
		return bytesRead;
	}

	/*
	 * Attempts to write the data in buffer
	 * By design will always write all of the data in one go
	 */
	@Override
	public int writeImpl(ByteBuffer buffer, AcknowledgeFeedback feedback) throws IOException, InterruptedException  {
		int bytesSent = 0;

		// send may take only part of the buffer, so this loops; feedback goes with every part.
		while (buffer.hasRemaining()) {
			bytesSent += connection.send(buffer, feedback);
		}

		logger.finest("bytes sent with UdpConnection.send: " + bytesSent);

		return bytesSent;
	}

	/*
	 * Causes port read or writes to be retried after checking for things like timeouts
	 * or stream being marked as shutdown
	 */
	@Override
	public void wakeupImpl() {
		connection.wakeup();
	}

	/*
	 * Closes the connection and terminates the UDP session
	 */
	@Override
	public void closeImpl() throws IOException {
		// Shutdown failures are ignored so that destroy and session termination still run.
		try {
			connection.shutdown();
		} catch (Exception discard) {
		}

		connection.destroy();

		if (session != null) {
			session.terminate();
		}
	}

	/*
	 * Returns the local address of the UDP connection
	 */
	@Override
	public InetAddress getLocalInetAddressImpl() {
		return connection.getLocalInetAddress();
	}

}
