/*
 * Holds the connection state for one transfer target: agent and relay endpoints, transport,
 * session ID, fallback flag, restart count, and the UDP data and control sessions. A constructor
 * fills the endpoints either from a URL or from an address, port and transport. From this state
 * the class builds the Properties reported to the agent for each stream, and opens control and
 * data Ports as HTTP, TCP or UDP depending on URL protocol, transport and fallback. UDP sessions
 * take their tuning from the owning TransferEngine, and newUdpDataSession must run before
 * newDataPort on a UDP transfer, because the data Port wraps the stored session. The terminate
 * methods end the sessions, first appending a trace to the local UDP log file when a trace mask is
 * set.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.CannotConnectException;
import com.talveno.interactivetransfer.engine.exceptions.TCPConnectException;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.mobilize.ddsclient.connection.Http;
import com.talveno.mobilize.ddsclient.connection.Port;
import com.talveno.mobilize.ddsclient.connection.Stream;
import com.talveno.mobilize.ddsclient.connection.Tcp;
import com.talveno.mobilize.ddsclient.connection.Udp;
import com.talveno.mobilize.ddsclient.connection.udp.UdpSession;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransferInstance {

    /**
     * Prefix of every key set in getProperties, so the agent key is this base followed by
     * ".agent".
     */
    private static final String propertyBase = "com.talveno.interactivetransfer.connection";

    private TransferEngine engine;
    private URL url;

    /*
     * Determine which agent and relay are to be used in this transfer,
     * and which transport the agent givith and the relay taketh away.
     */
    protected InetAddress itcAddress; // local IP address for properties
    protected InetAddress agentAddress;
    protected int agentPort;
    protected InetAddress relayAddress;
    protected int relayPort;
    protected Transport transport;

    /*
     * Retrieve tracking and restart data from the agent.
     */
    private String sessionID;
    /**
     * Once doFallback sets it, a UDP_THEN_TCP transport behaves as TCP in isTcpTransfer,
     * isUdpTransfer, newDataPort and the reported transport; nothing here clears it.
     */
    private boolean fallback;
    /**
     * Starts at 0 and is only reported, as the restarted property.
     */
    private int restarted;
    /**
     * Set by either relay setter; it makes toString add the relay text and makes newUdpSession aim
     * the relay socket at relayPort instead of the given port.
     */
    private boolean relayHasBeenSet;
    private UdpSession dataSession;
    private UdpSession controlSession;
    /**
     * Refreshed on every newUdpSession call; a nonzero value makes both terminate methods dump a
     * trace before terminating.
     */
    private int udpTraceMask;

    /**
     * Once true, terminateUDPControlSession does nothing on later calls.
     */
    private Boolean controlSessionShutdown = new Boolean(false);
    /**
     * True only for an "http" URL (any case); the address-based constructor always leaves it
     * false.
     */
    private boolean httpTransfer;

    /**
     * Throws UnknownHostException when a URL host that needs DNS resolution cannot be found.
     */
    protected TransferInstance ( TransferEngine engine, URL url ) throws UnknownHostException {
        this.engine = engine;
        this.url = url;
        initializeTargetAgentParameters(url);
        sessionID = "";
        fallback = false;
        restarted = 0;
        dataSession = null;
    }

    protected void initializeTargetAgentParameters ( URL url ) throws UnknownHostException {
        httpTransfer = url.getProtocol().equalsIgnoreCase("http");

        if (url.getUserInfo() != null &&
                url.getUserInfo().length() > 0) {
            agentAddress = InetAddress.getByAddress(url.getUserInfo(), new byte[] {127, 0, 0, 1});
            // And the relayAddress also gets hacked
            setRelayAddress(
                    httpTransfer ?
                        InetAddress.getByAddress(url.getHost(), new byte[] {127, 0, 0, 1}) :
                        InetAddress.getByName(url.getHost()));
        }
        else {
            agentAddress =
                    httpTransfer ?
                            InetAddress.getByAddress(url.getHost(), new byte[] {127, 0, 0, 1}) :
                            InetAddress.getByName(url.getHost());
            relayAddress = agentAddress;
        }
        // getPort returns -1 when the URL names no port, so the protocol's default port is used
        // instead.
        agentPort = ( url.getPort() == -1 ? url.getDefaultPort() : url.getPort() );
        // The relay port always copies the agent port here, including the user-info case where
        // only the relay address was set.
        relayPort = agentPort;
        // Only the exact lowercase "mxwan" selects UDP; every other protocol, including "MXWAN",
        // gets TCP.
        transport = url.getProtocol().equals("mxwan") ? Transport.UDP : Transport.TCP;

        // cache this locally as we need it in each transfer
        try {
            // A failed lookup is not fatal; the itc properties are just left out later.
            itcAddress = InetAddress.getLocalHost();
        }
        catch ( UnknownHostException e ) {
            itcAddress = null;
        }
    }

    /**
     * Builds an instance without a URL: relay equals agent, the relay counts as unset, and
     * httpTransfer is false.
     */
    TransferInstance (TransferEngine engine,
                      InetAddress agentAddress,
                      int agentPort,
                      Transport transport) {
        this.engine = engine;
        this.agentAddress = agentAddress;
        this.agentPort = agentPort;
        this.relayAddress = agentAddress;
        this.relayPort = agentPort;
        this.transport = transport;
        // cache this locally as we need it in each transfer
        try {
            itcAddress = InetAddress.getLocalHost();
        }
        catch ( UnknownHostException e ) {
            itcAddress = null;
        }
        sessionID = "";
        fallback = false;
        restarted = 0;
        dataSession = null;
        httpTransfer = false;
    }

    public URL getUrl() { return ( url ); }

    /**
     * Maps "mxtcp" and "mxwan" (any case) to readable labels and returns any other protocol as is,
     * so "https" stays "https".
     */
    public String getUrlName()
    {
        String proto = url.getProtocol();

        if (proto.equalsIgnoreCase("mxtcp"))
            proto = "parallel streams";
        if (proto.equalsIgnoreCase("mxwan"))
            proto = "WAN accelerator";

        return (proto);
    }

    public String toString () {
        String protocol = url.getProtocol();
        if ( protocol.equalsIgnoreCase("mxtcp") || protocol.equalsIgnoreCase("mxwan") ) {
            return ( transport + " " + getAgentAddress() + ":" + getAgentPort() +
                    ( isRelaySet() ? ( " relayed via " + getRelayAddress() + ":" + getRelayPort() ) : "" ) );
        }
        else {
            return ( protocol + "://" + url.getHost());
        }
    }

    InetAddress getAgentAddress() {
        return ( agentAddress );
    }

    void setAgentAddress( InetAddress agent ) {
        this.agentAddress = agent;
    }

    int getAgentPort() {
        return ( agentPort );
    }

    void setAgentPort( int value ) {
        this.agentPort = value;
    }

    InetAddress getRelayAddress() {
        return ( relayAddress );
    }

    void setRelayAddress( InetAddress value ) {
        this.relayAddress = value;
        relayHasBeenSet = true;
    }

    int getRelayPort() {
        return ( relayPort );
    }

    void setRelayPort( int value ) {
        this.relayPort = value;
        relayHasBeenSet = true;
    }

    boolean isRelaySet() {
        return ( relayHasBeenSet );
    }

    String getSessionID() {
        return ( sessionID );
    }

    void setSessionID( String value ) {
        sessionID = value;
    }

    /*
     * Each network transfer connects an engine to an instance of the agent.
     * Connecting to the agent requires constructing a set of properties describing
     * how we connected.  This information will be set into the requests that
     * we will be reading back from the agent.
     */
    Properties getProperties(Stream stream) {
        /*
         * Try to find the Java 1.6 capable DDS client, or fall
         * back on the old 1.5 configuration methods.
         */
        JavaVersionedPropertyFetcher fetcher;
        // The Java 1.6 fetcher is loaded by name on every call, and any Throwable, including a
        // missing class or a linkage error, falls back to the 1.5 fetcher.
        try {
            Class c = Class.forName("com.talveno.interactivetransfer.engine.Java_16_PropertyFetcher");
            fetcher = (JavaVersionedPropertyFetcher) (c.newInstance());
        }
        catch (Throwable e) {
            fetcher = new Java_15_PropertyFetcher();
        }

        /*
         * Each stream has an identifying port number, route to which
         * can be pinned if desired.
         *
         * All streams will report the same destination, even though the
         * physical route to the destination may be pinned to multiple
         * difference local addresses, routes and interfaces.
         */
        Properties result = fetcher.getProperties();
        // Properties for the stream's bound local address are added after the general ones, so
        // they override any key present in both.
        Properties boundProperties = fetcher.getProperties(stream.getPort().getLocalInetAddress());
        result.putAll(boundProperties);
        // The agent is reported by host name, which for a user-info agent is that name, while the
        // relay is reported by numeric address.
        result.setProperty(propertyBase+".agent", agentAddress.getHostName());
        result.setProperty(propertyBase+".port", Integer.toString(agentPort));
        if (relayAddress != null) {
            result.setProperty(propertyBase+".relay_address", relayAddress.getHostAddress());
            result.setProperty(propertyBase+".relay_port", Integer.toString(relayPort));
        }

        if (itcAddress != null) {
            result.setProperty(propertyBase+".itc_host", itcAddress.getHostName());
            result.setProperty(propertyBase+".itc_ip", itcAddress.getHostAddress());
        }
        String str;
        // UDP_THEN_TCP reports "UDP" until fallback and "TCP" after it; NONE falls to the default
        // and reports "missing".
        switch (transport) {
            case TCP:
                str = "TCP";
                break;
            case UDP:
                str = "UDP";
                break;
            case UDP_THEN_TCP:
                str = (fallback ? "TCP" : "UDP");
                break;
            default:
                str = "missing";
        }
        result.setProperty(propertyBase+".transport", str);
        result.setProperty(propertyBase+".session_id", sessionID);
        // Marks whether this stream is the control stream, so the agent can tell it apart from
        // data streams that share every other value.
        result.setProperty(propertyBase+".control_stream", Boolean.toString(stream instanceof ControlStream));
        result.setProperty(propertyBase+".fallback", Boolean.toString(fallback));
        result.setProperty(propertyBase+".restarted", Integer.toString(restarted));
        return (result);
    }

    /**
     * Mirrors isUdpTransfer: for TCP, UDP and UDP_THEN_TCP exactly one of the two is true, while
     * for NONE both are false.
     */
    public boolean isTcpTransfer() {
        switch (transport) {
            case TCP:
                return true;
            case UDP_THEN_TCP:
                return fallback;
            default:
                return false;
        }
    }

    public boolean isUdpTransfer() {
        switch (transport) {
            case UDP:
                return true;
            case UDP_THEN_TCP:
                return !fallback;
            default:
                return false;
        }
    }

    public boolean isHttpTransfer() {
        return (httpTransfer);
    }

    /**
     * Stores the new session as the data session that newDataPort later wraps for UDP transfers.
     */
    void newUdpDataSession(int port, int timeout) throws IOException, TransferException {
        dataSession = newUdpSession(port, timeout, "Data");

        int traceMask;
        if ((traceMask = engine.getUdpTraceMask()) != 0) {
            engine.addInfo(String.format("Using a UDP trace mask of %x", traceMask));
        }
        int burstQuantum;
        // A burst quantum of -1 is not reported.
        if ((burstQuantum = engine.getUdpBurstQuantum()) != -1) {
            engine.addInfo(String.format("Using a UDP burst quantum of %d milliseconds", burstQuantum));
        }

        // Register property change handler for fatal exceptions encountered during
        // data transfers over UDP
        dataSession.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("exception")) {
                    engine.addError((Exception) evt.getNewValue());
                }
            }
        });
    }

    /**
     * The given port is always the agent port used by connect, but once a relay is set the relay
     * socket uses relayPort: port 5000 with relayPort 7000 gives relay port 7000 and agent port
     * 5000.
     */
    private UdpSession newUdpSession( int port, int timeout, String id ) throws IOException, TransferException {
        int effectivePort = port;

        if (relayHasBeenSet) {
            effectivePort = relayPort;
        }

        // Note: if there's any need to specify level, add getLogLevel to TransferEngineInterface
        udpTraceMask = engine.getUdpTraceMask();
        // The trace mask is cached in the field before initialize, so the terminate methods can
        // later decide whether to dump a trace.
        UdpSession session = UdpSession.initialize(
                engine.getNumberOfStreams(),
                engine.getLogInstance(),
                id,
                udpTraceMask);

        // The requested payload is the configured UDP payload size minus 8, so 1472 becomes 1464.
        session.setRequestedPayload(engine.getUdpPayloadSize() - 8);
        session.setMaximumBandwidth(engine.getTargetRate());
        session.setMinimumBandwidth(engine.getMinimumRate());
        session.setAggressiveness(engine.getAggressiveness());
        session.setRelay(new InetSocketAddress(relayAddress, effectivePort));
        session.setLocalUdpPortNumber(engine.getUdpLocalPort());
        session.setLocalUdpPortRange(engine.getUdpPortRange());
        session.setTickleInterval(engine.getUdpReprobeInterval());
        session.setTickleThreshold(engine.getUdpReprobeThreshold());
        // The engine reports the burst quantum in milliseconds, and the value is scaled by 1000
        // before reaching the session, so 5 becomes 5000 and -1 becomes -1000.
        session.setBurstQuantum(1000 * engine.getUdpBurstQuantum());
        // connect runs last, after every setting has been applied to the session.
        session.connect(new InetSocketAddress(agentAddress, port), timeout);
        return(session);
    }

    /**
     * Picks the control channel by URL protocol: http gives an Http port, mxwan without the TCP
     * control option gives a UDP control session, and every other protocol gives a Tcp port to the
     * relay endpoint.
     */
    Port newControlPort ()
            throws IOException, TransferException {
        String protocol = url.getProtocol();

        // The relay endpoint equals the agent endpoint unless a relay was set, so non-relayed
        // transfers connect straight to the agent.
        InetSocketAddress address = new InetSocketAddress(relayAddress, relayPort);
        if (protocol.equalsIgnoreCase("http")) {
            try {
                Http httpConn = new Http(address, engine.getLogInstance());
                httpConn.setValidateCertificate(engine.isValidateCertificate());
                return ( httpConn );
            }
            catch ( Exception e ) {
                // IOExceptions pass through unchanged; any other failure is wrapped as
                // CannotConnectException.
                if ( e instanceof IOException ) {
                    throw ( IOException ) e;
                }
                throw ( new CannotConnectException("HTTP Protocol Not Available", new Exception[] {e}) );
            }
        }
        else if ( protocol.equalsIgnoreCase( "mxwan" ) &&
                !engine.isTcpControlChannelEnabled()) {
            // relayPort is passed as the session port, so both the relay socket and the agent
            // connect target use relayPort.
            controlSession = newUdpSession( relayPort, 20000000, "Control" );

            // Register property change handler for fatal exceptions encountered during
            // control transfers over UDP
            controlSession.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("exception")) {
                        engine.addError((Exception) evt.getNewValue());
                    }
                }
            });

            // The control Udp port is built with handle 0 and id 0, while data ports take their
            // handle and id from the caller.
            Udp udpConn = new Udp((byte) 0, 0, engine.getLogInstance(), controlSession );
            udpConn.setValidateCertificate(engine.isValidateCertificate());

            return (udpConn);
        }
        else {
            try {
                Tcp tcpConn = new Tcp( address, engine.getLogInstance() );
                tcpConn.setValidateCertificate(engine.isValidateCertificate());
                return ( tcpConn );
            }
            catch ( IOException e ) {
                // TCP connect failures are wrapped with the target address text; the data-port
                // path below lets a Tcp IOException escape unwrapped.
                throw ( new TCPConnectException( "Failed to connect", e, address.toString() ) );
            }
        }
    }

    /**
     * Unlike the control port, the data port is chosen by isUdpTransfer for non-http URLs, so
     * after doFallback a UDP_THEN_TCP transfer gets Tcp data ports.
     */
    Port newDataPort (byte handle, int id)
            throws IOException, TransferException {
        String protocol = url.getProtocol();
        if (protocol.equalsIgnoreCase("http")) {
            try {
                Http httpConn = new Http( new InetSocketAddress( relayAddress, relayPort ), engine.getLogInstance() );
                httpConn.setValidateCertificate(engine.isValidateCertificate());
                return (httpConn);
            }
            catch ( Exception e ) {
                if ( e instanceof IOException ) {
                    throw ( IOException ) e;
                }
                throw ( new CannotConnectException("HTTP Protocol Not Available", new Exception[] {e}) );
            }
        }
        else if (isUdpTransfer()) {
            // Wraps the session stored by newUdpDataSession, so that call must come first.
            Udp udpConn = new Udp(handle, id, engine.getLogInstance(), dataSession);
            udpConn.setValidateCertificate(engine.isValidateCertificate());
            return (udpConn);
        }
        else {
            Tcp tcpConn = new Tcp( new InetSocketAddress( relayAddress, relayPort ), engine.getLogInstance() );
            tcpConn.setValidateCertificate(engine.isValidateCertificate());
            return (tcpConn);
        }
    }

    // close and drop reference to control session
    void terminateUDPControlSession () throws IOException {
        // The flag check makes only the first call do teardown; the flag is set even when no
        // control session existed.
        synchronized (controlSessionShutdown) {
            if ( controlSessionShutdown == false ) {
                if (controlSession != null) {
                    Logger log = controlSession.getSessionLog();
                    if (log != null && log.isLoggable(Level.FINER)) {
                        log.finer("TransferInstance UDP Control Session terminate");
                    }
                    // The trace is appended to the local UDP log file under the label "control"; a
                    // dump failure writes its stack trace into the same file, and a failure to
                    // open the file is ignored so termination still runs.
                    if (udpTraceMask != 0) {
                        File traceFileName = new File(engine.getLocalUdpLogfile());
                        try {
                            FileWriter traceFile = new FileWriter(traceFileName, true);
                            try {
                                controlSession.dumpTrace( traceFile,
                                        "control" );
                            } catch (Exception e) {
                                traceFile.write("Exception in UDP dumpTrace: \n");
                                PrintWriter pw = new PrintWriter( traceFile );
                                e.printStackTrace( pw );
                            }
                            traceFile.close();
                        }
                        catch (IOException e) {
                            /* we can't  - result file  will not be created -
                               would be nice to inform the user but there is no
                               good place to log this - loggers in upd code are too low level
                               and it may take this process too long to reach TransferEngine log */
                        }
                    }
                    controlSession.terminate();
                }
                controlSession = null;
                controlSessionShutdown = true;
            }
        }
    }

    /**
     * No once-guard is needed here: after one call dataSession is null, so repeated calls do
     * nothing.
     */
    void terminateUDPDataSession () throws IOException {
        if (dataSession != null) {
            // Uses the trace mask from the most recent newUdpSession call, which may have been for
            // the control session.
            if (udpTraceMask != 0) {
                File traceFileName = new File(engine.getLocalUdpLogfile());
                try {
                    FileWriter traceFile = new FileWriter(traceFileName, true);
                    try {
                        dataSession.dumpTrace( traceFile,
                                "data" );
                    } catch (Exception e) {
                        traceFile.write("Exception in UDP dumpTrace: \n");
                        PrintWriter pw = new PrintWriter( traceFile );
                        e.printStackTrace( pw );
                    }
                    traceFile.close();
                }
                catch (IOException e) {
                    /* we can't  - result file  will not be created -
                               would be nice to inform the user but there is no
                               good place to log this - loggers in upd code are too low level
                               and it may take this process too long to reach TransferEngine log */
                }
            }
            dataSession.terminate();
        }
        dataSession = null;
    }

    public boolean isFallback () {
        return ( fallback );
    }

    /**
     * Fallback is one-way; later port choices and reported properties switch a UDP_THEN_TCP
     * transfer to TCP.
     */
    public void doFallback () {
        fallback = true;
    }

    /**
     * Returns null before newUdpDataSession runs and after terminateUDPDataSession.
     */
    UdpSession getUdpSession () {
        return ( dataSession  );
    }

    UdpSession getUdpControlSession() {
        return ( controlSession );
    }
}
