/*
 * Provides static helpers for uploading packages: posting upload-progress notifications to the
 * default NotificationCenter, building remote paths, reading values from authentication result
 * maps, probing transport hosts and ports, ordering package files, and choosing transports from
 * system properties. Per-file progress lives in the shared map uploadingFilesAndBytesSent. The
 * preparing and finished posts reset that map to null, the partial and chunk posts create and
 * update it, and the succeeded post removes one file's entry. getPreferredTransports fetches
 * discovery results once and caches them in a static field. lookupTransportHostsAndPort reads that
 * cache during performDiagnostic, and the hosts that fail are kept for
 * failedDiagnosticHostsForTransport.
 */
package com.apple.transporter.util;

import com.apple.transporter.Application;
import com.apple.transporter.WebService;
import com.apple.transporter.WebServiceInvoker;
import com.apple.transporter.factory.TransportFactory;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.log.Logger;
import com.apple.transporter.model.ITMSPackage;
import com.apple.transporter.transport.TransportConnectionSpec;
import com.apple.transporter.transport.UnknownTransportException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * Every member is static, so the maps below are shared by all callers in the process: progress
 * counts, the discovery cache and diagnostic failures are not tied to one upload.
 */
public class TransportUtil {

	/**
	 * passphrase() returns this constant unchanged.
	 */
	private static final String embeddedPassphrase = "PASSPHRASE_PLACEHOLDER";
	/**
	 * Lower-case substring that isOSMac accepts in os.name in addition to the configured Mac
	 * search name.
	 */
	private static final String DARWIN_OS = "darwin";

	/**
	 * Running byte totals per file, keyed by whatever name the progress posts received. It is null
	 * between batches and created lazily by the first partial or chunk post.
	 */
	private static Map<String, Long> uploadingFilesAndBytesSent;
	/**
	 * Failed hosts from the latest performDiagnostic run, per transport name. A host is listed
	 * once per failing port, so a host can repeat in its list.
	 */
	private static Map<TransportFactory.Name, List<String>> transportToFailedDiagnosticHosts = new HashMap<TransportFactory.Name, List<String>>();
	/**
	 * Map returned by authenticateForTransportDiscovery. getPreferredTransports fills it only
	 * while it is null. lookupTransportHostsAndPort reads its TransportHosts.<name> entries, and
	 * PreferredTransports gives the transport order.
	 */
	private static Map transportDiscoveryResults = null;

