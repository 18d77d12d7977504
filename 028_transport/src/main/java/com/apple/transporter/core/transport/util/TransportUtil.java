package com.apple.transporter.core.transport.util;

import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.log.events.ImmutablePhaseChangeEvent;
import com.apple.transporter.core.mode.UploadPhases;
import com.apple.transporter.core.transport.TransferMetrics;
import com.apple.transporter.core.transport.TransportConnectionSpec;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.TransportPod;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.TransportWebService;
import com.apple.transporter.core.transport.TransportablePackage;
import com.apple.transporter.core.transport.UnknownTransportException;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

/** Collection of miscellaneous methods used to support transport of
 * packages.
 */
public class TransportUtil {
	/**
	 * Progress bytes sent so far, keyed by the file name or the path given to the progress
	 * methods. It is set to null when an upload is prepared or finished, and created on the next
	 * progress notification.
	 */
	private static Map<String, Long> uploadingFilesAndBytesSent;
	
    /** Posts a notification with customized message attached afterwards. 
     * @param pkg The current package; could be null
     * @param oneFile The file that just finished uploading; nothing is posted if it is null or does not exist
     */
    public static void postFileUploadSucceededNotification(TransportablePackage pkg, File oneFile) {
        if(oneFile == null || !oneFile.exists())
            return;
        
        //Remove the file from the map once we are done
        //It can be either only the file name like "ABC.pkg" or "ABC.itmsp/ABC.pkg"
        if(uploadingFilesAndBytesSent != null) {
        	// Keys can be either a bare name or a relative path, so the name is tried first and
        	// the path second.
        	Object anObj = uploadingFilesAndBytesSent.remove(oneFile.getName());
        	if(anObj == null) {
            	anObj = uploadingFilesAndBytesSent.remove(oneFile.getPath());
            }
        }
        
        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        Notification notification = new Notification("FileInPackageUploadSucceeded", oneFile);
        Map<String, Object> userInfo = notification.getUserInfo();
        userInfo.put("Package", pkg);
        defaultCenter.postNotification(notification);
    }
    
    /**
     * Posts a notification customized message
     */
    public static void postPreparingToUploadFilesNotification(List<File> filesToUpload, TransportablePackage aPackage, boolean isResumedUpload, boolean isRetry) {
        if(filesToUpload == null || filesToUpload.size() == 0)
            return;
        
        // Dropping the map clears counts from an earlier attempt. Otherwise a retry could be
        // skipped as a repeat or added on top of old totals.
        uploadingFilesAndBytesSent = null; //we are preparing to upload now; will initilize later when we start uploading data
        
        Notification notification = new Notification("PreparingToUploadFilesInPackage", filesToUpload);
        Map<String, Object> userInfo = notification.getUserInfo();
        userInfo.put("IsResumedUpload", isResumedUpload);
        userInfo.put("IsRetry", isRetry);
        
        if(aPackage != null)
            userInfo.put("Package", aPackage);
        
        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.postNotification(notification);
    }
    
    /**
     * Posts a notification customized message
     */
    public static void postFinishedUploadOfFilesNotification(Map uploadedFileInfo, TransportablePackage aPackage) {
    	// Counts are cleared so the next upload starts from zero.
    	uploadingFilesAndBytesSent = null;
        Notification notification = new Notification("FinishedUploadOfFilesInPackage", uploadedFileInfo);
        if(aPackage != null) {
            Map<String, Object> userInfo = notification.getUserInfo();
            userInfo.put("Package", aPackage);
        }
        
        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.postNotification(notification);
    }
    
    /** Post a notification about how many bytes has been written to server
     * @param bytesWritten bytes written to server
     */    
    public static void postTotalBytesWrittenToServerNotification(long bytesWritten) {
    	Notification notification = new Notification("TotalBytesWrittenToServer", bytesWritten);
    	NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
    	defaultCenter.postNotification(notification);
    }
    
    /** Post a notification about how many bytes has been written to the server and the total size of the current file
     * @param fileName Name of the file that is been updated; this could be the file with/wo package directory name
     * @param bytesWritten How many bytes has been written to the server so far
     * @param fileSize Size of the current file
     */
    public static void postFileHasBeenPartiallyUploadedNotification(String fileName, long bytesWritten, long fileSize) {
        if(fileName == null || fileName.trim().length() == 0)
            return;
        
        // Created lazily because preparing and finishing an upload both set it to null.
        if(uploadingFilesAndBytesSent == null) //initilize
            uploadingFilesAndBytesSent = new HashMap<String, Long>();
        
        Long storedBytesWritten = uploadingFilesAndBytesSent.get(fileName);
        // A count equal to the one already stored is not posted again. This keeps repeated
        // callbacks from flooding observers.
        if(storedBytesWritten != null && storedBytesWritten == bytesWritten)
            return; //we have already sent this value before
    	
    	// The stored value is the running total, which postFileChunkHasBeenUploadedNotification
    	// adds new chunks to.
    	uploadingFilesAndBytesSent.put(fileName, bytesWritten);
    	
        Notification notification = new Notification("FileHasBeenPartiallyUploaded", fileName);
        Map<String, Object> userInfo = notification.getUserInfo();
        userInfo.put("BytesWritten", bytesWritten);
        userInfo.put("FileSize", fileSize);
        
        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.postNotification(notification);
    }
    
    /**
     * Helper method. Simplifies the automatically posting the next "partially updated" notification by calculating the current bytes written
     * from previous values and newly added ones.
     */
    public static void postFileChunkHasBeenUploadedNotification(String fileName, long chunkSize, long fileSize, TransportType transportType) {
    	// A zero chunk adds nothing, and a zero file size gives no meaningful progress, so neither
    	// is posted. A zero-byte file therefore never gets a partial-upload notification.
    	if(fileName == null || fileName.trim().length() == 0 || chunkSize == 0 || fileSize == 0)
    		return;
    	
        if(uploadingFilesAndBytesSent == null) //initilize
            uploadingFilesAndBytesSent = new HashMap<String, Long>();

    	Long previouslyUploadedBytes = uploadingFilesAndBytesSent.get(fileName);
        
        // For Talveno, a chunk the size of the whole file that arrives when the stored count
        // already equals the file size restarts the count. Example: fileSize 100, stored 100,
        // chunk 100 gives 100 instead of 200.
        if(transportType.isTalveno()) {
        	// a whole-file chunk for a file already counted as fully sent starts the count over
        	if(previouslyUploadedBytes != null && chunkSize == fileSize && fileSize == previouslyUploadedBytes) {
        		previouslyUploadedBytes = 0L;
        		uploadingFilesAndBytesSent.put(fileName, previouslyUploadedBytes);
        	}
        		
        }
        		
        
        long bytesUploadedSoFar;
        if(previouslyUploadedBytes == null) {
        	bytesUploadedSoFar = chunkSize;
        } else {
        	// Running total. Example: stored 300 plus chunk 200 posts 500.
        	bytesUploadedSoFar = previouslyUploadedBytes + chunkSize;
        }
        
    	postFileHasBeenPartiallyUploadedNotification(fileName, bytesUploadedSoFar, fileSize);
    }

