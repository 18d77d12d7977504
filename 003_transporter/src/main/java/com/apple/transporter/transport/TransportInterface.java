/*
 * Declares the contract every upload transport implements: setters and getters for the package,
 * its folder, server names, credentials, port and transport area, resume and retry flags, and
 * logging and diagnostic settings, plus uploadPackage, which performs the transfer and reports
 * through a TransportReturnValue or a ServerConnectionException. The string constants give all
 * transports one shared set of notification names and notification dictionary keys, so a listener
 * can handle events the same way whichever transport sent them.
 */
package com.apple.transporter.transport;

import com.apple.transporter.ServerConnectionException;
import com.apple.transporter.WebServiceInvoker;
import com.apple.transporter.model.ITMSPackage;

import java.util.List;
import java.util.Map;

/**
 * Interface that all transport classes must implement.
 *
 */
public interface TransportInterface {
	/*
	 * Shared notification names among transports
	 */
    final String FileInPackageUploadSucceededNotification = "FileInPackageUploadSucceeded";
    /**
     * Interface fields are implicitly public static final, so each notification name is one
     * compile-time constant seen identically by every implementation.
     */
    final String PreparingToUploadFilesInPackageNotification = "PreparingToUploadFilesInPackage";
    final String FileHasBeenPartiallyUploadedNotification = "FileHasBeenPartiallyUploaded";
    final String FinishedUploadOfFilesInPackageNotification = "FinishedUploadOfFilesInPackage";
    final String TotalBytesWrittenToServerNotification = "TotalBytesWrittenToServer";
    /*
	 * Shared notification dictionary keys
	 */
    final String PackageKey = "Package";
    /**
     * Keys for the map carried by the notifications above, for example the byte count under
     * BytesWritten.
     */
    final String BytesWrittenKey = "BytesWritten";
    final String FileSizeKey = "FileSize";
    final String IsResumedUploadKey = "IsResumedUpload";
    final String IsRetryKey = "IsRetry";   // is the upload a retry?
    final String RemoteFileLastModifiedKey = "RemoteFileLastModified";
    final String RemoteFileSizeKey = "RemoteFileSize";
    /*
	 * General transport settings
	 */
    void setResumeFlag(boolean resumeFlag);

    boolean resumeFlag();

    void setNewPackageName(String newPackageName);

    String newPackageName();

    void setServerNames(List<String> serverNames);

    List<String> serverNames();

    void setFolderPath(String folderPath);

    String folderPath();

    void setItmsPackage(ITMSPackage itmsPackage);

    ITMSPackage itmsPackage();

    void setUsername(String username);

    String username();

    void setPassword(String password);

    String password();

    void setTransportPort(int transportPort);

    int transportPort();

    void setTransportArea(String transportArea);

    String transportArea();

    void setCertificate(String certificate);

    void setToken(String token);

    void setDecryptionKey(String decryptionKey);

    void setSharedDecryptionSeed(String sharedDecryptionSeed);

    /**
     * Runs the upload with whatever settings were supplied through the setters.
     */
    TransportReturnValue uploadPackage() throws ServerConnectionException;

    String transportLogFileName();

    Long transferTimeInMilliseconds();

    boolean isRetry();

    void setIsRetry(boolean isRetry);

    /**
     * Lets callers free held resources explicitly rather than relying on finalization.
     */
    void releaseResourcesPriorToFinalization();

    void setDefaultLoggingLevel(String loggingLevel);

    void setPodAssignmentInvocation(WebServiceInvoker.Invocation<Map> invocation);

    // Diagnostic support
    boolean performDiagnostic(boolean allTestsFlag);

    void setDiagnosticPath(String path);
}
