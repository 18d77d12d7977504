// Stand-in for TransferEngine of the Talveno transfer library, which is not in the tree. It keeps
// the settings, statistics, events and listener calls that the transports and the library's own
// stream classes use, but it does not speak the agent protocol: startTransfer sends each file with
// an HTTP PUT to http://<agent host>:<agent port>/<destination>/<relative file name>, where the
// agent comes from the agent list ("host(port)" entries, or "host[relay host:port]"), with the user and
// password as basic authentication and the service data (the token) in an X-Service-Data header.
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.CannotConnectException;
import com.talveno.interactivetransfer.engine.exceptions.CertificateLoadException;
import com.talveno.interactivetransfer.engine.exceptions.ConfigurationException;
import com.talveno.interactivetransfer.engine.exceptions.FileNotFoundWarning;
import com.talveno.interactivetransfer.engine.exceptions.LogfileConfigurationException;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.resourcemanagement.ResourceNotDefinedException;
import com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth.BandwidthResource;
import com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth.ResourceBandwidthMap;
import com.talveno.mobilize.ddsclient.connection.Port;
import com.talveno.mobilize.ddsclient.connection.udp.UdpSession;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One transfer engine: settings, one transfer at a time on its own thread, and the callbacks to
 * its listeners. A transfer reports CONNECTING, AWAITING_DATA_STREAMS, CONNECTED and at the end
 * DISCONNECTED; a header, pre-file, progress and post-file call per file; and postTransfer with
 * the completion status before isCompleted turns true.
 */
public class TransferEngine {

    private static final String BUILD_NUMBER = "stand-in 1.0";
    private static final String BANDWIDTH_THROTTLE_PROPERTY = "com.talveno.interactivetransfer.engine.bandwidth_throttle";
    private static final String TARGET_RATE_PROPERTY = "com.talveno.interactivetransfer.engine.udp.target_rate";
    private static final String MINIMUM_RATE_PROPERTY = "com.talveno.interactivetransfer.engine.udp.minimum_rate";
    private static final int CONNECT_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 300000;
    private static final int BUFFER_SIZE = 65536;
    private static final String SERVICE_DATA_HEADER = "X-Service-Data";
    // "host(port)" or "host[relay]" entries of the agent list
    private static final Pattern AGENT = Pattern.compile("([^\\s(\\[]+)(?:\\((\\d+)\\)|\\[([^\\]]*)\\])?");
    private static final AtomicInteger engineCount = new AtomicInteger();

    /* Settings; newSettings puts back all but retries and restarts */
    private TransferMode mode;
    private FileTransfer.DirectoryHandlingMode directoryHandlingMode;
    private Transport transport;
    private String agentList;
    private char[] password;
    private String user;
    private String[] files;
    private String destination;
    private String sandbox;
    private String serviceData;
    private String sessionID;
    private String certificate;
    private long bandwidthThrottle;
    private long targetRate;
    private long minimumRate;
    private int aggressiveness;
    private int numberOfStreams;
    private Port.SSLMode encryption;
    private String trace;
    private boolean tcpControlChannel;
    private Properties properties;
    private volatile int retries;
    private volatile int restarts;

    /* The transfer */
    private final List<TransferListener> listeners = new CopyOnWriteArrayList<TransferListener>();
    private final PropertyChangeSupport propertyChanges = new PropertyChangeSupport(this);
    private final ResourceBandwidthMap resourceBandwidthMap;
    private final Queue<Exception> errors = new ConcurrentLinkedQueue<Exception>();
    private final Queue<Exception> warnings = new ConcurrentLinkedQueue<Exception>();
    private volatile TransferListener.ConnectionStatus connectionStatus = TransferListener.ConnectionStatus.DISCONNECTED;
    private volatile TransferListener.CompletionStatus completionStatus = TransferListener.CompletionStatus.INCOMPLETE;
    private volatile boolean completed;
    private volatile boolean cancelled;
    private volatile TransferInstance transferInstance;
    private Thread worker;
    private long totalFilesToTransfer;
    private long totalDirectoriesToTransfer;
    private long totalBytesToTransfer;
    private final AtomicLong filesTransferred = new AtomicLong();
    private final AtomicLong filesSkipped = new AtomicLong();
    private final AtomicLong bytesTransferred = new AtomicLong();
    private final AtomicLong bytesSkipped = new AtomicLong();
    private final AtomicLong permanentErrors = new AtomicLong();
    private long timeOfFileDetermination;
    private long finishedTime;
    private final Object throttleLock = new Object();
    private long throttleStart;
    private long throttleBytes;