    /** Returns a remote path of the given filePath
     *  @deprecated delegates to CoreTransportUtil.remoteFilePath
     */
    @Deprecated
    public static String remoteFilePath(String folderPath, String newPackageName, TransportType transportType) {
        return CoreTransportUtil.remoteFilePath(folderPath, newPackageName, transportType);
    }

    /** Returns a remote path of the given filePath
     *  @deprecated delegates to CoreTransportUtil.remoteFilePath
     */
    @Deprecated
    public static String remoteFilePath(String transportArea, String username, String folderPath, String newPackageName) {
        return CoreTransportUtil.remoteFilePath(transportArea, username, folderPath, newPackageName);
    }
    
    /**
     * Builds the hosts and ports for a transport. Transport discovery results win; otherwise the
     * transport.<type>.hosts, tcpPorts and udpPorts system properties are used, with the type's
     * own port defaults.
     */
    private static TransportConnectionSpec lookupTransportHostsAndPort(TransportType transportName)
    {
        if (transportName == null) {
            // assume http for a null transport type
            transportName = TransportType.HTTP;
        }

        // preferred source is the transport discovery results ("host[:port]" entries)
        if (transportDiscoveryResults != null) {
            // Entries look like "host" or "host:port". Example: "h1:33001", "h2:33001", "h3" gives
            // hosts {h1, h2, h3} and TCP ports {33001}.
            Object [] hosts = (Object [])transportDiscoveryResults.get("TransportHosts." + transportName);
            if (hosts != null) {
                // Sets merge duplicates, and their iteration order is unspecified. Host and port
                // order here therefore does not follow the server's list.
                Set<String> hostSet = new HashSet<>();
                Set<Integer> portSet = new HashSet<>();
                for (Object host : hosts) {
                    String s = (String)host;
                    String[] split = s.split(":");
                    if (split.length > 0)
                        hostSet.add(split[0]);
                    // A port that is not numeric makes Integer.parseInt throw
                    // NumberFormatException out of this method.
                    if (split.length > 1)
                        portSet.add(Integer.parseInt(split[1]));
                }
                // Discovery entries carry no UDP ports, so this path always tests TCP only.
                return new TransportConnectionSpec(
                    hostSet.toArray(String[]::new),
                    ArrayUtils.toPrimitive(portSet.toArray(Integer[]::new), -1),
                    new int[0]
                );
            }
        }

        // fall back to getting a connection spec from the system properties
        String prefix = "transport." + transportName + ".";
        String hosts = System.getProperty(prefix + "hosts");
        // The transport type's built-in port lists are the defaults when no property is set.
        String tcpPorts = System.getProperty(prefix + "tcpPorts", transportName.tcpPorts.orElse(null));
        String udpPorts = System.getProperty(prefix + "udpPorts", transportName.udpPorts.orElse(null));
        return new TransportConnectionSpec(hosts, tcpPorts, udpPorts);
    }

    /** The list of diagnostic hosts the last time a diagnostic test
     * was performed. Saved so clients can list which hosts were
     * unsuccessful in determining whether or not connectivity is a
     * problem to one specific host or the transport server in general.
     */
    private static final Map<TransportType, List<String>> transportToFailedDiagnosticHosts = new HashMap<TransportType, List<String>>();
    
    public static List<String> failedDiagnosticHostsForTransport(TransportType name) {
        List<String> result = transportToFailedDiagnosticHosts.get(name);
        if (result == null)
            result = Collections.emptyList();
        return result;
    }

    /**
     * Tests the transport's hosts on their TCP and UDP ports. With allMustSucceed every port of
     * every host must answer; otherwise one working port per protocol is enough. Failed hosts are
     * recorded for failedDiagnosticHostsForTransport.
     */
    public static boolean performUnauthenticatedDiagnostic(TransportType transportName, boolean allMustSucceed) {
        Logger.info("Performing transport diagnostic test ...");
        TransportConnectionSpec spec = lookupTransportHostsAndPort(transportName);
        List<String> gatherHosts = Arrays.asList(spec.getHosts());
        int[] tcpPorts = spec.getTcpPorts();
        int[] udpPorts = spec.getUdpPorts();

        // we allow the system properties to override the use of the look up list
        String diagnosticHostOverride = System.getProperty("diagnosticHost");
        String diagnosticPortOverride = System.getProperty("diagnosticPort");
        if (diagnosticHostOverride != null && diagnosticHostOverride.length() > 0) {
            gatherHosts = List.of(diagnosticHostOverride);
        }

        if (diagnosticPortOverride != null && diagnosticPortOverride.length() > 0) {
            try {
                // A port override replaces the TCP ports and drops every UDP port.
                tcpPorts = new int[]{Integer.parseInt(diagnosticPortOverride)};
                udpPorts = new int[0];
            }
            catch (Throwable t) {
                // A port value that is not numeric ends the diagnostic with failure; no host is
                // tried.
                Logger.error("Could not convert the diagnosticPort value (" + diagnosticPortOverride + ") to an int.", t);
                return false;
            }
        }

        // Starts true and is set false only when allMustSucceed is set, or by the all-hosts-failed
        // check below.
        boolean success = true;
        if (!gatherHosts.isEmpty()) {
            Logger.debug("Testing available hosts...");

            // test each host's tcp ports, then its udp ports; unless all must succeed,
            // a port that works ends the test of that protocol
            List<String> failedHosts = new ArrayList<String>();
            int unreachableHosts = 0;
            for (String host : gatherHosts) {
                int failedBefore = failedHosts.size();
                for (int port : tcpPorts) {
                    if (!testHostAndPort(host, port, true /* tcp */)) {
                        if (allMustSucceed)
                            success = false;
                        // A host is recorded once for each port that fails, so it can appear more
                        // than once.
                        failedHosts.add(host);
                    } else if (!allMustSucceed)
                        break;
                }
                boolean tcpReached = tcpPorts.length == 0 || failedHosts.size() - failedBefore < tcpPorts.length;
                int failedAfterTcp = failedHosts.size();

                for (int udpPort : udpPorts) {
                    if (!testHostAndPort(host, udpPort, false /* udp */)) {
                        if (allMustSucceed)
                            success = false;
                        failedHosts.add(host);
                    } else if (!allMustSucceed) {
                        break;
                    }
                }

                boolean udpReached = udpPorts.length == 0 || failedHosts.size() - failedAfterTcp < udpPorts.length;
                if (!(tcpReached && udpReached))
                    unreachableHosts++;

                // When allMustSucceed is false, the loop ends at the first host that answered on
                // each protocol.
                if (success && !allMustSucceed && tcpReached && udpReached) {
                    break;
                }
            }
            // if all hosts failed then we declare success failed
            if (gatherHosts.size() == unreachableHosts)
                success = false;
            // Replaces the list from any earlier run for this transport type.
            transportToFailedDiagnosticHosts.put(transportName, failedHosts);
        } else {
            success = false;
            Logger.error("Unable to obtain diagnostic mode configuration from local or remote sources.");
        }
        Logger.info("Done performing transport diagnostic test.");
        return success;
    }
    
