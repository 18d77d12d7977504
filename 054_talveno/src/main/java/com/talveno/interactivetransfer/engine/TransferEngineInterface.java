/*
 * Declares what a transfer engine exposes to callers: configuration accessors, property and
 * settings-file handling, progress counters and timings, listener registration, and calls that
 * start, wait on, cancel and release a transfer. The configuration covers mode, transport,
 * endpoints, credentials, files, logging and UDP tuning. Setters that can reject a value declare
 * ConfigurationException, so callers passing user input must handle it. Observers attach through
 * two separate channels: PropertyChangeListener for property changes and TransferListener for
 * transfer events. getTransferInstance gives access to the per-target connection state that an
 * engine drives.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.ConfigurationException;
import com.talveno.interactivetransfer.engine.exceptions.LogfileConfigurationException;
import com.talveno.mobilize.ddsclient.connection.Port;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Queue;

public interface TransferEngineInterface {
    public String getBuildNumber();
    
    public TransferMode getMode();
    public void setMode(TransferMode mode);
    
    public FileTransfer.DirectoryHandlingMode getDirectoryHandlingMode();
    public void setDirectoryHandlingMode(FileTransfer.DirectoryHandlingMode directoryHandlingMode);
    
    public boolean isValidateCertificate();
    
    public Transport getTransport();
    public void setTransport(Transport transportMode);
    /**
     * Unlike the enum overload, the String form declares ConfigurationException, so a caller
     * parsing text must handle a rejected name.
     */
    public void setTransport(String transport) throws ConfigurationException;

    public String getAgentList();
    public void setAgentList(String agents);

    public String getUrlList();
    public void setUrlList(String urls);

    /**
     * The password travels as a char[], which the holder can overwrite after use, unlike an
     * immutable String.
     */
    public char[] getPassword();
    public void setPassword(char[] password);
    
    public String getUser();
    public void setUser(String user);

    public String[] getFiles();
    public String getFile(int index);
    public void setFiles(String[] files);

    public String getDestination();
    public void setDestination(String destination);

    public String getSandbox();
    public void setSandbox(String sandboxID);

    public String getServiceData();
    public void setServiceData(String serviceData);

    public String getSessionID();

    public String getCertificate();
    public void setCertificate(String certificate);
    public void setValidateCertificate(boolean value);

    public int getRetries();
    public void setRetries(int retries);

    public int getRestarts();
    public void setRestarts(int restarts);

    public long getBandwidthThrottle();
    public void setBandwidthThrottle(long bytesPerSecond);

    public String getLocalLogfile();

    public String getLogbase();

    public boolean isCertificateless();
    public void setCertificateless(boolean value);

    public Port.SSLMode getEncryption();
    public void setEncryption(Port.SSLMode sslMode);

    public String getLogInstance();
    public void setLogLevel(String logLevel) throws ConfigurationException;
    public void setLogLevel(String logLevel, boolean reset) throws ConfigurationException;

    public String getLogging();
    /**
     * Logging setup reports failures with LogfileConfigurationException, a different checked type
     * from the ConfigurationException thrown by the log-level setters.
     */
    public void setLogging(String logging) throws LogfileConfigurationException;

    public String getTrace();
    public void setTrace(String trace);

    public long getTargetRate();
    public void setTargetRate(long rate);

    public long getMinimumRate();
    public void setMinimumRate(long minimum);

    public int getAggressiveness();
    public void setAggressiveness(int aggressiveness) throws ConfigurationException;

    public int getUdpPayloadSize();
    public void setUdpPayloadSize(int value) throws ConfigurationException;

    public long getUdpTransferTimeThreshold();
    /**
     * The two UDP threshold setters take an int while their getters return long, so any value set
     * through them is limited to the int range.
     */
    public void setUdpTransferTimeThreshold(int value) throws ConfigurationException;

    public long getUdpTransferRateThreshold();
    public void setUdpTransferRateThreshold(int value) throws ConfigurationException;

    public int getNumberOfStreams();
    public void setNumberOfStreams(int streams) throws ConfigurationException;

    public boolean getJava16HttpsAllow();

    public void setJava16HttpsAllow(boolean httpsAllow);

    public int getUdpLocalPort();
    public void setUdpLocalPort(int port);

    public int getUdpPortRange();
    public void setUdpPortRange(int range);

    /*******************************************************************
     * Property change listeners
     ***/
    public void addPropertyChangeListener(PropertyChangeListener listener);
    /**
     * These listeners receive property change events, separate from the TransferListener callbacks
     * registered further down.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);

    public Properties getProperties();
    /**
     * Bulk counterpart of the individual setters; it can refuse the whole set with
     * ConfigurationException.
     */
    public void setProperties(Properties properties) throws ConfigurationException;
    public void setObfuscatedProperties(String encryptedProperties) throws ConfigurationException;
    public void setObfuscatedProperties(String encryptedProperties, Object key) throws ConfigurationException;

    /*******************************************************************
     * Public instrumentations
     **/

    public long getTotalFilesToTransfer();
    public long getTotalDirectoriesToTransfer();
    public long getTotalBytesToTransfer();

    public long getFilesTransferred();
    public long getFilesSkipped();
    public long getDirectoriesTransferred();
    public long getDirectoriesSkipped();
    public long getBytesTransferred();
    public long getBytesSkipped();
    public long getTransferRate();

    public long getStartedTime();
    public long getPreviousRunTime();
    public long getFinishedTime();
    public long getElapsedTime();

    public boolean isActive();
    public boolean isValidTransfer();

    public TransferListener.ConnectionStatus getConnectionStatus();
    public TransferListener.CompletionStatus getCompletionStatus();

    /**
     * Errors and warnings are exposed as two separate queues of exceptions that callers can read
     * after or during a run.
     */
    public Queue<Exception> getErrorList();
    public Queue<Exception> getWarningList();

    /*******************************************************************
     * Event listeners
     **/
    public void addTransferListener(TransferListener listener);
    public void removeTransferListener(TransferListener listener);

    /*******************************************************************
     * Public methods to manage Settings
     **/

    public void newSettings();
    /**
     * Loading settings declares a plain Exception, so callers must catch broadly, while saving
     * declares only IOException.
     */
    public void loadSettings(String fileName) throws Exception;
    public void loadSettings(File propertiesFile) throws Exception;
    public void saveSettings(File propertiesFile) throws IOException;

    /**
     * Both return property names as arrays, letting a front end decide which settings to display
     * and which to allow editing.
     */
    public String[] getShownProperties();
    public String[] getEditableProperties();

    /*******************************************************************
     * Public methods to manage Transfers
     **/

    public void startTransfer() throws Exception;
    public void restartTransfer() throws Exception;
    public TransferListener.CompletionStatus waitForTransfer() ;
    public void release();
    public void cancelTransfer();
    public void shutdownTransfer();

    public boolean isCompleted();
    public boolean isCancelled();
    public boolean getInitialConnectionWasSuccessful();

    /**
     * Lets a caller mark the transfer as failed from outside the engine.
     */
    public void setTransferFailure();

    public TransferInstance getTransferInstance();

    public long getAgentStatUpdateInterval();
    public String getPackageID();
    public String getJobNamePrefix();
    public String getJobGroup();

    public void setAgentStatUpdateInterval(long agentStatUpdateInterval);
    public void setPackageID(String packageID);
    public void setJobNamePrefix(String jobNamePrefix);
    public void setJobGroup(String jobGroup);
    /**
     * Each of the three job fields has a boolean query beside its getter, so presence can be
     * checked apart from reading the value.
     */
    public boolean isPackageIDSet();
    public boolean isJobNamePrefixSet();
    public boolean isJobGroupSet();
}