    /* Logging */
    private final String logInstance = "";
    private final String logbase;
    private final Logger packageLogger;
    private final Logger logger;
    private FileHandler logfileHandler;
    private String localLogfile;

    public TransferEngine() {
        this.packageLogger = Logger.getLogger(getClass().getPackage().getName() + logInstance);
        this.logger = Logger.getLogger(getClass().getPackage().getName() + logInstance + "." + getClass().getSimpleName());
        this.logbase = new File(System.getProperty("java.io.tmpdir"),
                "talveno-" + ProcessHandle.current().pid() + "-" + engineCount.incrementAndGet()).getPath();
        this.resourceBandwidthMap = new ResourceBandwidthMap(getHostname());
        newSettings();
    }

    /*******************************************************************
     * Settings
     ***/

    public void newSettings() {
        mode = TransferMode.NONE;
        directoryHandlingMode = FileTransfer.DirectoryHandlingMode.PATH;
        transport = Transport.UDP;
        agentList = null;
        password = null;
        user = null;
        files = null;
        destination = null;
        sandbox = null;
        serviceData = null;
        sessionID = null;
        certificate = null;
        bandwidthThrottle = 0;
        targetRate = 0;
        minimumRate = 0;
        aggressiveness = 1;
        numberOfStreams = 1;
        encryption = Port.SSLMode.STRONG;
        trace = "";
        tcpControlChannel = false;
        properties = new Properties();
    }

    public String getBuildNumber() { return BUILD_NUMBER; }

    public TransferMode getMode() { return mode; }
    public void setMode(TransferMode mode) { this.mode = mode; }

    public FileTransfer.DirectoryHandlingMode getDirectoryHandlingMode() { return directoryHandlingMode; }

    public void setTransport(Transport transport) { this.transport = transport; }

    public void setAgentList(String agents) { this.agentList = agents; }