    /** Performs a diagnostic test to see if any of the pod's hosts can
     * be reached on the pod's port.
     * 
     * If a <code>diagnosticHost</code> and/or
     * <code>diagnosticPort</code> property is specified, that value
     * is used instead of the pod's host list and/or port.
     * 
     *  @return true if successful, false otherwise.
     */
	public static boolean performDiagnostic(TransportPod pod) {
        // Unlike performUnauthenticatedDiagnostic, this version tests only TCP, on the pod's
        // single port, and stops at the first host that answers.
        Logger.info("Performing transport diagnostic test ...");

        // the system properties may override these
        List<String> gatherHosts = pod.getServerNames();
        Number tcpPort = pod.getPort();

        String diagnosticHostOverride = System.getProperty("diagnosticHost");
        String diagnosticPortOverride = System.getProperty("diagnosticPort");
        if (diagnosticHostOverride != null && diagnosticHostOverride.length() > 0) {
            gatherHosts = List.of(diagnosticHostOverride);
        }
        if (diagnosticPortOverride != null && diagnosticPortOverride.length() > 0) {
            try {
                // Integer.valueOf throws NumberFormatException on a non-numeric value, and the
                // catch turns that into a false result.
                tcpPort = Integer.valueOf(diagnosticPortOverride);
            }
            catch (Throwable t) {
                Logger.error("Could not convert the diagnosticPort value (" + diagnosticPortOverride + ") to an int.", t);
                return false;
            }
        }

        boolean returnValue = true;
        if (!gatherHosts.isEmpty()) {
            Logger.debug("Testing available hosts...");
            // try the hosts in random order until one of them can be reached
            if (tcpPort != null) {
                // Copied because hosts are removed while testing. The pod's list and the List.of
                // override must not be changed.
                gatherHosts = new ArrayList<String>(gatherHosts);
                // This list is kept across calls for the pod's type. A host that answers is
                // removed from it, and a host that fails is added once.
                List<String> failedHosts = transportToFailedDiagnosticHosts.get(pod.getType());
                if (failedHosts == null) {
                    failedHosts = new ArrayList<String>();
                    transportToFailedDiagnosticHosts.put(pod.getType(), failedHosts);
                }

                Random random = new Random();
                // if all hosts fail then we declare failed
                while (!gatherHosts.isEmpty()) {
                    // Random order spreads diagnostic connections across hosts. Each host is
                    // removed once drawn, so it is tried at most once.
                    int hostIndex = random.nextInt(gatherHosts.size());
                    String aHost = gatherHosts.remove(hostIndex);
                    if (testHostAndPort(aHost, tcpPort.intValue(), true /* tcp */)) {
                        failedHosts.remove(aHost);
                        // One reachable host is enough for success, and no further hosts are
                        // tried.
                        returnValue = true;
                        break;
                    } else {
                        if (!failedHosts.contains(aHost))
                            failedHosts.add(aHost);
                        returnValue = false;
                    }
                }
            }
        } else {
            returnValue = false;
            Logger.error("Unable to obtain diagnostic mode configuration from local or remote sources.");
        }

        Logger.info("Done performing transport diagnostic test.");

        return returnValue;
    }
    
    /** Returns true if a connection can be successfully made to the
     * <code>host</code> on the port number given by
     * <code>portNum</code>, false otherwise.  <code>tcp</code> is true
     * if tcp connection, false otherwise (ie connection is udp).
     */
    public static boolean testHostAndPort(String host, int portNum, boolean tcp) {
    	Logger.extreme("  testing host/port: " + host + "/" + portNum + (tcp ? " (tcp)" : " (udp)"));

        if (host == null || host.length() == 0)
            return false;

        String checkedHost = host;

        // Very rudimentary test for http(s) hosts
        if (checkedHost.startsWith("http")) {
            try {
                URL transportDestinationURL = new URL(checkedHost);
                // A cast to HttpURLConnection, which fits http and https URLs.
                HttpURLConnection webServiceConn = (HttpURLConnection)transportDestinationURL.openConnection();
                String userAgent = System.getProperty("http.agent");
                // The configured http.agent is sent only when it is non-blank.
                if(null != userAgent && !userAgent.trim().isEmpty()) {
                	webServiceConn.setRequestProperty("User-Agent", userAgent);
                }
                webServiceConn.connect();
                webServiceConn.disconnect();
                return true;
            } catch (MalformedURLException mue) {
                Logger.error("An error occurred while connecting to the transport host " + host, mue);
                checkedHost = null;
            } catch (Throwable t) {
                Logger.error("An error occurred while connecting to the transport host " + host + ": " + t.getMessage());
                checkedHost = null;
            }
        }

        // An http(s) host that failed is not retried with a raw socket.
        if (checkedHost == null) {
            return false;
        }
        boolean didSucceed = false;

        // for other hosts, check socket connectivity directly
        Socket socketConnection = null;
        DatagramSocket datagramSocket = null;
        // This flag is passed to Logger.error for each connection failure below.
        boolean isDiagnosticMode = TransporterGlobalValues.DIAGNOSTIC_MODE_NAME.equals(System.getProperty("m"));
        
        try {
            InetAddress localHost;
        	if (tcp) {
        	    // The Socket constructor connects here with no explicit connect timeout. The
        	    // 15-second value below limits reads only.
        	    socketConnection = new Socket(checkedHost, portNum);
        	    socketConnection.setSoTimeout(15000); // 15 second read timeout
        	    Logger.debug("  Connection succeeded to host " + checkedHost + " on TCP port " + portNum);
                localHost = socketConnection.getLocalAddress();
        	    didSucceed = true;
        	} else {
                datagramSocket = new DatagramSocket();
        	    datagramSocket.setSoTimeout(15000); // 15 second read timeout

        	    datagramSocket.connect(InetAddress.getByName(checkedHost), portNum);
        	    // Sends a one-byte datagram and counts the host as reachable only if a reply comes
        	    // within 15 seconds. A UDP service that never replies is reported as a timeout.
        	    DatagramPacket packet = new DatagramPacket(new byte[1024], 0, 1);
        	    datagramSocket.send(packet);
        	    datagramSocket.receive(packet);
        	    Logger.debug("  Connection succeeded to host " + checkedHost + " on UDP port " + portNum);
                localHost = datagramSocket.getLocalAddress();
        	    didSucceed = true;
        	}
            try {
                // Checks whether the local host name resolves. If it does not, InetAddress's
                // local-host cache is filled with the local address of the connection that just
                // worked.
                InetAddress.getLocalHost();
            } catch (UnknownHostException ex) {
                // The local host name cannot be resolved; seed InetAddress's local host cache
                // by reflection with the local address of the successful connection.
                Map<String, Object> localhostMap = new HashMap<String, Object>(2);

                // These keys must match private static field names in InetAddress. Any failure to
                // set them is swallowed below.
                localhostMap.put("cachedLocalHost", localHost);
                localhostMap.put("cacheTime", System.currentTimeMillis());
                try {
                    setStaticFieldsOnClassWithLock(localhostMap, InetAddress.class, "cacheLock");
                } catch (Exception e) {
                    // best effort only; failures are ignored
                }
            }
        } catch (SocketTimeoutException e) {
            Logger.error("Connection timed out before being able to reach host: " + checkedHost, isDiagnosticMode);
        } catch (UnknownHostException e) {
            Logger.error("Unknown host: " + checkedHost, isDiagnosticMode);
        }  catch (IOException e) {
            Logger.error("An I/O error occurred while connecting to the transport host/port " + checkedHost + "/" + portNum, e, isDiagnosticMode);
        } catch (Throwable t) {
            Logger.error("An error occurred while connecting to the transport host/port " + checkedHost + "/" + portNum + ": " + t, t, isDiagnosticMode);
        } finally {
            try {
                // Both sockets are closed on every path, success or failure.
                if (socketConnection != null)
                    socketConnection.close();
                if (datagramSocket != null)
                    datagramSocket.close();
            } catch (IOException ioe) {
                Logger.error("Could not close the connection.", ioe);
            }
        }

        return didSucceed;
    }

