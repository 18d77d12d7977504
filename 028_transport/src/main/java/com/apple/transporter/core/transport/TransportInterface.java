/*
 * Contract that each transport implementation follows: a caller configures it through the setters
 * and then calls uploadFile or uploadPackage, either of which may throw ServerConnectionException.
 * The setters cover server names, folder path, package, credentials, certificates, tokens, the
 * host tracker and the package reporter. The string constants are notification names and the keys
 * of the values sent with them. Default methods supply an empty token, null credentials, a hashed
 * alias of the token and an HTTP header naming the transport.
 */
package com.apple.transporter.core.transport;

import com.apple.transporter.core.webservice.WebServiceInvoker;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.osgi.framework.Version;

/**
 * Transport is the interface that all defined transports must adhere to
 *
 */
public interface TransportInterface {
	
	/**
	 * Names of progress notifications; the constants ending in Key name the entries carried with
	 * them.
	 */
	public static final String FileInPackageUploadSucceededNotification = "FileInPackageUploadSucceeded";
	public static final String PreparingToUploadFilesInPackageNotification = "PreparingToUploadFilesInPackage";
	public static final String FileHasBeenPartiallyUploadedNotification = "FileHasBeenPartiallyUploaded";
	public static final String FinishedUploadOfFilesInPackageNotification = "FinishedUploadOfFilesInPackage";
	public static final String TotalBytesWrittenToServerNotification = "TotalBytesWrittenToServer";
    public static final String PackageKey = "Package";
    public static final String BytesWrittenKey = "BytesWritten";
	public static final String FileSizeKey = "FileSize";
	public static final String IsResumedUploadKey = "IsResumedUpload";
	public static final String IsRetryKey = "IsRetry";
	public static final String RemoteFileLastModifiedKey = "RemoteFileLastModified";
	public static final String RemoteFileSizeKey = "RemoteFileSize";

	void setResumeFlag(boolean resumeFlag);

	boolean resumeFlag();

    void setNewPackageName(String newPackageName);

    String newPackageName();

	void setServerNames(List<String> serverNames);

	List<String> serverNames();

	void setFolderPath(String folderPath);

	String folderPath();

	void setItmsPackage(TransportablePackage itmsPackage);

	TransportablePackage itmsPackage();

    void setCpuToken(String cpuToken);
    
    /**
     * By default there is no token, so cpuTokenAlias is also empty unless an implementation
     * overrides this.
     */
    default Optional<String> getCpuToken() {
    	return Optional.empty();
    }
    
    default Optional<String> cpuTokenAlias() {
    	// The alias is the 32-character lowercase hex MD5 digest of the token; an empty token
    	// gives an empty alias.
    	return getCpuToken().map(DigestUtils::md5Hex);
    }

    void setUsername(String username);

    /**
     * Both defaults return null, so callers must handle a missing username or password when an
     * implementation does not override them.
     */
    default String username() {return null;}

    void setPassword(String password);

    default String password() {return null;}

    void setTransportPort(int transportPort);

    int transportPort();

    void setTransportArea(String transportArea);

    String transportArea();

	void setCertificateSupplier(CertificateSupplier certificateSupplier);
	
	void setDecryptionKey(String decryptionKey);

	void setSharedDecryptionSeed(String sharedDecryptionSeed);

	void setTransportPodToken(String podToken);
	
	TransportReturnValue uploadFile(String fileName, TransportWebService webService) throws ServerConnectionException;

	TransportReturnValue uploadPackage(final boolean printDebugInfo) throws ServerConnectionException;

	String transportLogFileName();

	Long transferTimeInMilliseconds();

	boolean isRetry();

	void setIsRetry(boolean value);
	
	void releaseResourcesPriorToFinalization();

	void setDefaultLoggingLevel(String loggingLevelValue);

	void setPodAssignmentInvocation(WebServiceInvoker.Invocation<Map<String, Object>> podAssignmentInvocation);
	
	boolean performDiagnostic(boolean lastAttempt);

	void setDiagnosticPath(String diagnosticPath);

	void setTransportWebService(TransportWebService webService);

	TransportType getTransportType();

	Version getVersion();

	TransportHostTracker getTransportHostTracker();

	void setTransportHostTracker(TransportHostTracker transportHostTracker);

	TransportPackageReporter getTransportPackageReporter();

	void setTransportPackageReporter(TransportPackageReporter reporter);

	default Header getTransportTypeHeader() {
	    // The header value is the type name and version joined by a slash, e.g. an Aspera
	    // transport at version 1.2.3 sends Aspera/1.2.3; getTransportType and getVersion must both
	    // be non-null or this throws NullPointerException.
	    return new BasicHeader("x-tx-transport",
	            String.format("%s/%s", getTransportType().name(), getVersion().toString()));
	}
}