    public char[] getPassword() { return password; }
    public void setPassword(char[] password) { this.password = password; }

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }

    public String[] getFiles() { return files; }
    public void setFiles(String[] files) { this.files = files; }

    public String getDestination() { return destination; }
    public void setDestination(String destination) { this.destination = destination; }

    public String getSandbox() { return sandbox; }
    public void setSandbox(String sandboxID) { this.sandbox = sandboxID; }

    public void setServiceData(String serviceData) { this.serviceData = serviceData; }

    public String getSessionID() { return sessionID; }
    void setSessionID(String sessionID) { this.sessionID = sessionID; }

    public String getCertificate() { return certificate; }
    public void setCertificate(String certificate) { this.certificate = certificate; }

    /**
     * The certificate setting read as an X.509 certificate; null when none is set.
     */
    Certificate getCert() throws CertificateLoadException {
        if (certificate == null)
            return null;
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(certificate.getBytes(StandardCharsets.US_ASCII)));
        } catch (CertificateException e) {
            throw new CertificateLoadException("Unable to read the certificate", e);
        }
    }

    /**
     * Without a certificate the agent cannot be verified.
     */
    public boolean isCertificateless() { return certificate == null || certificate.isEmpty(); }

    public boolean isValidateCertificate() { return true; }

    public int getRetries() { return retries; }
    public void setRetries(int retries) { this.retries = retries; }

    public int getRestarts() { return restarts; }
    public void setRestarts(int restarts) { this.restarts = restarts; }

    public long getBandwidthThrottle() { return bandwidthThrottle; }
    public void setBandwidthThrottle(long bytesPerSecond) {
        long old = bandwidthThrottle;
        bandwidthThrottle = bytesPerSecond;
        propertyChanges.firePropertyChange(BANDWIDTH_THROTTLE_PROPERTY, Long.valueOf(old), Long.valueOf(bytesPerSecond));
    }

    public long getTargetRate() { return targetRate; }
    public void setTargetRate(long rate) { setTargetRate(rate, true); }
    /**
     * @param notify whether property change listeners hear of the new rate
     */
    void setTargetRate(long rate, boolean notify) {
        long old = targetRate;
        targetRate = rate;
        if (notify)
            propertyChanges.firePropertyChange(TARGET_RATE_PROPERTY, Long.valueOf(old), Long.valueOf(rate));
    }

    public long getMinimumRate() { return minimumRate; }
    public void setMinimumRate(long minimum) { setMinimumRate(minimum, true); }
    /**
     * @param notify whether property change listeners hear of the new rate
     */
    void setMinimumRate(long minimum, boolean notify) {
        long old = minimumRate;
        minimumRate = minimum;
        if (notify)
            propertyChanges.firePropertyChange(MINIMUM_RATE_PROPERTY, Long.valueOf(old), Long.valueOf(minimum));
    }

    public int getAggressiveness() { return aggressiveness; }
    /**
     * @param aggressiveness 1 (low), 2 (medium) or 3 (high)
     */
    public void setAggressiveness(int aggressiveness) throws ConfigurationException {
        if (aggressiveness < 1 || aggressiveness > 3)
            throw new ConfigurationException("Aggressiveness must be 1, 2 or 3: " + aggressiveness);
        this.aggressiveness = aggressiveness;
    }

    public int getNumberOfStreams() { return numberOfStreams; }
    public void setNumberOfStreams(int streams) throws ConfigurationException {
        if (streams < 1)
            throw new ConfigurationException("The number of streams must be at least 1: " + streams);
        this.numberOfStreams = streams;
    }

    public Port.SSLMode getEncryption() { return encryption; }
    public void setEncryption(Port.SSLMode sslMode) { this.encryption = sslMode; }

    public String getTrace() { return trace; }
    public void setTrace(String trace) { this.trace = trace; }

    public void setUseTcpControlChannel(boolean value) { this.tcpControlChannel = value; }
    boolean isTcpControlChannelEnabled() { return tcpControlChannel; }

    public Properties getProperties() { return properties; }
    public void setProperties(Properties properties) { this.properties = properties; }

    /* Settings this engine keeps at their defaults: none of its callers sets them. */
    public boolean getJava16HttpsAllow() { return false; }
    boolean getFollowSymlinks() { return false; }
    public int getUdpPayloadSize() { return 1472; }
    /** -1: no burst quantum configured */
    int getUdpBurstQuantum() { return -1; }
    public int getUdpLocalPort() { return 0; }
    public int getUdpPortRange() { return 0; }
    int getUdpReprobeInterval() { return UdpSession.DEF_TICKLE_INTERVAL; }
    int getUdpReprobeThreshold() { return UdpSession.DEF_TICKLE_THRESHOLD; }
    int getUdpTraceMask() { return 0; }
    /** 0: the stream classes use their own interval */
    public long getAgentStatUpdateInterval() { return 0; }
    boolean isFileEncryptionEnabled() { return false; }
    String getFileEncryptionPassword() { return null; }
    boolean isFileIncludedForEncryption(String absolutePath) { return false; }
    public String getPackageID() { return null; }
    public String getJobNamePrefix() { return null; }
    public String getJobGroup() { return null; }
    public boolean isPackageIDSet() { return false; }
    public boolean isJobNamePrefixSet() { return false; }
    public boolean isJobGroupSet() { return false; }

    String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /*******************************************************************
     * Logging
     ***/

    public String getLogInstance() { return logInstance; }

    /** The base name, without extension, of the files this engine logs to */
    public String getLogbase() { return logbase; }

    /** The log file, or null while logging is off */
    public String getLocalLogfile() { return localLogfile; }

    String getLocalUdpLogfile() { return logbase + "-udp.log"; }

    /**
     * Sets the level of the engine's loggers and, unless it is OFF, logs them to a new file
     * "&lt;logbase&gt;.log" instead of the application's handlers.
     *
     * @param logging a java.util.logging level name such as "info" or "finest"
     */
    public void setLogging(String logging) throws LogfileConfigurationException {
        Level level;
        try {
            level = Level.parse(logging.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new LogfileConfigurationException("Invalid logging level: " + logging, e);
        }
        if (logfileHandler != null) {
            packageLogger.removeHandler(logfileHandler);
            logfileHandler.close();
            logfileHandler = null;
            localLogfile = null;
        }
        packageLogger.setLevel(level);
        if (level == Level.OFF)
            return;
        String logfile = logbase + ".log";
        try {
            FileHandler handler = new FileHandler(logfile, false);
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(level);
            packageLogger.addHandler(handler);
            // The engine's records go to its log file only, not to the application's handlers.
            packageLogger.setUseParentHandlers(false);
            logfileHandler = handler;
            localLogfile = logfile;
        } catch (IOException e) {
            throw new LogfileConfigurationException("Unable to open the log file " + logfile, e);
        }
    }

    /*******************************************************************
     * Listeners and events
     ***/

    public void addTransferListener(TransferListener listener) { listeners.add(listener); }
    public void removeTransferListener(TransferListener listener) { listeners.remove(listener); }

    public void addPropertyChangeListener(PropertyChangeListener listener) { propertyChanges.addPropertyChangeListener(listener); }
    public void removePropertyChangeListener(PropertyChangeListener listener) { propertyChanges.removePropertyChangeListener(listener); }

    private interface Call {
        void to(TransferListener listener);
    }

    /**
     * A listener that throws does not stop the transfer or the other listeners.
     */
    private void fire(Call call) {
        for (TransferListener listener : listeners) {
            try {
                call.to(listener);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Transfer listener failed", e);
            }
        }
    }

    public TransferListener.ConnectionStatus getConnectionStatus() { return connectionStatus; }

    void setConnectionStatus(TransferListener.ConnectionStatus status) {
        connectionStatus = status;
        fire(l -> l.connectionStatusChange(status));
    }

    /**
     * Errors end the transfer as a FAILURE and are passed to the listeners.
     */
    void addError(Exception error) {
        errors.add(error);
        logger.log(Level.SEVERE, error.toString(), error);
        fire(l -> l.exception(error));
    }

    /**
     * Warnings let the transfer go on; a transfer with warnings ends as WARNING.
     */
    void addWarning(Exception warning) {
        warnings.add(warning);
        logger.warning(warning.toString());
    }

    void addInfo(String message) {
        logger.info(message);
        addStatusEvent(new StatusEvent(this, message));
    }

    void addStatusEvent(StatusEvent status) {
        fire(l -> l.statusUpdate(status));
    }

    void addTransferBandwidthStatusEvent(TransferBandwidthStatusEvent event) {
        fire(l -> {
            if (l instanceof TransferEventListener)
                ((TransferEventListener) l).connectionStatusSetBandwidth(event);
        });
    }

    void addComponentQueuedStatusEvent(ComponentQueuedStatusEvent event) {
        fire(l -> {
            if (l instanceof TransferEventListener)
                ((TransferEventListener) l).connectionStatusComponentQueued(event);
        });
    }

    /** The control side is ready; the data streams come next. */
    void preStreams() {
        setConnectionStatus(TransferListener.ConnectionStatus.AWAITING_DATA_STREAMS);
    }

    /** The streams are up: the engine is connected and files follow. */
    void preTransfer() {
        setConnectionStatus(TransferListener.ConnectionStatus.CONNECTED);
        fire(l -> l.preTransfer());
    }

    void fileHeader(FileTransfer ft) { fire(l -> l.fileHeader(ft)); }

    void preFile(FileTransfer ft) { fire(l -> l.preFile(ft)); }

    void filePosition(FileTransfer ft, long position) { fire(l -> l.filePosition(ft, position)); }

    /**
     * @param amount the bytes moved since the last call for this file
     */
    void fileProgress(FileTransfer ft, long amount) {
        bytesTransferred.addAndGet(amount);
        fire(l -> l.fileProgress(ft, amount));
    }

    void skipFile(FileTransfer ft) {
        filesSkipped.incrementAndGet();
        bytesSkipped.addAndGet(ft.getSize());
        fire(l -> l.skipFile(ft));
    }

    void postFile(FileTransfer ft) {
        if (ft.getState() == FileTransfer.State.TRANSFERRED)
            filesTransferred.incrementAndGet();
        else if (ft.getState() == FileTransfer.State.ERROR)
            permanentErrors.incrementAndGet();
        fire(l -> l.postFile(ft));
    }

    /*******************************************************************
     * Bandwidth
     ***/

    ResourceBandwidthMap getResourceBandwidthMap() { return resourceBandwidthMap; }

    void addBandwidthResource(BandwidthResource resource) { resourceBandwidthMap.addBandwidthResource(resource); }

    boolean removeBandwidthResource(BandwidthResource resource) { return resourceBandwidthMap.removeBandwidthResource(resource); }

    BandwidthResource getPriorityBandwitdthRecord() throws ResourceNotDefinedException {
        return resourceBandwidthMap.getPriorityBandwidth();
    }

    /**
     * The throttle of the highest priority bandwidth resource, or the engine's own throttle when
     * there is no resource.
     */
    long getPriorityBandwidth() {
        try {
            return resourceBandwidthMap.getPriorityBandwidth().getBandwidthThrottle();
        } catch (ResourceNotDefinedException e) {
            return bandwidthThrottle;
        }
    }

    /** Makes the priority bandwidth the engine's throttle. */
    void applyBandwidthThrottle() {
        setBandwidthThrottle(getPriorityBandwidth());
    }

    /**
     * Called after each amount sent; sleeps as long as needed to keep the transfer at or below
     * the bandwidth throttle (bytes per second; 0 is unlimited).
     */
    void throttle(long amount) {
        long limit = bandwidthThrottle;
        if (limit <= 0)
            return;
        long waitMillis;
        synchronized (throttleLock) {
            long now = System.nanoTime();
            if (throttleStart == 0)
                throttleStart = now;
            throttleBytes += amount;
            long due = throttleStart + (long) (throttleBytes * 1e9 / limit);
            waitMillis = (due - now) / 1000000;
        }
        if (waitMillis > 0) {
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /*******************************************************************
     * Statistics
     ***/

    public long getTotalFilesToTransfer() { return totalFilesToTransfer; }
    public long getTotalDirectoriesToTransfer() { return totalDirectoriesToTransfer; }
    public long getTotalBytesToTransfer() { return totalBytesToTransfer; }
    public long getFilesTransferred() { return filesTransferred.get(); }
    public long getFilesSkipped() { return filesSkipped.get(); }
    /** Directories are not entries of their own in this engine's transfers. */
    public long getDirectoriesTransferred() { return 0; }
    public long getDirectoriesSkipped() { return 0; }
    public long getBytesTransferred() { return bytesTransferred.get(); }
    public long getBytesSkipped() { return bytesSkipped.get(); }
    long getTotalErrors() { return errors.size(); }
    long getPermanentErrors() { return permanentErrors.get(); }
    long getTimeOfFileDetermination() { return timeOfFileDetermination; }

    void markTransferFinishedTime() { finishedTime = System.currentTimeMillis(); }

    /*******************************************************************
     * Transfers
     ***/

    public TransferInstance getTransferInstance() { return transferInstance; }

    public TransferListener.CompletionStatus getCompletionStatus() { return completionStatus; }

    public boolean isCompleted() { return completed; }

    public boolean isCancelled() { return cancelled; }

    /**
     * Starts sending the files on a new thread and returns at once.
     */
    public synchronized void startTransfer() {
        if (worker != null && worker.isAlive()) {
            if (!completed)
                throw new IllegalStateException("A transfer is already running");
            // The last transfer has completed and its thread is only returning.
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        completed = false;
        cancelled = false;
        completionStatus = TransferListener.CompletionStatus.INCOMPLETE;
        transferInstance = null;
        errors.clear();
        warnings.clear();
        totalFilesToTransfer = 0;
        totalDirectoriesToTransfer = 0;
        totalBytesToTransfer = 0;
        filesTransferred.set(0);
        filesSkipped.set(0);
        bytesTransferred.set(0);
        bytesSkipped.set(0);
        permanentErrors.set(0);
        synchronized (throttleLock) {
            throttleStart = 0;
            throttleBytes = 0;
        }
        worker = new Thread(this::runTransfer, "Talveno transfer");
        worker.setDaemon(true);
        worker.start();
    }

    /** Asks the running transfer to stop; it ends as CANCELLED. */
    public void cancelTransfer() {
        cancelled = true;
    }

    void setCancelled() {
        cancelled = true;
    }

    /**
     * Cancels any transfer, waits for it to end and closes the log file.
     */
    public void release() {
        cancelTransfer();
        Thread running;
        synchronized (this) {
            running = worker;
        }
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (logfileHandler != null) {
            packageLogger.removeHandler(logfileHandler);
            logfileHandler.close();
            logfileHandler = null;
        }
        listeners.clear();
    }

    /**
     * Ends the transfer: works out the completion status, reports DISCONNECTED and postTransfer,
     * then marks the engine completed.
     */
    void setFinished() {
        TransferListener.CompletionStatus status;
        if (cancelled)
            status = TransferListener.CompletionStatus.CANCELLED;
        else if (!errors.isEmpty())
            status = TransferListener.CompletionStatus.FAILURE;
        else if (!warnings.isEmpty() || filesTransferred.get() + filesSkipped.get() < totalFilesToTransfer)
            status = TransferListener.CompletionStatus.WARNING;
        else
            status = TransferListener.CompletionStatus.SUCCESSFUL;
        completionStatus = status;
        setConnectionStatus(TransferListener.ConnectionStatus.DISCONNECTED);
        fire(l -> l.postTransfer(status));
        completed = true;
    }

    private void runTransfer() {
        try {
            if (connect() != null && !cancelled) {
                preStreams();
                preTransfer();
                for (FileTransfer ft : fileHeaders()) {
                    if (cancelled)
                        break;
                    send(ft);
                }
                markTransferFinishedTime();
            }
        } catch (RuntimeException e) {
            addError(e);
        } finally {
            setFinished();
        }
    }

    /**
     * Tries the agents in list order, going over the list once more for each restart, until one
     * accepts a connection. When none does, a CannotConnectException with every failure is
     * added as an error and null is returned.
     */
    private TransferInstance connect() {
        List<URL> agents = agentUrls();
        List<Exception> history = new ArrayList<Exception>();
        for (int pass = 0; pass <= restarts && !cancelled; pass++) {
            for (URL url : agents) {
                if (cancelled)
                    return null;
                setConnectionStatus(TransferListener.ConnectionStatus.CONNECTING);
                try {
                    TransferInstance instance = new TransferInstance(this, url);
                    addInfo("Trying " + (instance.isTcpTransfer() ? "TCP " : "UDP ") + instance.getAgentAddress() + ":" + instance.getAgentPort());
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(url.getHost(), instance.getAgentPort()), CONNECT_TIMEOUT);
                    }
                    transferInstance = instance;
                    return instance;
                } catch (IOException e) {
                    history.add(e);
                    addInfo("Unable to connect to " + url.getHost() + ": " + e);
                }
            }
        }
        if (!cancelled)
            addError(new CannotConnectException("Unable to connect to any agent of: " + agentList, history.toArray(new Exception[0])));
        return null;
    }

    /**
     * "host(port)" gives http://host:port/ and "host[relay:port]" gives http://host@relay:port/,
     * the URL form that TransferInstance reads as agent and relay.
     */
    private List<URL> agentUrls() {
        List<URL> urls = new ArrayList<URL>();
        if (agentList == null)
            return urls;
        Matcher m = AGENT.matcher(agentList);
        while (m.find()) {
            try {
                if (m.group(3) != null)
                    urls.add(new URI("http://" + m.group(1) + "@" + m.group(3).trim() + "/").toURL());
                else
                    urls.add(new URL("http", m.group(1), m.group(2) == null ? -1 : Integer.parseInt(m.group(2)), "/"));
            } catch (IOException | URISyntaxException | IllegalArgumentException e) {
                addWarning(new ConfigurationException("Invalid agent " + m.group() + ": " + e.getMessage()));
            }
        }
        return urls;
    }

    /**
     * One FileTransfer per file named in the file list, in order and numbered from 0, with
     * directories replaced by the files under them. A name that does not exist is a warning.
     */
    private List<FileTransfer> fileHeaders() {
        List<FileTransfer> transfers = new ArrayList<FileTransfer>();
        if (files != null) {
            for (String name : files) {
                File f = new File(name);
                if (!f.exists())
                    addWarning(new FileNotFoundWarning("Could not locate file: " + name, name));
                else
                    addFile(transfers, f, null);
            }
        }
        timeOfFileDetermination = System.currentTimeMillis();
        return transfers;
    }

    private void addFile(List<FileTransfer> transfers, File file, String parentDir) {
        String relativeName = (parentDir != null ? parentDir + "/" : "") + file.getName();
        if (file.isDirectory()) {
            totalDirectoriesToTransfer++;
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children)
                    addFile(transfers, child, relativeName);
            return;
        }
        String parentDirectory = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - relativeName.length());
        FileTransfer ft = new FileTransfer(this, transfers.size(), file, parentDirectory, relativeName);
        transfers.add(ft);
        totalFilesToTransfer++;
        totalBytesToTransfer += ft.getSize();
        fileHeader(ft);
    }

    /**
     * Sends one file, trying again after a failure while the retry count allows. A file that
     * runs out of retries is an error; one that cannot be found or opened any more is a warning.
     */
    private void send(FileTransfer ft) {
        while (!cancelled) {
            try {
                ft.sendActivate();
            } catch (TransferException retriesExhausted) {
                addError(retriesExhausted);
                postFile(ft);
                return;
            } catch (Exception warning) {
                addWarning(warning);
                if (ft.isFinished()) {
                    postFile(ft);
                    return;
                }
                continue;
            }
            try {
                put(ft);
                if (cancelled)
                    return;
                ft.sendCommit();
                return;
            } catch (IOException e) {
                if (cancelled)
                    return;
                addInfo("Transfer of " + ft.getFileString() + " failed: " + e.getMessage());
                try {
                    ft.sendAbort(e);
                } catch (TransferException retriesExhausted) {
                    addError(retriesExhausted);
                    postFile(ft);
                    return;
                } catch (Exception unexpected) {
                    addError(unexpected);
                    return;
                }
            }
        }
    }

    /**
     * PUTs the file's bytes to its remote URL, reporting progress as it goes. Returns early,
     * without a response, when the transfer is cancelled.
     */
    private void put(FileTransfer ft) throws IOException {
        URL url = remoteUrl(ft);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        try {
            http.setRequestMethod("PUT");
            http.setDoOutput(true);
            http.setConnectTimeout(CONNECT_TIMEOUT);
            http.setReadTimeout(READ_TIMEOUT);
            // A named pipe or other special file has no length until it has been read: sent in chunks.
            if (ft.getFile() != null && ft.getFile().exists() && !ft.getFile().isFile())
                http.setChunkedStreamingMode(BUFFER_SIZE);
            else
                http.setFixedLengthStreamingMode(ft.getSize());
            if (user != null) {
                String credentials = user + ":" + (password == null ? "" : new String(password));
                http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            // The service data (the transfer's token) goes with each file, as the agent would get it.
            if (serviceData != null)
                http.setRequestProperty(SERVICE_DATA_HEADER, serviceData);
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            try (OutputStream out = http.getOutputStream()) {
                while (true) {
                    if (cancelled)
                        return;
                    buffer.clear();
                    int amount = ft.sendData(buffer);
                    if (amount <= 0)
                        break;
                    out.write(buffer.array(), 0, buffer.position());
                    fileProgress(ft, amount);
                    throttle(amount);
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
            int code = http.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + http.getResponseMessage() + " for " + url);
        } finally {
            http.disconnect();
            ft.sendComplete();
        }
    }

    /**
     * http://host:port/&lt;destination&gt;/&lt;name relative to the files given&gt;, with each part
     * escaped as a URL path.
     */
    private URL remoteUrl(FileTransfer ft) throws IOException {
        URL agent = transferInstance.getUrl();
        String dest = destination == null ? "" : destination.replace('\\', '/');
        String path = "/" + (dest.isEmpty() ? "" : dest.replaceAll("^/+|/+$", "") + "/") + ft.getPathHandledName();
        try {
            return new URI("http", null, agent.getHost(), agent.getPort(), path, null, null).toURL();
        } catch (URISyntaxException e) {
            throw new IOException("Invalid remote path " + path, e);
        }
    }
}