    /**
     * Sets static fields of <code>targetClazz</code> by reflection while synchronizing on its
     * static field named <code>lockName</code>, or on the class itself if there is no such field.
     */
    private static void setStaticFieldsOnClassWithLock(Map<String, Object> newValues, Class targetClazz, String lockName) throws Exception {
        Object lock;
        try {
            Field lockField = targetClazz.getDeclaredField(lockName);
            lockField.setAccessible(true);
            lock = lockField.get(null);
        } catch (NoSuchFieldException ex) {
            // Without the named lock field, the Class object itself is used as the monitor.
            lock = targetClazz;
        }

        synchronized (lock) {
            for (Map.Entry<String, Object> entry : newValues.entrySet()) {
                // getDeclaredField throws NoSuchFieldException rather than returning null. An
                // unknown key stops the remaining entries from being set.
                Field field = targetClazz.getDeclaredField(entry.getKey());
                if (field != null) {
                    field.setAccessible(true);
                    field.set(null, entry.getValue());
                }
            }
        }
    }

    /** Returns hostnames obtained from the call to
     * authenticateForTransport.
     * 
     * This may return null, implying that no information was
     * returned from the call to authenticateForTransport(...).
     * 
     *  @param authenticateReturnValue If this param is null, method
     *  returns null.
     */
    public static List<String> serverNamesFromAuthenticateReturnValue(Map authenticateReturnValue, TransportType transportType) {
    	
        if(authenticateReturnValue == null)
            return null;
        
        if(transportType.isAspera() || transportType.isTalveno()) {
            // The map key is the value of the transportHostsKey system property. If that property
            // is unset, the lookup uses a null key.
            Object[] serverNamesArray = (Object[])authenticateReturnValue.get(System.getProperty("transportHostsKey"));
            if(serverNamesArray == null)
                return null;
            
            List<String> result = new ArrayList<String>();
            for(Object serverName : serverNamesArray) {
                result.add((String)serverName);
            }
            
            return result;
        }
        
        // For other transports, the result is a one-element list. Its single entry is null when
        // the key is absent.
        String aServerName = (String)authenticateReturnValue.get(System.getProperty("webDavServerNameKey"));
        List<String> result = new ArrayList<String>();
        result.add(aServerName);
        
        return result;
    }
    
    /** Returns the folder path obtained from the call to
     * authenticateForTransport.
     * 
     * This may return null, implying that no information was
     * returned from the call to authenticateForTransport(...).
     * 
     *  @param authenticateReturnValue If this param is null, method
     *  returns null.
     */
    public static String folderPathFromAuthenticateReturnValue(Map authenticateReturnValue, TransportType transportType) {
        if(authenticateReturnValue == null)
            return null;
        
        if(transportType.isDAV()) {
            // DAV uses its own folder path key; every other transport uses transportPathKey.
            return (String)authenticateReturnValue.get(System.getProperty("webDavFolderPathKey"));
        }
        else {
            return (String)authenticateReturnValue.get(System.getProperty("transportPathKey"));
        }
    }

    /** Returns the new package name obtained from the call to
     * authenticateForTransport.
     * 
     * This may return null, implying that no information was
     * returned from the call to authenticateForTransport(...).
     * 
     *  @param authenticateReturnValue If this param is null, method
     *  returns null.
     */
    public static String newPackageNameFromAuthenticateReturnValue(Map authenticateReturnValue) {
    	
        if(authenticateReturnValue == null)
            return null;
        
        return (String)authenticateReturnValue.get(System.getProperty("newPackageNameKey"));
    }

    /** Writes the given PPK contents to a temporary file that is deleted
     * when the JVM exits, and returns the path of that file.
     * @param ppkFileContents   may not be null
     * @throws RuntimeException When we cannot acquire the identity PPK file
     */
	public static String identityPPKFilePathForEmbeddedFile(String ppkFileContents) {
        try {
            // createTempFile has already created the empty file, so opening with TRUNCATE_EXISTING
            // succeeds without CREATE.
            File tmp = File.createTempFile("id_dsa_", ".ppk");
            tmp.deleteOnExit();
            try (OutputStream out = Files.newOutputStream(tmp.toPath(), StandardOpenOption.TRUNCATE_EXISTING)) {
                IOUtils.write(ppkFileContents, out, StandardCharsets.UTF_8);
            }
            return tmp.getPath();
        } catch (Exception e) {
            Logger.error("Failed to obtain id_dsa.ppk", e);
            // Any failure becomes an unchecked exception, so this method never returns null.
            throw new RuntimeException(e);
        }
    }
    
