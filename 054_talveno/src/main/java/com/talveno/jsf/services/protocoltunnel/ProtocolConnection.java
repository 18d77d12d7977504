package com.talveno.jsf.services.protocoltunnel;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * The ProtocolConnection interface defines an API for any of the different "protocols" that are supported by
 * the ProtocolTunnel service - all of these protocols share the ability to establish a socket connection to another
 * host/port combo, accept the connection and (optionally) provide some sort of handshake protocol.  After that, all
 * protocols should then allow the service to proxy the stream back to a requesting client.
 */
public interface ProtocolConnection {
    /**
     * Connection lifecycle from creation through handshake and tunnelling to CLOSED.
     */
    enum State
    {
        INITIALIZED,
        CONNECTING,
        HANDSHAKING,
        TUNNELLING,
        CLOSED
    };
    /**
     * Result of probing a stream: NEED_MORE means too few bytes arrived to decide.
     */
    enum Support {
        SUPPORTED,
        UNSUPPORTED,
        NEED_MORE
    };
    /**
     * Set the host/IP of the remote peer - in client mode, this is the remote server to
     * connect to. In server mode, this is the client identifying itself
     * @param peerHost
     */
    void setPeerHost(String peerHost);
    /**
     * Set the port of the remote peer - in client mode, this is the remote server port to
     * connect to. In server mode, this is the client port on which the client may
     * be listening
     * @param peerPort
     */
    void setPeerPort(int peerPort);

    /**
     * True selects client mode, which setupClient uses; false selects server mode, which
     * setupServer uses.
     */
    void setClient(boolean val);
    /**
     * Connect to the remote server (specified in peerHost/peerPort). Once connected, perform any "hand-shaking" with
     * the remote server and return true if it was successful. If there is no hand-shaking required, return true.
     * @return success
     * @throws IOException
     */
    boolean setupClient() throws IOException;
    /**
     * Process any server-side of a hand-shake and return true if successful
     * @param inboundConnection the connection to the remote client
     * @param sessionId the session number string for this session
     * @return success
     * @throws IOException
     */
    boolean setupServer(AcceptedConnection inboundConnection, String sessionId) throws IOException;
    /**
     * Get the current protocol state of this connection.
     * @return protocol state
     */
    State getState();
    /**
     * Decode the protocol stream into byte
     * @param dst
     * @throws IOException
     */
    int decodeProtocolStream(byte[] dst) throws IOException;
    /**
     * Terminate this connection
     */
    void terminate();
    /**
     * Encode the byte stream into protocol stream
     * @param dst
     * @param length
     * @throws IOException
     */
    int encodeProtocolStream(byte[] dst, int length) throws IOException;
    /**
     * Remove the PropertyChangeListener for the specified property.
     * @param listener
     */
    void removePropertyChangeListener(PropertyChangeListener listener);
    /**
     * Add a PropertyChangeListener for a specific property.  The listener
     * will be invoked only when a call on firePropertyChange names that
     * specific property.
     * @param listener
     */
    void addPropertyChangeListener(PropertyChangeListener listener);
    /**
     * Units are defined by the implementing class.
     */
    long getCurrentTransferRate();
    long getLastAccessTime();
    String getSessionId();
    InetAddress getLocalInetAddress();
    /**
     * Probes the stream to decide whether this protocol applies; see Support for the results.
     */
    Support isSupported(InputStream inputStream);
}