	/**
	 * Posts FileInPackageUploadSucceeded with the file as object and the package under Package,
	 * but only for a file that exists on disk. It first drops the file's progress entry, trying
	 * the bare name and then the full path, so an entry stored under either key is cleared.
	 */
	public static void postFileUploadSucceededNotification(ITMSPackage pkg, File oneFile) {
		if (oneFile == null || !oneFile.exists()) {
			return;
		}

		if (uploadingFilesAndBytesSent != null) {
			Object anObj = uploadingFilesAndBytesSent.remove(oneFile.getName());
			if (anObj == null) {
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
	 * Starts a batch by setting the progress map to null, so totals from an earlier batch or
	 * attempt do not add onto this one. A null or empty list returns early and leaves the map
	 * untouched. IsResumedUpload and IsRetry are always set; Package only when non-null.
	 */
	public static void postPreparingToUploadFilesNotification(List<File> filesToUpload, ITMSPackage aPackage, boolean isResumedUpload, boolean isRetry) {
		if (filesToUpload == null || filesToUpload.size() == 0) {
			return;
		}

		uploadingFilesAndBytesSent = null;

		Notification notification = new Notification("PreparingToUploadFilesInPackage", filesToUpload);
		Map<String, Object> userInfo = notification.getUserInfo();
		userInfo.put("IsResumedUpload", new Boolean(isResumedUpload));
		userInfo.put("IsRetry", new Boolean(isRetry));
		if (aPackage != null) {
			userInfo.put("Package", aPackage);
		}
		NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
		defaultCenter.postNotification(notification);
	}

	/**
	 * Ends a batch by clearing all per-file totals, then posts the caller's map as the
	 * notification object, even when that map is null.
	 */
	public static void postFinishedUploadOfFilesNotification(Map uploadedFileInfo, ITMSPackage aPackage) {
		uploadingFilesAndBytesSent = null;

		Notification notification = new Notification("FinishedUploadOfFilesInPackage", uploadedFileInfo);
		if (aPackage != null) {
			Map<String, Object> userInfo = notification.getUserInfo();
			userInfo.put("Package", aPackage);
		}

		NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
		defaultCenter.postNotification(notification);
	}

	/**
	 * Posts the overall byte count boxed as a Long; no state is read or stored.
	 */
	public static void postTotalBytesWrittenToServerNotification(long bytesWritten) {
		Notification notification = new Notification("TotalBytesWrittenToServer", new Long(bytesWritten));
		NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
		defaultCenter.postNotification(notification);
	}

	/**
	 * bytesWritten is a cumulative total, not a delta: it replaces the stored value and is posted
	 * with the file size. A repeat of the stored total is dropped without posting; for example
	 * 4096 after 4096 posts nothing, while 8192 after 4096 posts. A blank name is ignored.
	 */
	public static void postFileHasBeenPartiallyUploadedNotification(String fileName, long bytesWritten, long fileSize) {
		if (fileName == null || fileName.trim().length() == 0) {
			return;
		}

		if (uploadingFilesAndBytesSent == null) {
			uploadingFilesAndBytesSent = new HashMap<String, Long>();
		}

		Long storedBytesWritten = (Long) uploadingFilesAndBytesSent.get(fileName);
		if (storedBytesWritten != null) {
			if (storedBytesWritten.longValue() == bytesWritten) {
				return;
			}
		}
		uploadingFilesAndBytesSent.put(fileName, bytesWritten);

		Notification notification = new Notification("FileHasBeenPartiallyUploaded", fileName);
		Map<String, Object> userInfo = notification.getUserInfo();
		userInfo.put("BytesWritten", new Long(bytesWritten));
		userInfo.put("FileSize", new Long(fileSize));
		NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
		defaultCenter.postNotification(notification);
	}

	/**
	 * Converts a chunk size into a running total and hands it to
	 * postFileHasBeenPartiallyUploadedNotification, which stores and posts it. The total is stored
	 * only through that call or the reset below. Example: stored 300 and chunk 200 give 500. A
	 * blank name, a zero chunk or a zero file size is ignored.
	 */
	public static void postFileChunkHasBeenUploadedNotification(String fileName, long chunkSize, long fileSize) {
		if (fileName == null || fileName.trim().length() == 0 || chunkSize == 0 || fileSize == 0) {
			return;
		}

		if (uploadingFilesAndBytesSent == null) {
			uploadingFilesAndBytesSent = new HashMap<String, Long>();
		}

		Long previouslyUploadedBytes = (Long) uploadingFilesAndBytesSent.get(fileName);

		// Restart the count when Talveno reports the whole file again after it was fully counted
		if (TransportFactory.isTalvenoTransportType()) {
			if (previouslyUploadedBytes != null) {
				// Talveno can report the whole file again as one chunk after it has already been
				// counted in full. When the chunk size, the file size and the stored total are all
				// equal, the count restarts at zero. Without this the total would grow past the
				// file size, for example 100 + 100 = 200 on a 100-byte file.
				if ((chunkSize == fileSize) && (fileSize == previouslyUploadedBytes.longValue())) {
					previouslyUploadedBytes = new Long(0);
					uploadingFilesAndBytesSent.put(fileName, previouslyUploadedBytes);
				}
			}
		}

		// No stored entry means this is the first chunk counted since the last reset, so the chunk
		// itself is the total.
		Long bytesUploadedSoFar = null;
		if (previouslyUploadedBytes == null) {
			bytesUploadedSoFar = new Long(chunkSize);
		}
		else {
			long sum = previouslyUploadedBytes.longValue() + chunkSize;
			bytesUploadedSoFar = new Long(sum);
		}

		postFileHasBeenPartiallyUploadedNotification(fileName, bytesUploadedSoFar.longValue(), fileSize);
	}

	/**
	 * Joins folder and package name with one separator. A / is added unless the folder already
	 * ends in / or \, and one leading / is dropped from the name. Example: up and /p.itmsp give
	 * up/p.itmsp. With a non-empty serviceAddress property and WebDAV a trailing / is added,
	 * giving up/p.itmsp/. A null or empty folder, or a blank name, returns null.
	 */
	public static String remoteFilePath(String folderPath, String newPackageName) {
		if (folderPath == null || folderPath.length() == 0) {
			return null;
		}
		if (newPackageName == null || newPackageName.trim().length() == 0) {
			return null;
		}

		String path = folderPath;
		String serviceAddress = System.getProperty("serviceAddress");

		if ((!folderPath.endsWith("/")) && (!folderPath.endsWith("\\"))) {
			path = path + "/";
		}
		if (newPackageName.startsWith("/")) {
			newPackageName = newPackageName.substring(1, newPackageName.length());
		}

		if ((serviceAddress != null) && (!serviceAddress.equals("")) && (TransportFactory.isWebDAVTransportType())) {
			path = path + newPackageName + "/";
			Logger.extreme("A trailing slash was added to the remote path: " + path);
		}
		else {
			path = path + newPackageName;
		}

		return path;
	}

	/**
	 * Builds area/user/folder/package from trimmed parts, returning null for a blank folder, name
	 * or user. Example: area /t, user u, folder f and name p give /t/u/f/p. A folder that starts
	 * with a separator gets no extra one before it, and a folder that ends with one gets no extra
	 * one after it.
	 */
	public static String remoteFilePath(String transportArea, String username, String folderPath, String newPackageName) {
		if (folderPath == null || folderPath.trim().length() == 0) {
			return null;
		}
		if (newPackageName == null || newPackageName.trim().length() == 0) {
			return null;
		}
		if (username == null || username.trim().length() == 0) {
			return null;
		}

		String path = null;
		// An empty area leaves the path empty, so a folder without a leading separator still gets
		// a leading /. Example: null area, folder f and name p give /f/p, and the user is not
		// included.
		if (transportArea == null || transportArea.length() == 0) {
			path = "";
		}
		else if ((transportArea.endsWith("/")) || (transportArea.endsWith("\\"))) {
			path = transportArea.trim() + username.trim();
		}
		else {
			path = transportArea.trim() + "/" + username.trim();
		}

		if ((!folderPath.startsWith("/")) && (!folderPath.startsWith("\\"))) {
			path = path + "/";
		}

		if ((folderPath.endsWith("/")) || (folderPath.endsWith("\\"))) {
			path = path + folderPath.trim() + newPackageName.trim();
		}
		else {
			path = path + folderPath.trim() + "/" + newPackageName.trim();
		}

		return path;
	}

	/**
	 * Returns hosts and ports for one transport, preferring the cached discovery map. Each entry
	 * there is host or host:port. Hosts and TCP ports go into separate sets, so duplicates
	 * collapse and the pairing of host to port is lost, and UDP ports are empty. Example: a:22 and
	 * b:22 give hosts {a, b} and ports {22}. A non-numeric port makes parseInt throw.
	 */
	private static TransportConnectionSpec lookupTransportHostsAndPort(TransportFactory.Name transportName) {
		// A null name means DAV, both for the discovery key and for the property prefix. The
		// reassignment is local, so callers still hold the name they passed.
		transportName = transportName == null ? TransportFactory.Name.DAV : transportName;

		// First, try to grab the properties from authenticateForTransportDiscovery results
		if (transportDiscoveryResults != null) {
			Object[] hosts = (Object[]) transportDiscoveryResults.get("TransportHosts." + transportName.toString());
			if (hosts != null) {
				Set<String> hostSet = new HashSet<String>();
				Set<Integer> portSet = new HashSet<Integer>();
				for (Object host : hosts) {
					String s = (String) host;
					String[] split = s.split(":");
					if (split.length > 0) {
						hostSet.add(split[0]);
					}
					if (split.length > 1) {
						portSet.add(Integer.parseInt(split[1]));
					}
				}
				// The arrays follow HashSet iteration order, not the order in the discovery
				// result.
				return new TransportConnectionSpec(hostSet.toArray(new String[hostSet.size()]), ArrayUtils.toPrimitive(portSet.toArray(new Integer[portSet.size()]), -1), new int[0]);
			}
		}

		// Fall back to the system properties
		String prefix = "transport." + transportName + ".";
		String hosts = System.getProperty(prefix + "hosts");
		String tcpPorts = System.getProperty(prefix + "tcpPorts");
		String udpPorts =System.getProperty(prefix + "udpPorts");
		// Property values are passed unparsed; TransportConnectionSpec decides how absent or
		// malformed values are handled.
		TransportConnectionSpec result = new TransportConnectionSpec(hosts, tcpPorts, udpPorts);
		return result;
	}

	/**
	 * Returns the list kept from the last performDiagnostic run for this name, or a new empty list
	 * when none was kept. The stored list itself is returned, so changes made by the caller show
	 * up in the map.
	 */
	public static List<String> failedDiagnosticHostsForTransport(TransportFactory.Name name) {
		List<String> result = transportToFailedDiagnosticHosts.get(name);
		if (result == null) {
			result = new ArrayList<String>();
		}
		return result;
	}

	/**
	 * Tests the transport hosts and ports taken from the discovery results or from the properties
	 *    transport.<TRANSPORT NAME>.hosts
	 *    transport.<TRANSPORT NAME>.tcpPorts
	 *    transport.<TRANSPORT NAME>.udpPorts
	 * unless overridden by diagnosticHost and diagnosticPort.
	 *
	 * @param transportName the transport to test; DAV when null
	 * @param failFast when false, any failed host/port check makes the result false
	 * @return false if no hosts are configured or every host has at least one failed check
	 */
	public static boolean performDiagnostic(TransportFactory.Name transportName, boolean failFast) {
		Logger.info("Performing transport diagnostic test ...");

		TransportConnectionSpec spec = lookupTransportHostsAndPort(transportName);
		List<String> gatherHosts = Arrays.asList(spec.getHosts());
		int[] tcpPorts = spec.getTcpPorts();
		int[] udpPorts = spec.getUdpPorts();

		// The diagnosticHost and diagnosticPort properties replace the looked-up values entirely.
		// A port override also empties the UDP ports. An unparsable port returns false before any
		// host is tried.
		String diagnosticHostOverride = System.getProperty("diagnosticHost");
		String diagnosticPortOverride = System.getProperty("diagnosticPort");

		if ((diagnosticHostOverride != null) && (diagnosticHostOverride.length() > 0)) {
			gatherHosts = Arrays.asList(new String[] { diagnosticHostOverride });
		}
		if ((diagnosticPortOverride != null) && (diagnosticPortOverride.length() > 0)) {
			try {
				tcpPorts = new int[] { (new Integer(diagnosticPortOverride)).intValue() };
				udpPorts = new int[] {};
			}
			catch (Throwable t) {
				Logger.error("Could not convert the diagnosticPort value (" + diagnosticPortOverride + ") to an int.", t);
				return false;
			}
		}

		// Example with failFast set: hosts a and b, with a failing one port, give one distinct
		// failed host against two distinct hosts, so the result stays true. If b fails too, two
		// equals two and the result is false.
		boolean returnValue = true;

		if (!gatherHosts.isEmpty()) {
			Logger.debug("Testing available hosts...");

			List<String> failedHosts = new ArrayList<String>();
			for (String host : gatherHosts) {
				// Every host is tried on every TCP port and then every UDP port, with no early
				// exit. Each failing port adds the host again.
				for (int port : tcpPorts) {
					if (!testHostAndPort(host, port, true)) {
						if (!failFast) {
							returnValue = false;
						}
						failedHosts.add(host);
					}
				}
				for (int port : udpPorts) {
					if (!testHostAndPort(host, port, false)) {
						if (!failFast) {
							returnValue = false;
						}
						failedHosts.add(host);
					}
				}
			}
			// With failFast set, this is the only test that can make the result false. It compares
			// the count of distinct failed hosts to the count of distinct hosts.
			if (new HashSet<String>(gatherHosts).size() == new HashSet<String>(failedHosts).size()) {
				// Without failFast the same check still applies, though any single failure has
				// already made the result false.
				returnValue = false;
			}

			// The list is stored under the name as passed, so a null argument is stored under
			// null, not under DAV.
			transportToFailedDiagnosticHosts.put(transportName, failedHosts);
		}
		else {
			// No hosts from discovery, properties or override: the check fails and nothing is
			// stored for this transport.
			returnValue = false;
			Logger.error("Unable to obtain diagnostic mode configuration from local or remote sources.");
		}

		Logger.info("Done performing transport diagnostic test.");
		return returnValue;
	}

	/**
	 * Returns true when the host answers. A host starting with http is opened as a URL, and
	 * portNum and tcp are then ignored. For TCP, success means the socket connected. For UDP, one
	 * byte is sent and a reply must arrive within 15 seconds. A blank host returns false.
	 */
	public static boolean testHostAndPort(String host, int portNum, boolean tcp) {
		Logger.extreme("  testing host/port: " + host + "/" + portNum + (tcp ? " (tcp)" : " (udp)"));
		if (host == null || host.length() == 0) {
			return false;
		}

		String checkedHost = host;
		
		// HTTP connect if host string starts with http, HTTPS transport types
		if (host.startsWith("http")) {
			try {
				URL transportDestinationURL = new URL(host);
				HttpURLConnection connection = (HttpURLConnection) transportDestinationURL.openConnection();
				connection.connect();
				return true;
			}
			catch (MalformedURLException mue) {
				Logger.error("An error occurred while connecting to the transport host " + host, mue);
				// A failed HTTP check skips the socket probe, because a null host makes the method
				// return false.
				checkedHost = null;
			}
			catch (Throwable t) {
				Logger.error("An error occurred while connecting to the transport host " + host + ": " + t.getMessage());
				checkedHost = null;
			}
		}

		if (checkedHost == null) {
			return false;
		}

		boolean didSucceed = false;
		Socket socketConnection = null;
		DatagramSocket datagramSocket = null;
		// In diagnostic mode this flag goes with each failure message to Logger.error.
		boolean isDiagnosticMode = "diagnostic".equals(System.getProperty("m"));
		try {
			if (tcp) {
				socketConnection = new Socket(checkedHost, portNum);
				socketConnection.setSoTimeout(15000);
				Logger.debug("  Connection succeeded to host " + checkedHost + " on TCP port "+ portNum);
				didSucceed = true;
			}
			else {
				datagramSocket = new DatagramSocket();
				datagramSocket.setSoTimeout(15000);
				datagramSocket.connect(InetAddress.getByName(checkedHost), portNum);
				// Uses a 1024-byte zeroed buffer with length 1, so one zero byte is sent. The same
				// packet object then takes the reply.
				DatagramPacket packet = new DatagramPacket(new byte[1024], 0, 1);
				datagramSocket.send(packet);
				datagramSocket.receive(packet);
				Logger.debug("  Connection succeeded to host " + checkedHost + " on UDP port "+ portNum);
				didSucceed = true;
			} 
		}
		catch (SocketTimeoutException e) {
			Logger.error("Connection timed out before being able to reach host: " + checkedHost, isDiagnosticMode);
		}
		catch (UnknownHostException e) {
			Logger.error("Unknown host: " + checkedHost, isDiagnosticMode);
		}
		catch (IOException e) {
			Logger.error("An I/O error occurred while connecting to the transport host/port " + checkedHost + "/" + portNum, e, isDiagnosticMode);
		}
		catch (Throwable t) {
			Logger.error("An error occurred while connecting to the transport host/port " + checkedHost + "/" + portNum + ": " + t, t, isDiagnosticMode);
		}
		finally {
			try {
				if (socketConnection != null) {
					socketConnection.close();
				}
				if (datagramSocket != null) {
					datagramSocket.close();
				}
			}
			catch (IOException ioe) {
				Logger.error("Could not close the connection.", ioe);
			}
		}
		return didSucceed;
	}

	/**
	 * The transport types checked by isAsperaTransportType and isTalvenoTransportType read an
	 * array, and a missing entry returns null. Every other type reads one name under the key in
	 * webDavServerNameKey and always returns a one-element list; that element is null when the key
	 * is absent.
	 */
	public static List<String> serverNamesFromAuthenticateReturnValue (Map authenticateReturnValue) {
		List<String> result = null;

		if (authenticateReturnValue == null) {
			return null;
		}

		if (TransportFactory.isAsperaTransportType() || TransportFactory.isTalvenoTransportType()) {
			// Aspera and Talveno return an array of hosts. The map key for it is itself read from
			// a system property.
			Object[] serverNamesArray = (Object[]) authenticateReturnValue.get(System.getProperty("transportHostsKey"));
			if (serverNamesArray == null) {
				return null;
			}
			result = new ArrayList<String>();
			for (Object serverName : serverNamesArray) {
				result.add((String)serverName);
			}
		}
		else {
			String aServerName = (String) authenticateReturnValue.get(System.getProperty("webDavServerNameKey"));
			result = new ArrayList<String>();
			result.add(aServerName);
		}

		return result;
	}

	public static String folderPathFromAuthenticateReturnValue (Map authenticateReturnValue) {
		if (authenticateReturnValue == null) {
			return null;
		}

		// WebDAV reads the folder under the key named by webDavFolderPathKey; every other
		// transport uses transportPathKey.
		if (TransportFactory.isWebDAVTransportType()) {
			return (String) authenticateReturnValue.get(System.getProperty("webDavFolderPathKey"));
		}
		else {
			return (String) authenticateReturnValue.get(System.getProperty("transportPathKey"));
		}
	}

	/**
	 * As with the other readers here, the map key is not fixed: it is the value of a system
	 * property, here newPackageNameKey, so the property and the server map must agree.
	 */
	public static String newPackageNameFromAuthenticateReturnValue (Map authenticateReturnValue) {
		if (authenticateReturnValue == null) {
			return null;
		}

		return (String) authenticateReturnValue.get(System.getProperty("newPackageNameKey"));
	}

	public static String passphrase() {
		return embeddedPassphrase;
	}

	/**
	 * Always resolves to the embedded id_dsa path; no property is consulted.
	 */
	public static String identityFilePath() {
		return identityFilePathForEmbeddedFile();
	}

	public static String identityFilePathFromProperty() throws Exception {
		return null;
	}

	/**
	 * Builds user.dir/Contents/Resources/id_dsa, so the result depends on the working directory at
	 * call time. The file is not checked for existence.
	 */
	public static String identityFilePathForEmbeddedFile() {
		String filePath = NSPathUtilities.stringByAppendingPathComponent("Contents", "Resources");
		filePath = NSPathUtilities.stringByAppendingPathComponent(filePath, "id_dsa");
		String identityFilePath = NSPathUtilities.stringByAppendingPathComponent(System.getProperty("user.dir"), filePath);
		Logger.extreme("default identity file is used");
		return identityFilePath;
	}

	/**
	 * Copies the id_dsa.ppk resource into a new temp file marked for deletion at JVM exit and
	 * returns its path, so each call creates another file. Any exception while creating or copying
	 * is logged and rethrown wrapped in a RuntimeException.
	 */
	public static String identityPPKFilePathForEmbeddedFile() {
        File tmp = null;
        try {
            tmp = File.createTempFile("id_dsa_", "ppk");
            tmp.deleteOnExit();
            InputStream keyStream = StreamUtil.getResourceAsStream("id_dsa.ppk");
            OutputStream out = new FileOutputStream(tmp);
            IOUtils.copy(keyStream, out);
            out.close();
            keyStream.close();
            
            return tmp.getPath();
		}
		catch (Exception e) {
			Logger.error("Failed to obtain id_dsa.ppk", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns 0 when the map is null or has no value under the key named by transportPortKey. A
	 * present value must be a decimal string, or parseInt throws NumberFormatException.
	 */
	public static int transportPortFromAuthenticateReturnValue (Map authenticateReturnValue) {
		if (authenticateReturnValue == null) {
			return 0;
		}

		String port = (String) authenticateReturnValue.get(System.getProperty("transportPortKey"));
		if (port != null) {
			int portInt = Integer.parseInt(port);
			return portInt;
		}
		return 0;
	}

	public static String transportUserFromAuthenticateReturnValue (Map authenticateReturnValue) {
		if (authenticateReturnValue == null) {
			return null;
		}

		return (String) authenticateReturnValue.get(System.getProperty("transportUserKey"));
	}

	public static String transportAreaFromAuthenticateReturnValue (Map authenticateReturnValue) {
		if (authenticateReturnValue == null) {
			return null;
		}

		return (String) authenticateReturnValue.get(System.getProperty("transportAreaKey"));
	}

	/**
	 * The key name comes from the transportCertificiateKey property, spelled exactly this way.
	 */
	public static String transportCertificateFromAuthenticateReturnValue (Map authenticateReturnValue) {
		if (authenticateReturnValue == null) {
			return null;
		}

		return (String) authenticateReturnValue.get(System.getProperty("transportCertificiateKey"));
	}

	public static String transportTokenFromAuthenticateReturnValue (Map authenticateReturnValue) {
		if (authenticateReturnValue == null) {
			return null;
		}

		return (String) authenticateReturnValue.get(System.getProperty("transportTokenKey"));
	}

	/**
	 * Orders files so that each encrypted file comes directly before its info file, followed by
	 * all other files. Example: info file I, its encrypted file E and another file M give E, I, M.
	 * Groups are keyed by bare name, so same-named files in different folders keep only the last
	 * one. HashMap iteration leaves the order of pairs and of misc files undefined. A null package
	 * returns the list unchanged; a null or empty list returns null.
	 */
	public static List<File> orderedFilesToBeUploaded (List<File> filesToUpload, ITMSPackage aPkg) throws Exception {
		if (filesToUpload == null || filesToUpload.size() == 0) {
			return null;
		}

		if (aPkg == null) {
			return filesToUpload;
		}

		// parse out the different files into the package into separate lists
		// and then later put them in whatever order they are needed for upload 
		Map<String, File> infoFiles = new HashMap<String, File>();
		Map<String, File> encryptedFiles = new HashMap<String, File>();
		Map<String, File> miscFiles = new HashMap<String, File>();
		Logger.extreme("Dividing the files into groups by their extension ...");
		for (File oneFileInPkg : filesToUpload) {
			String oneFileInPkgName = oneFileInPkg.getName();
			if (aPkg.isInfoFileName(oneFileInPkgName)) {
				infoFiles.put(oneFileInPkg.getName(), oneFileInPkg);
			}
			else if (aPkg.isEncryptedFileName(oneFileInPkgName)) {
				encryptedFiles.put(oneFileInPkg.getName(), oneFileInPkg);
			}
			else {
				miscFiles.put(oneFileInPkg.getName(), oneFileInPkg);
			}
		}
		Logger.extreme("\n infoFiles:\n" + infoFiles.values());
		Logger.extreme("\n encryptedFiles:\n" + encryptedFiles.values());
		Logger.extreme("\n miscFiles:\n" + miscFiles.values());
		Logger.extreme("Done dividing the files into groups by their extension.");

		// first upload a pair of encrypted and info files
		List<File> orderedArray = new ArrayList<File>();

		Iterator<File> infoFilesEnum = null;
		infoFilesEnum = infoFiles.values().iterator();
		while (infoFilesEnum != null &&	infoFilesEnum.hasNext()) {
			File oneInfoFileInPkg = infoFilesEnum.next();
			String infoFileName = oneInfoFileInPkg.getName();
			String encryptedFileName = aPkg.encryptedFileNameForInfoFileName(infoFileName);
			// Removing each match lets the check after the loop catch encrypted files that no info
			// file claimed.
			File oneEncryptedFileInPkg = (File) encryptedFiles.remove(encryptedFileName);
			if (oneEncryptedFileInPkg == null) {
				throw new Exception("No info file found for encrypted file: " + encryptedFileName);
			}
			
			// Each encrypted file goes out directly before its matching info file. If an info file
			// has no encrypted partner, or an encrypted file no info file, the whole ordering fails.
			orderedArray.add(oneEncryptedFileInPkg);
			orderedArray.add(oneInfoFileInPkg);
		}
		if (!encryptedFiles.isEmpty()) {
			throw new Exception("No info file found for encrypted file: " + encryptedFiles.keySet().iterator().next());
		}

		// next upload the other file types
		orderedArray.addAll(miscFiles.values());

		return orderedArray;
	}

	/**
	 * Returns the absolute path of the destination property, or an empty string when it is unset
	 * or cannot be resolved. When it is unset, a null File is passed to
	 * FileUtil.absolutePathForFile, and that call's result decides the outcome.
	 */
	public static String destinationPathFromProperty() {
		String destOption = System.getProperty("destination");
		String destPath = "";
		File destFile = null;

		if ((destOption != null) && (destOption.length() > 0)) {
			destFile = new File(destOption);
		}

		try {
			destOption = FileUtil.absolutePathForFile(destFile);
		} catch (IOException ioe) {
			Logger.error("Cannot get the full destination path.", ioe);
			destOption = null;
		}

		if (destOption != null && destOption.length() > 0) {
			File aFile = new File(destOption);
			destPath = aFile.getAbsolutePath();
		}

		return destPath;
	}

	/**
	 * True only for a directory that exists, or was just created, and that the process can both
	 * write and read. With createIfNotExists, mkdirs creates every missing parent. A path naming a
	 * regular file fails the directory test, and each failure is logged.
	 */
	public static boolean validateDirectoryPath(String aDirPath, boolean createIfNotExists) {
		if (aDirPath == null || aDirPath.trim().length() == 0) {
			return false;
		}

		File aDir = new File(aDirPath);

		if (!aDir.exists()) {
			if (createIfNotExists) {
				boolean made = aDir.mkdirs();
				if (!made) {
					Logger.error("The specified directory, "+aDirPath+", does not exist and could not be created.");
					return false;
				}
			}
			else {
				Logger.error("The specified directory, "+aDirPath+", does not exist.");
				return false;
			}
		}

		if (!aDir.isDirectory()) {
			Logger.error("The specified directory, "+aDirPath+", is not a directory.");
			return false;
		}
		if (!aDir.canWrite()) {
			Logger.error("The specified directory, "+aDirPath+", does have not write access.");
			return false;
		}
		if (!aDir.canRead()) {
			Logger.error("The specified directory, "+aDirPath+", does have not read access.");
			return false;
		}

		return true;
	}

	/**
	 * Case-insensitive substring match of os.name against the osSearchNameForWindows property.
	 * Both properties must be set, because a null from either makes toLowerCase throw.
	 */
	public static boolean isOSWindows () {
		String osName = System.getProperty("os.name").toLowerCase();
		String osSearchName = System.getProperty("osSearchNameForWindows").toLowerCase();

		if (osName.indexOf(osSearchName) > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Also matches darwin in os.name, so a Mac is detected even when the configured name does not
	 * match.
	 */
	public static boolean isOSMac () {
		String osName = System.getProperty("os.name").toLowerCase();
		String osSearchName = System.getProperty("osSearchNameForMac").toLowerCase();

		if (osName.indexOf(osSearchName) > -1) {
			return true;
		}
		if (osName.indexOf(DARWIN_OS) > -1) {
			return true;
		}
		return false;
	}

	public static boolean isOSLinux () {
		String osName = System.getProperty("os.name").toLowerCase();
		String osSearchName = System.getProperty("osSearchNameForLinux").toLowerCase();

		if (osName.indexOf(osSearchName) > -1) {
			return true;
		}
		return false;
	}

	public static boolean isOSSolarisIntel () {
		String osName = System.getProperty("os.name").toLowerCase();
		String osSearchName = System.getProperty("osSearchNameForSolaris").toLowerCase();

		if (osName.indexOf(osSearchName) > -1) {
			return true;
		}
		return false;
	}

	public static void needToSleep(long sleepDuration, String message) {
		needToSleep(sleepDuration, message, false);
	}

	/**
	 * Sleeps on the calling thread. Any failure, including interruption, is logged at extreme
	 * level and swallowed, so the caller continues as if the sleep finished. With isQuiet set,
	 * only failures are logged.
	 */
	public static void needToSleep(long sleepDuration, String message, boolean isQuiet) {
		try {
			if (!isQuiet) {
				Logger.extreme("Sleeping for "+sleepDuration+" ms");
			}
			Thread.sleep(sleepDuration);
			if (!isQuiet) {
				Logger.extreme("Done sleeping");
				Logger.debug(message);
			}
		}
		catch (Throwable t) {
			Logger.extreme("Sleep operation failed.", t);
		}
	}

	/**
	 * Left-pads with spaces to exactly desiredLength, treating null as empty. A longer string
	 * throws IllegalArgumentException. Example: ab at length 5 gives three spaces then ab, and
	 * null at 3 gives three spaces.
	 */
	public static String prependSpacesToStringToReachLength(String origString, int desiredLength) {
		if (origString != null && origString.length() > desiredLength) {
			throw new IllegalArgumentException("The length of the string '"+origString+"' is over the desiredLength "+desiredLength);
		}

		if (origString != null && origString.length() == desiredLength) {
			return origString;
		}

		if (origString == null && desiredLength == 0) {
			return "";
		}

		int origLength = 0;
		StringBuffer inProgressString = new StringBuffer();

		if (origString != null) {
			origLength = origString.length();
		}

		int numOfSpacesNeeded = desiredLength - origLength;
		for (int i = 0; i < numOfSpacesNeeded; i++) {
			inProgressString.append(" ");
		}

		if (origString != null) {
			inProgressString.append(origString);
		}

		return inProgressString.toString();
	}

	/**
	 * Right-pads under the same rules as the prepend version. Example: ab at length 5 gives ab
	 * followed by three spaces.
	 */
	public static String appendSpacesToStringToReachLength(String origString, int desiredLength) {
		if (origString != null && origString.length() > desiredLength) {
			throw new IllegalArgumentException("The length of the string '"+origString+"' is over the desiredLength "+desiredLength);
		}

		if (origString != null && origString.length() == desiredLength) {
			return origString;
		}

		if (origString == null && desiredLength == 0) {
			return "";
		}

		int origLength = 0;
		StringBuffer inProgressString = null;

		if (origString == null) {
			inProgressString = new StringBuffer();
		}
		else {
			origLength = origString.length();
			inProgressString = new StringBuffer(origString);
		}

		int numOfSpacesNeeded = desiredLength - origLength;
		for (int i = 0; i < numOfSpacesNeeded; i++) {
			inProgressString.append(" ");
		}

		return inProgressString.toString();
	}

	/**
	 * Creates destDir/<searchId>.itmsp when it is missing and writes metadata to metadata.xml
	 * there as UTF-8, replacing any existing file. Empty inputs, a failed mkdirs or a failed write
	 * return false after logging. An IOException thrown while closing in the finally block
	 * propagates to the caller instead.
	 */
	public static boolean createStubPackageForMetadata(String metadata, String searchId, String destDirPath) throws IOException {
		if (metadata == null || metadata.length() == 0) {
			return false;
		}
		if (searchId == null || searchId.length() == 0) {
			return false;
		}
		if (destDirPath == null || destDirPath.length() == 0) {
			return false;
		}

		String packageDirName = searchId + ".itmsp";
		String stubPackageDirPath = NSPathUtilities.stringByAppendingPathComponent(destDirPath, packageDirName);

		File stubPackageDir = new File(stubPackageDirPath);
		if (stubPackageDir.exists()) {
			Logger.info("The package directory "+stubPackageDirPath+" already exists so no need to create it.");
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
		File metadataFile = new File(metadataFilePath);
		if (metadataFile.exists()) {
			Logger.warn("The metadata file " + metadataFilePath + " already exists.  It will be overwritten.");
		}
		Logger.info("Writing out the metadata file ...");
		
		FileOutputStream fileOutStream = null;
		BufferedOutputStream bufferedOutStream = null;
		OutputStreamWriter outStreamWriter = null;
		
		try {
			fileOutStream = new FileOutputStream(metadataFile);
			bufferedOutStream = new BufferedOutputStream(fileOutStream);
			outStreamWriter = new OutputStreamWriter(bufferedOutStream, "UTF-8");
			outStreamWriter.write(metadata);
		}
		catch (Throwable t) {
			Logger.error("An error occurred while writing out the metadata file.", t);
			return false;
		}
		finally {
			// The writer is flushed and closed first so its buffered text reaches the file before
			// the underlying streams are closed.
			if (outStreamWriter != null) {
				outStreamWriter.flush();
				outStreamWriter.close();
			}
			if (bufferedOutStream != null)	{
				bufferedOutStream.close();
			}
			if (fileOutStream != null)	{
				fileOutStream.close();
			}
		}
		Logger.info("Finished writing out the metadata file.");
		
		return true;
	}

	/**
	 * Removes every character that is not tab, newline, carriage return, 0x20 to 0xD7FF or 0xE000
	 * to 0xFFFD. Example: a, 0x01 and b give ab. Null or empty input gives an empty string.
	 */
	public static String stripNonValidXMLCharacters(String in) {
		StringBuffer out = new StringBuffer(); // Used to hold the output.
		char current; // Used to reference the current character.
		
		if ((in == null) || ("".equals(in))) {
			return ""; // vacancy test.
		}
		
		for (int i = 0; i < in.length(); i++) {
			current = in.charAt(i); // NOTE: No IndexOutOfBoundsException caught here; it should not happen.
			if ((current == 0x9) ||
				(current == 0xA) ||
				(current == 0xD) ||
				((current >= 0x20) && (current <= 0xD7FF)) ||
				((current >= 0xE000) && (current <= 0xFFFD)) ||
				((current >= 0x10000) && (current <= 0x10FFFF))) {
				out.append(current);
			}
		}
		return out.toString();
	}
	
	/**
	 * Elapsed milliseconds from start to end, negative when end is earlier. Null when either date
	 * is missing.
	 */
	public static Long transferTimeInMilliseconds (Date start, Date end) {
		if (start == null || end == null) {
			return null;
		}
		long milliseconds = end.getTime() - start.getTime();
		return new Long(milliseconds);
	}
	
	/**
	 * Null-tolerant sum: a null operand is skipped, so only two nulls give null. Example: null and
	 * 5 give 5. Two present values add as plain longs and wrap on overflow.
	 */
	public static Long addLongValues (Long value1, Long value2) {
		if (value1 == null && value2 == null) {
			return null;
		}
		if (value1 == null) {
			return value2;
		}
		if (value2 == null) {
			return value1;
		}
		
		long sum =  value1.longValue() + value2.longValue();
		return new Long (sum);
	}
	
	/**
	 * Parses a trimmed, case-insensitive size with 1024-based k, kb, m, mb, g or gb suffixes.
	 * Example: 2m gives 2 * 1024 * 1024 = 2097152. Null gives 0. A space before the unit, or any
	 * other text, throws NumberFormatException.
	 */
	public static long sizeSpecToLong (String spec) {
		if (spec == null) {
			return 0;
		}
		spec = spec.trim().toLowerCase();
		if (spec.endsWith("k")) {
			return (Long.parseLong(spec.substring(0, spec.length() - 1)) * 1024);
		}
		else if (spec.endsWith("kb")) {
			return (Long.parseLong(spec.substring(0, spec.length() - 2)) * 1024);
		}
		else if (spec.endsWith("m")) {
			return (Long.parseLong(spec.substring(0, spec.length() - 1)) * 1024 * 1024);
		}
		else if (spec.endsWith("mb")) {
			return (Long.parseLong(spec.substring(0, spec.length() - 2)) * 1024 * 1024);
		}
		else if (spec.endsWith("g")) {
			return (Long.parseLong(spec.substring(0, spec.length() - 1)) * 1024 * 1024 * 1024);
		}
		else if (spec.endsWith("gb")) {
			return (Long.parseLong(spec.substring(0, spec.length() - 2)) * 1024 * 1024 * 1024);
		}
		return Long.parseLong(spec);
	}
	
	/**
	 * Formats for display with truncating division: below 1024 as plain bytes, below 1024 * 1024
	 * as whole K, otherwise as whole M. Example: 1536 gives 1K, 3145728 gives 3M, and 2 GiB gives
	 * 2048M.
	 */
	public static String longToSizeSpec (long size) {
		if (size < 1024) {
			return String.valueOf(size);
		}
		size /= 1024;
		if (size < 1024) {
			return String.valueOf(size) + "K";
		}
		size /= 1024;
		return String.valueOf(size) + "M";
	}
	
	/**
	 * Chooses the transport names to try. Outside upload mode it returns the t property alone;
	 * when t is empty it defaults to DAV and writes that back to t, so later reads see it. In
	 * upload mode an explicit t is read left to right: chainable names accumulate, Auto stops
	 * reading, and the first non-chainable name is returned alone. Example: with t = A,B where
	 * only A is chainable, only B is returned.
	 */
	public static String[] getPreferredTransports (final WebService service) {
		String mode = System.getProperty("m");
		if (mode != null && mode.equals("upload")) {
			List<String> transports = new ArrayList<String>();
			String fromProperties = System.getProperty("t");
			if (fromProperties != null && fromProperties.length() > 0) {
				String[] split = fromProperties.split(",");
				for (String s : split) {
					s = s.trim();
					if (s.equals("Auto"))
						break;
					if (TransportFactory.chainableArgValues.contains(s)) {
						transports.add(s);
					} else {
						return new String[] { s };
					}
				}
			} else {
				// Without t, the service is called once through invokeWithRetry and the result is
				// cached. A SOAP error is reported and clears the cache, so the
				// transport.preferred property is used instead. In both sources only chainable
				// names are kept, without duplicates.
				if (transportDiscoveryResults == null) {
					transportDiscoveryResults = WebServiceInvoker.invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
						@Override
						public Map invoke() {
							return service.authenticateForTransportDiscovery();
						}
					});
					if (Application.doesContainSOAPError(transportDiscoveryResults)) {
						Application.displaySOAPErrorMessages(transportDiscoveryResults);
						Logger.error("Failed to retrieve current preferred transport order; reverting to default values");
						transportDiscoveryResults = null;
					}
				}
				if (transportDiscoveryResults != null) {
					Object[] preferredTransports = (Object[]) transportDiscoveryResults.get("PreferredTransports");
					for (Object preferredTransport : preferredTransports) {
						String t = (String) preferredTransport;
						if (!transports.contains(t)) {
							if (TransportFactory.chainableArgValues.contains(t)) {
								transports.add(t.trim());
							}
						}
					}
				} else {
					String fromDefaults = System.getProperty("transport.preferred");
					if (fromDefaults != null && fromDefaults.length() > 0) {
						String[] split = fromDefaults.split(",");
						for (String s : split) {
							s = s.trim();
							if (!transports.contains(s)) {
								if (TransportFactory.chainableArgValues.contains(s)) {
									transports.add(s.trim());
								}
							}
						}
					}
				}
			}
			// Several candidates set Application.runDiagnosticBeforeTransport so that hosts are
			// tested before a transport is picked.
			if (transports.size() > 1) {
				Application.runDiagnosticBeforeTransport = true;
			}
			return transports.toArray(new String[transports.size()]);
		} else {
			// The t value is returned as one string, even if it contains commas.
			String transport = System.getProperty("t");
			if (transport == null || transport.length() == 0) {
				transport = "DAV";
				System.setProperty("t", transport);
			}
			return new String[] { transport };
		}
	}
	
	/**
	 * Parses t as comma-separated TransportFactory.Name constants, trimmed and matched exactly by
	 * valueOf. An unknown piece throws UnknownTransportException carrying the untrimmed text.
	 * Without t, upload mode parses transport.preferred the same way, and upload mode with neither
	 * property returns an empty list. Other modes give only DAV.
	 */
	public static List<TransportFactory.Name> getTransports () throws UnknownTransportException {
		String t = System.getProperty("t");
		List<TransportFactory.Name> transports = new ArrayList<TransportFactory.Name>();
		if (t != null && t.length() != 0) {
			String[] split = t.split(",");
			for (String s : split) {
				if (s != null) {
					try {
						transports.add(TransportFactory.Name.valueOf(s.trim()));
					} catch (IllegalArgumentException e) {
						throw new UnknownTransportException(s);
					}
				}
			}
		} else {
			String m = System.getProperty("m");
			if (m != null && m.equals("upload")) {
				String fromDefaults = System.getProperty("transport.preferred");
				if (fromDefaults != null && fromDefaults.length() > 0) {
					String[] split = fromDefaults.split(",");
					for (String s : split) {
						if (s != null) {
							try {
								transports.add(TransportFactory.Name.valueOf(s.trim()));
							} catch (IllegalArgumentException e) {
								throw new UnknownTransportException(s);
							}
						}
					}
				}
			} else {
				transports.add(TransportFactory.Name.DAV);
			}
		}
		return transports;
	}
}