    /** Returns the transport port obtained from the call to
     * authenticateForTransport.
     * 
     * This may return null, implying that no information was
     * returned from the call to authenticateForTransport(...).
     * 
     *  @param authenticateReturnValue If this param is null, method
     *  returns null.
     */
    public static Integer transportPortFromAuthenticateReturnValue(Map authenticateReturnValue) {
    	
        if(authenticateReturnValue == null)
            return null;
        
        String port = (String)authenticateReturnValue.get(System.getProperty("transportPortKey"));
        
        if(port != null) {
            // A non-numeric port string throws NumberFormatException.
            return Integer.valueOf(port);
        }
        else {
            return null;
        }
    }
    
    /** Returns the transport user obtained from the call to
     * authenticateForTransport.
     * 
     * This may return null, implying that no information was
     * returned from the call to authenticateForTransport(...).
     * 
     *  @param authenticateReturnValue If this param is null, method
     *  returns null.
     */
    public static String transportUserFromAuthenticateReturnValue(Map authenticateReturnValue) {
    	
        if(authenticateReturnValue == null)
            return null;
        
        return (String)authenticateReturnValue.get(System.getProperty("transportUserKey"));
    }

    public static String transportAreaFromAuthenticateReturnValue(Map authenticateReturnValue) {
        if(authenticateReturnValue == null)
            return null;
        
        return (String)authenticateReturnValue.get(System.getProperty("transportAreaKey"));
    }
    
    public static String transportCertificateFromAuthenticateReturnValue(Map authenticateReturnValue) {
        if(authenticateReturnValue == null)
            return null;
        
        return (String)authenticateReturnValue.get(System.getProperty("transportCertificiateKey"));
    }
    
    public static String transportTokenFromAuthenticateReturnValue(Map authenticateReturnValue) {
        if(authenticateReturnValue == null)
            return null;
        
        return (String)authenticateReturnValue.get(System.getProperty("transportTokenKey"));
    }

    /**
     * @return The certificate key list extracted from the pod description.
     *  If the podDescription is null or empty, an empty list is given.
     */
    public static List<String> certificateKeyListFromTransportPodDescription(Map podDescription) {
        if (podDescription == null || podDescription.isEmpty()) {
            return Collections.emptyList();
        }
        String key = System.getProperty("transportCertificateKeyListKey");
        // The stored value must be an Object[] of strings, or the cast fails with
        // ClassCastException.
        Object[] certificateKeyListArray = (Object[])podDescription.get(key);
        if (null == certificateKeyListArray) {
            return Collections.emptyList();
        }
        return Arrays.stream(certificateKeyListArray)
                .map(s -> (String)s)
                .collect(Collectors.toList());
    }
    
    /**
     * @return The host to certificate key mapping extracted from the pod
     *  description. If the podDescription is null or empty, an empty
     *  map is given.
     */
    public static Map<String, String> hostToCertKeyMapFromTransportPodDescription(Map<String, Object> podDescription) {
        if (podDescription == null || podDescription.isEmpty()) {
            return Collections.emptyMap();
        }
        String key = System.getProperty("transportCertKeyByHostKey");
        // Unchecked cast. A value of another type fails only later, when the caller reads entries.
        return (Map<String, String>) podDescription.getOrDefault(key, Collections.emptyMap());
    }

    /**
     * @return The certificates and tokens map extracted from the pod
     *  description. If the podDescription is null or empty, an empty
     *  map is given.
     */
    public static Map<String, String> certsAndTokensMapFromTransportPodDescription(Map<String, Object> podDescription) {
        if (podDescription == null || podDescription.isEmpty()) {
            return Collections.emptyMap();
        }

        String key = System.getProperty("transportCertsAndTokensKey");
        return (Map<String, String>) podDescription.getOrDefault(key, Collections.emptyMap());
    }

    /** Returns the filesToBeUploaded ordered such that each encrypted file
     * is directly followed by its .info file, with the remaining files last.
     * Also checks to make sure every info file has an encrypted file, and every encrypted file an info file.
     *  
     *  @param filesToUpload If this param is null or empty, method returns null.
     *  @param aPkg If this param is null, method returns filesToBeUploaded.
     */
    public static List<File> orderedFilesToBeUploaded(List<File> filesToUpload, TransportablePackage aPkg) throws Exception {
        if(filesToUpload == null || filesToUpload.size() == 0)
            return null;
        if(aPkg == null)
            return filesToUpload;
        
        // Keyed by file name, so files with the same name in different directories collapse to the
        // last one.
        Map<String, File>infoFiles = new HashMap<String, File>();
        Map<String, File>encryptedFiles = new HashMap<String, File>();
        Map<String, File>miscFiles = new HashMap<String, File>();
        
        Logger.extreme("Dividing the files into groups by their extension ...");
        for(File oneFileInPkg : filesToUpload) {
            String oneFileInPkgName = oneFileInPkg.getName();
            // The package decides which names are info files and which are encrypted files. A name
            // matching neither goes into miscFiles.
            if(aPkg.isInfoFileName(oneFileInPkgName))
                infoFiles.put(oneFileInPkg.getName(), oneFileInPkg);
            else if(aPkg.isEncryptedFileName(oneFileInPkgName))
                encryptedFiles.put(oneFileInPkg.getName(), oneFileInPkg);
            else
                miscFiles.put(oneFileInPkg.getName(), oneFileInPkg);
        }
        Logger.extreme("\n infoFiles:\n" + infoFiles.values());
        Logger.extreme("\n encryptedFiles:\n" + encryptedFiles.values());
        Logger.extreme("\n miscFiles:\n" + miscFiles.values());
        Logger.extreme("Done dividing the files into groups by their extension.");
        
        List<File> orderedArray = new ArrayList<File>();
        
        // Pairs come out in HashMap order, which is not the input order. Only the pairing itself
        // is guaranteed.
        for(File oneInfoFileInPkg : infoFiles.values()) {
            String infoFileName = oneInfoFileInPkg.getName();
            String encryptedFileName = aPkg.encryptedFileNameForInfoFileName(infoFileName);
            File oneEncryptedFileInPkg = encryptedFiles.remove(encryptedFileName);
            if(oneEncryptedFileInPkg == null) {
                // Every info file must have its encrypted file present. Otherwise the whole
                // ordering fails with an Exception.
                throw new Exception("No info file found for encrypted file: " + encryptedFileName);
            }
                
            //Add encrypted file and info files here together
            orderedArray.add(oneEncryptedFileInPkg);
            orderedArray.add(oneInfoFileInPkg);
        }
        if(!encryptedFiles.isEmpty())
            throw new Exception("No info file found for encrypted file: " + encryptedFiles.keySet().iterator().next());
        
        //Add the remaining files (other than encrypted & info files) to the array
        orderedArray.addAll(miscFiles.values());
        
        return orderedArray;
    }

    /** Returns the absolute path given by the destination property.
     *  Returns "" if the destination option does not exist or if its
     *  full path cannot be determined.
     */
    public static String destinationPathFromProperty() {
    	String destOption = System.getProperty("destination");
    	String destPath = "";
    	File destFile = null;
    	
		if (destOption != null && destOption.length() > 0) {	
			destFile = new File(destOption);
		} 
		
		try {
			// destFile is still null when the destination property is unset or empty.
			destOption = CoreFileUtil.absolutePathForFile(destFile);
		} catch (IOException ioe) {
			Logger.error("Cannot get the full destination path.", ioe);
			// On failure the result stays "".
			destOption = null;
		}
		
		if (destOption != null && destOption.length() > 0) {
			File aFile = new File(destOption);
			destPath = aFile.getAbsolutePath();
        }
		
		return destPath;
    }

    /** Returns true if the <code>aDirPath</code> is a valid
     * directory name. Otherwise if the <code>aDirPath</code> string is
     * not valid, false is returned as well as a message to explaining
     * the issue.
     * 
     *  @param createIfNotExists If this param is true and
     *  <code>aDirPath</code> does not exist, the dir will be created.
     */
    public static boolean validateDirectoryPath(String aDirPath, boolean createIfNotExists) {
        if (aDirPath == null) {
            Logger.error("The directory path provided is null. (validateDirectoryPath)");
            return false;
        }
        if (aDirPath.trim().isEmpty()) {
            Logger.error("The directory path is empty. (validateDirectoryPath");
            return false;
        }

        File aDir = new File(aDirPath);

        if (!aDir.exists()) {
            if (!createIfNotExists) {
                Logger.error("The specified directory, " + aDirPath + ", does not exist.");
                return false;
            } else {
                // mkdirs also creates missing parent directories.
                boolean made = aDir.mkdirs();
                if (!made) {
                    Logger.error("The specified directory, " + aDirPath + ", does not exist and could not be created.");
                    return false;
                }
            }
        }
        
        if (!aDir.isDirectory()) {
            Logger.error("The specified directory, " + aDirPath + ", is not a directory.");
            return false;
        }
        
        // The write check comes before the read check, so a directory lacking both is reported as
        // not writable.
        if (!aDir.canWrite()) {
            Logger.error("The specified directory, " + aDirPath + ", does have not write access.");
            return false;
        }
        
        if (!aDir.canRead()) {
            Logger.error("The specified directory, " + aDirPath + ", does have not read access.");
            return false;
        }
        
        return true;
    }
    
    /** Prepends spaces to the given <code>origString</code> so that the
     * returned string has the desired length.
     * 
     *  @param desiredLength The length of the returned string.
     * 
     *  @throws IllegalArgumentException If the length of the origString
     *  is already greater than the desiredLength.
     */
    public static String prependSpacesToStringToReachLength(String origString, int desiredLength) {
        // A null origString counts as length 0. Example: ("ab", 5) gives "   ab", and (null, 3)
        // gives "   ".
        if (origString != null && (origString.length() > desiredLength)) {
            throw new IllegalArgumentException("The length of the string '" + origString + "' is over the desiredLength " + desiredLength);
        }
        
        if (origString != null && (origString.length() == desiredLength))
            return origString;

        // Returns "" rather than null, so callers always get a string.
        if (origString == null && desiredLength == 0)
            return "";
        
        int origLength = 0;
        StringBuilder inProgressString = new StringBuilder();

        if (origString != null)
            origLength = origString.length();
        
        int numOfSpacesNeeded = Math.max(0, desiredLength - origLength);
        inProgressString.append(" ".repeat(numOfSpacesNeeded));
        
        if (origString != null)
            inProgressString.append(origString);
        
        return inProgressString.toString();
    }
    
    /** Appends spaces to the given <code>origString</code> so that the
     * returned string has the desired length.
     * 
     *  @param desiredLength The length of the returned string.
     * 
     *  @throws IllegalArgumentException If the length of the origString
     *  is already greater than the desiredLength.
     */
    public static String appendSpacesToStringToReachLength(String origString, int desiredLength) {
        // Same rules as the prepend version. Example: ("ab", 5) gives "ab   ".
        if (origString != null && (origString.length() > desiredLength)) {
            throw new IllegalArgumentException("The length of the string '" + origString + "' is over the desiredLength " + desiredLength);
        }
        
        if (origString != null && (origString.length() == desiredLength))
            return origString;

        if (origString == null && desiredLength == 0)
            return "";
        
        int origLength = 0;
        StringBuilder inProgressString;
        
        if (origString == null) {
            inProgressString = new StringBuilder();
        } else {
            origLength = origString.length();
            inProgressString = new StringBuilder(origString);
        }
        
        int numOfSpacesNeeded = Math.max(0, desiredLength - origLength);
        inProgressString.append(" ".repeat(numOfSpacesNeeded));
        
        return inProgressString.toString();
    }

    /** Returns true if the metadata file was successfully created at
     * the <code>destDirPath</code> , false otherwise.
     * 
     *  @param metadata The string representation of the metadata to
     *  be written to metadata.xml.  Cannot be null or empty.
     * 
     *  @param searchId The search string used to find the metadata xml.
     *  The package directory is named after it (searchId.itmsp).
     *  Cannot be null or empty.
     *  
     *  @param destDirPath The directory under which the package
     *  directory is created. Cannot be null or empty.
     */
    public static boolean createStubPackageForMetadata(String metadata, String searchId, String destDirPath) throws IOException {
        
        if (metadata == null || metadata.length() == 0)
            return false;
        
        if (searchId == null || searchId.length() == 0)
            return false;
        
        if (destDirPath == null || destDirPath.length() == 0)
            return false;
        
        //This is the directory that is created inside the destination dir
        String packageDirName = searchId + ".itmsp"; //All packages have the itmsp extension
        // The package directory is <destDirPath>/<searchId>.itmsp. An existing directory is
        // reused.
        String stubPackageDirPath = NSPathUtilities.stringByAppendingPathComponent(destDirPath, packageDirName);
        
        File stubPackageDir = new File(stubPackageDirPath);
        
        if (stubPackageDir.exists()) {
            Logger.info("The package directory " + stubPackageDirPath + " already exists so no need to create it.");
        }
        else {
            Logger.info("Creating the stub package directory ...");
            boolean wasDirCreated = stubPackageDir.mkdirs();
            if (!wasDirCreated) {
                Logger.error("An error occurred while creating the stub package directory: " + stubPackageDir.getPath());
                return false;
            }
            Logger.info("Created the stub package directory: " + stubPackageDir.getPath());
        }
        
        String metadataFilePath = NSPathUtilities.stringByAppendingPathComponent(stubPackageDirPath, "metadata.xml");
        File metadataFile = new File(metadataFilePath); //This will overwrite an existing file
        if (metadataFile.exists())
            Logger.warn("The metadata file " + metadataFilePath + " already exists.  It will be overwritten.");
        
        Logger.info("Writing out the metadata file ...");
        FileOutputStream fileOutStream = null;
        BufferedOutputStream bufferedOutStream = null;
        OutputStreamWriter outStreamWriter = null;
        try {
            // FileOutputStream replaces any existing metadata.xml.
            fileOutStream = new FileOutputStream (metadataFile);
            bufferedOutStream = new BufferedOutputStream(fileOutStream);
            outStreamWriter = new OutputStreamWriter(bufferedOutStream, StandardCharsets.UTF_8);
            outStreamWriter.write(metadata);
        } 
        catch (Throwable t) {
            Logger.error("An error occurred while writing out the metadata file.", t);
            // The finally block still runs on this path and closes whatever streams were opened.
            return false;
        } 
        finally {
            // Flushing the writer pushes data through the buffer before close. The later close
            // calls act on streams the writer's close already closed.
            if (outStreamWriter != null) {
                outStreamWriter.flush();
                outStreamWriter.close();
            }
            if (bufferedOutStream != null)
                bufferedOutStream.close();
            if (fileOutStream != null)
                fileOutStream.close();
        }
        Logger.info("Finished writing out the metadata file.");
        
        Logger.essential("The package directory is: " + stubPackageDirPath);
        
        return true;
    }

    /** Strips invalid XML characters from the given String.
     * 
     * @deprecated delegates to XMLUtil.stripNonValidXMLCharacters
     */
    @Deprecated
    public static String stripNonValidXMLCharacters(String in) {
    	return XMLUtil.stripNonValidXMLCharacters(in);
    }
    
    /**
     * @deprecated moved to com.apple.transporter.core.transport.util.CoreTransportUtil.transferTimeInMilliseconds
     */
    @Deprecated
    public static Long transferTimeInMilliseconds(Date start, Date end) {
    	return CoreTransportUtil.transferTimeInMilliseconds(start, end);
    }
    
    /** A convenience method to ensure that working with longs result
     * in long results without the need of casting an intermediate result.
     * Also allows for null in one or both of the args.
     */
    public static Long addLongValues(Long value1, Long value2) {
        // Null counts as absent; only when both are null is the result null. Example: (null, 5)
        // gives 5, and (3, 5) gives 8.
        if (value1 == null && value2 == null)
            return null;
        if (value1 == null)
            return value2;
        if (value2 == null)
            return value1;
        
        // Unboxed long addition, which wraps silently past Long.MAX_VALUE.
        return value1 + value2;
    }

    /** Returns a list of the transport types in the order given by
     * the getPreferredTransports method, or null if there are none.
     *
     * The order of the transport types is important for chaining;
     * e.g., if 3 transports can be specified, <i>t1</i>, <i>t2</i>,
     * and <i>t3</i>, then you can successively try <i>t1</i>; if that
     * fails you can try <i>t1,t2</i>; if that fails you can try
     * <i>t1,t2,t3</i>.
     * 
     *  @see #getPreferredTransports(TransportWebService)
     */
    public static List<TransportType> getTransportTypes(TransportWebService service) {
    	String[] transports = getPreferredTransports(service);
    	if (transports == null || transports.length == 0)
    		return null;
    	
    	List<TransportType> result = new ArrayList<TransportType>(transports.length);
    	for (String transport : transports)
    		result.add(TransportType.valueOf(transport));
    	return result;
    }

    /**
     * Cached discovery results shared by getPreferredTransports and lookupTransportHostsAndPort.
     * Once set, discovery is not called again until updateTransportTypes replaces it or a SOAP
     * error clears it.
     */
    private static Map<String, Object> transportDiscoveryResults = null;

    /**
     * Returns the names of the preferred transports (as strings). Transports given by the "t"
     * property come first; in upload mode, if none or "Auto" is given, the chainable transports
     * from transport discovery (or the transport.preferred property) are added in their order.
     * 
     *  @param service the web service
     *  @return the (possibly empty) array of preferred transport names; never null
     */
    public static String[] getPreferredTransports(TransportWebService service) {
        // Duplicates are skipped with contains checks before adding; the list keeps insertion
        // order.
        List<String> result = new ArrayList<String>(3); // Use a list to eliminate duplicates
        
        // Transports from the "t" property are added first. Discovery or defaults are consulted
        // only when that step asks for more.
        if (shouldContinueAddingTransportsAfterProperties(result)) {
            if (transportDiscoveryResults == null) {
                ImmutablePhaseChangeEvent.builder()
							.name(UploadPhases.DeterminingTransport.getPhaseName())
							.build().map(Logger::writeEvent);
                // Discovery is called with retry, and only when nothing is cached.
                transportDiscoveryResults = (Map) WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
				    public void setNetworkIsReachable(boolean isReachable) {}
                    @Override
                    public Map<String, Object> invoke() { return service.authenticateForTransportDiscovery(); }
                });
	            if (WebServiceUtil.doesContainSOAPError(transportDiscoveryResults)) {
	                WebServiceUtil.displaySOAPErrorMessages(transportDiscoveryResults);
	                Logger.info("Failed to retrieve current preferred transport order; reverting to default values");
	                // Cleared so the transport.preferred fallback is used now and discovery is
	                // tried again on the next call.
	                transportDiscoveryResults = null; 
	            }
            }
            if (transportDiscoveryResults != null) {
                Object [] preferredTransports = (Object [])transportDiscoveryResults.get("PreferredTransports");
                for (Object preferredTransport : preferredTransports) {
                    String t = ((String) preferredTransport).trim();
                    try {
                        // Only chainable transports known to TransportType are added. Unknown
                        // names are ignored, and names already present are skipped.
                        if (!result.contains(t) && TransportType.valueOf(t).isChainable()) {
                            result.add(t);
                        }
                    }
                    catch (IllegalArgumentException unknownTransport) {
                        // Server sending some transport that we don't know about; just ignore it
                    }       
                }
            }
            else {
    	        String fromDefaults = System.getProperty("transport.preferred");
                if (fromDefaults != null && fromDefaults.length() > 0) {
                    String [] split = fromDefaults.split(",");
                    for (String s : split) {
                        s = s.trim();
                        try {
                            // Same filtering as for the discovery list.
                            if (!result.contains(s) && TransportType.valueOf(s).isChainable()) {
                                result.add(s);
                            }
                        }
                        catch (IllegalArgumentException unknownTransport) {
                            // Unknown transport in the defaults; just ignore it
                        }
                    }
                }
            }

        }
        return result.toArray(String[]::new);
    }

	/**
	 * Adds transports from the "t" property to result. Returns true when chainable transports from
	 * discovery or defaults should also be added.
	 */
	private static boolean shouldContinueAddingTransportsAfterProperties(List<String> result) {
		String mode = System.getProperty("m");
    	// Outside upload mode, the raw "t" value (or HTTP) is the only entry, even if it is
    	// comma-separated. Example: "Aspera,DAV" yields the single string "Aspera,DAV".
    	if (mode == null || !mode.equals("upload")) {
    		String transport = System.getProperty("t");
    		if (transport == null || transport.length() == 0) {
    			transport = TransportType.HTTP.name();
    			// Set this in case other code cares what the actual value is (it has a default anyway)
    			System.setProperty("t", transport);
    		}
    		result.add(transport);
    		return false;
    	}

        String fromProperties = System.getProperty("t");
        if (fromProperties == null || fromProperties.length() == 0) {
        	// Upload mode with no "t" value relies entirely on discovery or defaults.
        	return true;
        }
        String [] split = fromProperties.split(",");
        for (String s : split) {
        	s = s.trim();
        	try {
        		// Transports listed before "Auto" are kept. Names after it are not read.
        		if (s.equals("Auto")) {
        			// Auto requested; just add the list of chainable transports
        			return true;
        		}
        		// A non-chainable transport cannot be combined with others, so it replaces
        		// everything gathered so far and stops parsing.
        		if (!TransportType.valueOf(s).isChainable()) {
        			result.clear();
        			result.add(s);
        			return false;
        		}
        		// Repeated names in "t" are not filtered here.
        		result.add(s);
        	}
        	catch (IllegalArgumentException unknownTransport) {
        		// Unknown transport; warn but don't error out here
        		Logger.warn("Unknown transport type: " + s);
        	}
        }
		return false;
	}
    
    /** Returns a list of the transport types from the reserved transporter
     * property "t." If it is not set, upload and diagnostic modes use the
     * transport.preferred property and other modes return HTTP.
     *
     * @throws UnknownTransportException in the event of an unrecognized transport
     */
    public static List<TransportType> getTransports() throws UnknownTransportException {
    	// Unlike getPreferredTransports, unknown names here throw UnknownTransportException.
    	// Chainability is not checked, and discovery is not consulted.
    	String t = System.getProperty("t");
    	List<TransportType> transports = new ArrayList<TransportType>();
        
        if (t == null || t.length() == 0) {
            String m = System.getProperty("m");
            // Upload and diagnostic modes without "t" use transport.preferred. If that is also
            // unset, the result is empty.
            if(m != null && (m.equals(TransporterGlobalValues.UPLOAD_MODE_NAME) || m.equals(TransporterGlobalValues.DIAGNOSTIC_MODE_NAME))) {
                String fromDefaults = System.getProperty("transport.preferred");
                if(fromDefaults != null && fromDefaults.length() > 0) {
                	for (String s : fromDefaults.split(",")) {
                    	if (s != null)
                    		try { transports.add(TransportType.valueOf(s.trim())); }
                    		catch (IllegalArgumentException e) { throw new UnknownTransportException(s); }
    				}
                }
            } else {
            	transports.add(TransportType.HTTP);
            }
        } else {
            for (String s : t.split(",")) {
            	if (s != null)
                	try { transports.add(TransportType.valueOf(s.trim())); }
                	catch (IllegalArgumentException e) { throw new UnknownTransportException(s); }
			}
        }

		return transports;
    }

	public static List<String> getSpecifiedTransportTypes() {
		String transportTypes = System.getProperty("t", "");
		if (transportTypes.isBlank()) {
			// a blank value also yields an empty list below
			List.of();
		}
		// Trims each entry and drops empty ones. Example: " A, ,B" gives [A, B].
		return Arrays.stream(transportTypes.split(","))
				.map(String::trim)
				.filter(Predicate.not(String::isEmpty))
				.collect(Collectors.toList());
	}
	
	public static Predicate<String> getSpecifiedTransportTypesFilter() {
		String transportTypes = System.getProperty("t", "");
		if (transportTypes.isBlank()) {
			// No "t" value means every transport name passes the filter.
			return transportName -> true;
		}
		List<String> specifiedTypes = getSpecifiedTransportTypes();
		return specifiedTypes::contains;
	}


    /**
     * @deprecated moved to com.apple.transporter.core.transport.util.CoreTransportUtil.splitDiagnosticPath
     */
    @Deprecated
    public static void splitDiagnosticPath(String diagnosticPath, TransportInterface transport) {
    	CoreTransportUtil.splitDiagnosticPath(diagnosticPath, transport);
    }

    /**
     * True only when the web service reply carries a PreferredTransports entry.
     */
    public static boolean doesPreferredTransportsNeedToBeUpdated(Map<String, Object> webServiceCallReturnValue) {
    	
    	if (webServiceCallReturnValue == null || webServiceCallReturnValue.size() == 0) {
    		return false;
    	}
    	
    	Object [] preferredTransports = (Object [])webServiceCallReturnValue.get("PreferredTransports");
		if (preferredTransports != null) {
			return true;
		}
		
		return false;
    }
    
    public static List<TransportType> updateTransportTypes(TransportWebService service, Map<String, Object> webServiceCallReturnValue) {
    	
    	if (webServiceCallReturnValue == null || webServiceCallReturnValue.size() == 0) {
			throw new IllegalArgumentException("The argument webServiceCallReturnValue cannot be null or empty.");
		}

    	Object [] preferredTransports = (Object [])webServiceCallReturnValue.get("PreferredTransports");
		if (preferredTransports == null) {
			throw new IllegalArgumentException("The argument webServiceCallReturnValue must have the PreferredTransports.");
		}

		// Replaces the cached discovery results, so the transport order and host lookup follow
		// this reply from now on.
		transportDiscoveryResults = webServiceCallReturnValue;
		return getTransportTypes(service);
    }

    /**
     * Logs totals for the transfer, then one block per file that has metrics. Previous and
     * re-transmitted byte lines appear only when their counts are above zero.
     */
    public static void logTransferSummary(TransportPackageReporter reporter, TransferMetrics metrics)
    {
        Logger.info("Transfer Metrics Summary:");
        if (metrics.previousBytesSent() > 0)
            Logger.info("    bytes previously transmitted: " + metrics.previousBytesSent());
        Logger.info("    bytes transmitted: " + metrics.totalBytesSent());
        if (metrics.lostBytesSent() > 0)
            Logger.info("    bytes re-transmitted due to connection issues: " + metrics.lostBytesSent());
        
        reporter.getFiles().stream().forEach(f ->
            reporter.transferMetricsForFile(f).ifPresent(m -> {
                Logger.info("    " + f.getName() + " transfer metrics:");
                if (m.previousBytesSent() > 0)
                    Logger.info("        bytes previously transmitted: " +  m.previousBytesSent());
                Logger.info("        bytes transmitted: " + m.totalBytesSent());
                if (m.lostBytesSent() > 0)
                    Logger.info("        bytes re-transmitted due to connection issues: " + m.lostBytesSent());
            })
            );
    }
}
