/*
 * Moves a package into a destination directory under a local transport area by renaming it on the
 * file system instead of copying bytes. uploadPackage first checks that the transport area exists
 * and that the destination directory (transport area, then username, then folder path) exists or
 * can be created and is writable, then runs the move. The move lists the files under the source
 * tree and records their sizes. It posts preparing, per-file and finished notifications through
 * TransportUtil around a timed rename, and asks a pod-assignment web-service call whether the
 * upload was assigned. That answer is cached in podAssigned, so a later check reuses it. The
 * setters must run before uploadPackage, and many interface setters ignore their argument.
 */
package com.apple.transporter.transport.directsan;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.CertificateSupplier;
import com.apple.transporter.core.transport.ServerConnectionException;
import com.apple.transporter.core.transport.TransportCharacteristics;
import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.TransportReturnValue;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.TransportWebService;
import com.apple.transporter.core.transport.TransportablePackage;
import com.apple.transporter.core.transport.util.CoreTransportUtil;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Version;

public class DirectSANMoveTransport implements TransportInterface, TransportCharacteristics {
	/**
	 * Only passed along to the preparing-to-upload notification; the move itself behaves the same
	 * either way.
	 */
	private boolean _resumeFlag;
	private String _newPackageName;
	private List<String> _serverNames;
	private String _folderPath;
	private String _username;
	private String _password;
	private int _transportPort;
	private String _transportArea;
	private TransportablePackage _itmsPackage;
	/**
	 * Stays null until performPackageMove reaches the rename, and then covers only that rename
	 * call.
	 */
	private Long _transferTimeInMilliseconds; // used for stats tracking
	private boolean isRetry;
	
	/**
	 * Null means the assignment service has not been asked yet; once set, true or false,
	 * assignedToUpload returns it without invoking the service again on this instance.
	 */
	private Boolean podAssigned;
	private WebServiceInvoker.Invocation<Map<String,Object>> podAssignmentInvocation; // used for PoD transport.

	private TransportType transportType;
	private Version transportVersion;
	private TransportHostTracker hostTracker;
	private TransportPackageReporter reporter;

	/**
	 * Package-private; the supplier calls it right after construction so every instance reports
	 * its type and bundle version.
	 */
	void setTransportType(TransportType transportType, Version version) {
		this.transportType = transportType;
		this.transportVersion = version;
	}

	public TransportType getTransportType() {
		return transportType;
	}

	public Version getVersion() {
		return transportVersion;
	}

	public TransportHostTracker getTransportHostTracker() {
		return hostTracker;
	}

	public void setTransportHostTracker(TransportHostTracker value) {
		hostTracker = value;
	}

	public TransportPackageReporter getTransportPackageReporter() {
		return reporter;
	}

	public void setTransportPackageReporter(TransportPackageReporter value) {
		reporter = value;
	}
	
	public String folderPath() {
		return _folderPath;
	}

	public TransportablePackage itmsPackage() {
		return _itmsPackage;
	}

	public String newPackageName() {
		return _newPackageName;
	}

	public String password() {
		return _password;
	}

	public boolean resumeFlag() {
		return _resumeFlag;
	}

	public List<String> serverNames() {
		return _serverNames;
	}

	/**
	 * The value is ignored; nothing in this class uses a certificate.
	 */
	public void setCertificateSupplier(CertificateSupplier certificateSupplier) {
		// Does Nothing
	}

	public void setFolderPath(String value) {
		_folderPath = value;
	}

	public void setItmsPackage(TransportablePackage value) {
		_itmsPackage = value;
	}

	public void setNewPackageName(String value) {
		_newPackageName = value;
	}
	
	public void setTransportWebService(TransportWebService transportWebService) {
		// does nothing
	}
	
	public void setCpuToken(String value) {
		// does nothing
	}

	public void setPassword(String value) {
		_password = value;
	}

	public void setResumeFlag(boolean value) {
		_resumeFlag = value;
	}

	/**
	 * Stored and returned only; the move never reads the server names.
	 */
	public void setServerNames(List<String> value) {
		_serverNames = value;
	}

	public void setTransportPodToken(String value) {
		// does nothing
	}


	/**
	 * Root of the destination path; validation requires it to exist already and never creates it.
	 */
	public void setTransportArea(String value) {
		_transportArea = value;
	}

	/**
	 * Stored and returned only; a file-system rename uses no port.
	 */
	public void setTransportPort(int value) {
		_transportPort = value;
	}

	/**
	 * Becomes a directory component between the transport area and the folder path.
	 */
	public void setUsername(String value) {
		_username = value;
	}

	public void setDecryptionKey(String key) {
		// does nothing
	}

	public void setSharedDecryptionSeed(String seed) {
		// does nothing
	}
	
	public String transportArea() { 
		return _transportArea; 
	}

	public String transportLogFileName() {
		// Direct SAN doesn't have a transport log
		return null;
	}
	
	public String username() { 
		return _username; 
	}

	public int transportPort() { 
		return _transportPort; 
	}

	public Long transferTimeInMilliseconds() {
		return _transferTimeInMilliseconds;
	}

	public boolean isRetry() {
		return isRetry;
	}
	
	public void setIsRetry(boolean value) {
		isRetry = value;
	}
	
	/**
	 * willRetry is not read. A validation failure returns failure without contacting the
	 * assignment service. Otherwise assignedToUpload is evaluated even when the move failed, so a
	 * failed rename still leads to the service call here, unless the result is already cached.
	 */
	@Override
	public TransportReturnValue uploadPackage(boolean willRetry) throws ServerConnectionException {
		if (!validateDirectSANAccess()) return CoreTransportUtil.transportReturnValue(false, false, this);
		boolean didSucceed = performPackageMove();
		return CoreTransportUtil.transportReturnValue(didSucceed, assignedToUpload(), this);
	}
	
	/**
	 * Single-file transfer is not supported; every call throws, whatever the arguments.
	 */
	public TransportReturnValue uploadFile(String fullPath, TransportWebService transportWebService) throws ServerConnectionException{
		throw new UnsupportedOperationException("Talveno Transport Does not implement uploadFile");
	}

	/**
	 * Turns an IOException into a logged error and a false result, so callers only branch on the
	 * boolean.
	 */
	private boolean changePackagePermissions(File sourceFile) {
		try{
			CoreFileUtil.makeFileWorldReadableAndWriteable(sourceFile, true);
		} catch (IOException e) {
			Logger.error("Unable to make package world readable/writable: " + e.getMessage());
			return false;
		}
		return true;
	}
	
	private boolean performPackageMove() {
		// The destination is built first, but the source is checked first, so a missing package is
		// reported before a missing destination name.
		File destinationFile = getTransportDestinationPackageFile();
		File sourceFile = getTransportSourceFile();
		if (sourceFile == null) {
			Logger.error("Unable to create a source file for the package");
			return false;
		}
		if (destinationFile == null) {
			Logger.error("Unable to create a destination file for the package");
			return false;
		}
		Logger.info("Making package world readable/writable: " + sourceFile.getPath());
		// A permission failure here aborts before anything has moved.
		if (!changePackagePermissions(sourceFile)) return false;
		Logger.info("Performing package move from " + sourceFile.getPath() + " to " + destinationFile.getPath());
		List<File> filesToUpload = new ArrayList<File>();
		// The list and the sizes are taken before the rename because afterwards these File objects
		// name source paths that no longer exist, and length() would return 0 for them.
		getPackageFiles(filesToUpload, sourceFile);
		Map<File, Long> filesToUploadSizes = new HashMap<File, Long>();
		for (File file: filesToUpload) filesToUploadSizes.put(file, file.length());
		Map<String, Map<String, Object>> alreadyUploadedFilesInfo = gatherAlreadyUploadedFilesInfo(filesToUpload);
		TransportUtil.postPreparingToUploadFilesNotification(filesToUpload, itmsPackage(), resumeFlag(), isRetry());
		Date start = new Date();
		// File.renameTo reports failure as false rather than throwing, and can fail when source
		// and destination lie on different file systems.
		boolean didRenameSourceFile = sourceFile.renameTo(destinationFile);
		Date end = new Date();
		_transferTimeInMilliseconds = CoreTransportUtil.transferTimeInMilliseconds(start, end);
		if (!didRenameSourceFile) {
			Logger.error("Unable to move package from " + sourceFile.getPath() + " to " + destinationFile.getPath());
			return false;
		}
		// The package has already been moved at this point, yet a failed assignment still makes
		// the method return false.
		if (!assignedToUpload()) {
			Logger.error("Unable to update the package transport");
			return false;
		}
		// No bytes are streamed, so each file is reported complete in one step: a 1000-byte file
		// posts 1000 of 1000.
		for (File file: filesToUpload) {
			Long size = filesToUploadSizes.get(file);
			TransportUtil.postFileHasBeenPartiallyUploadedNotification(file.getName(), size, size);
		}
		TransportUtil.postFinishedUploadOfFilesNotification(alreadyUploadedFilesInfo, itmsPackage());
		Logger.info("Making package world readable/writable: " + destinationFile.getPath());
		// The boolean result is ignored; the check below only logs, and the move still counts as a
		// success.
		changePackagePermissions(destinationFile);
		boolean isWorldRW = CoreFileUtil.isFileWorldReadableAndWriteable(destinationFile, true);
		if (!isWorldRW) Logger.error(destinationFile.getPath() + " is NOT world readable and writable but the upload will not be considered unsuccessful.");
		return true;
	}
	
	/**
	 * Depth-first walk that adds only non-directories, so empty subdirectories contribute nothing
	 * and a plain-file source yields a one-element list.
	 */
	private void getPackageFiles(List<File> files, File sourceFile) {
		if (sourceFile.isDirectory()) {
			for (File file: sourceFile.listFiles()) {
				getPackageFiles(files, file);
			}
		} else {
			files.add(sourceFile);
		}
	}
	
	/**
	 * Keyed by bare file name, so two files with the same name in different subfolders collapse
	 * into one entry, the one listed last. Every entry shares a single timestamp taken once before
	 * the loop, and null or empty input gives an empty map.
	 */
	private Map<String, Map<String, Object>> gatherAlreadyUploadedFilesInfo(List<File> filesToUpload) {
		Map<String, Map<String, Object>> returnDict = new HashMap<String, Map<String, Object>>();
		if (filesToUpload == null || filesToUpload.size() == 0) return returnDict;
		long remoteLastModified = System.currentTimeMillis();
		for (File file: filesToUpload) {
			String remoteFileName = file.getName();
			Map<String, Object> sizeAndDateDict = new HashMap<String, Object>();
			long remoteSize = file.length();
			sizeAndDateDict.put("RemoteFileSize", remoteSize);
			sizeAndDateDict.put("RemoteFileLastModified", remoteLastModified);
			returnDict.put(remoteFileName, sizeAndDateDict);
		}
		return returnDict;
 	}
	
	/**
	 * Returns null when no new package name is set; otherwise the package name is joined onto the
	 * destination directory path.
	 */
	private File getTransportDestinationPackageFile() {
		String transportDestinationDirectory = getTransportDestinationPath();
		String destinationPackageName = newPackageName();
		if (destinationPackageName == null) {
			Logger.error("No new package name defined for this package: " + _itmsPackage.packageName());
			return null;
		}
		String fullPath = NSPathUtilities.stringByAppendingPathComponent(transportDestinationDirectory, destinationPackageName);
		return new File(fullPath);
	}
	
	/**
	 * Failures here are logged only at debug level; performPackageMove logs the error when it gets
	 * null.
	 */
	private File getTransportSourceFile() {
		if (_itmsPackage == null) {
			Logger.debug("Attempting to do a direct SAN move without a package");
			return null;
		}
		String path = _itmsPackage.packageNameWithPath();
		if (path == null) {
			Logger.debug("Package returned a null packageNameWithPath: " + _itmsPackage.packageName());
			return null;
		}
		return new File(path); 
	}

	/**
	 * Existence is checked first because that step may create the destination directory, which the
	 * writability check then needs.
	 */
	private boolean validateDirectSANAccess() {
		if (!validateDestinationDirectoriesExist()) return false;
		if (!validateDesintationDirectoryIsWritable()) return false;
		if (!validateSourceAndDestinationAreOnSameVolume()) return false;
		return true;
	}
	
	private boolean validateSourceAndDestinationAreOnSameVolume() {
		return true;
	}

	private boolean validateDesintationDirectoryIsWritable() {
		Logger.debug("Validating local directory is writable");
		File transportDestinationFile = getTransportDestinationFile();
		// A missing directory would also fail canWrite, so this relies on the existence check
		// having run first.
		if(!transportDestinationFile.canWrite()) {
			Logger.error("Destination directory is not writeble: " + transportDestinationFile.getPath());
			return false;
		}
		return true;
	}

	private boolean validateDestinationDirectoriesExist() {
		Logger.debug("Validating local directories exist");
		if (!validateTransportAreaDirectory()) return false;
		if (!validateTransportDestinationDirectory()) return false;
		return true;
	}
	
	/**
	 * Uses mkdir, not mkdirs, so only the last component is created. For area /a, user u and
	 * folder f, /a/u must already exist for /a/u/f to be made. A directory that already existed
	 * keeps its permissions; only a newly created one is made world readable and writable.
	 */
	private boolean validateTransportDestinationDirectory() {
		File transportDestinationFile = getTransportDestinationFile();
		if (transportDestinationFile == null) {
			Logger.error("Unable to create transport destination file: " + getTransportDestinationPath());
			return false;
		}
		File parentDir = transportDestinationFile.getParentFile();
		if (!parentDir.exists()) {
			Logger.error("Parent destination transport directory doesn't exist on the local machine: " + parentDir.getPath());
			return false;
		}
		if (!transportDestinationFile.exists()) {
			Logger.debug("Creating the destination transport directory: " + transportDestinationFile.getPath());
			boolean createdDir = transportDestinationFile.mkdir();
			if (!createdDir) {
				Logger.error("Destination transport directory could not be created: " + parentDir.getPath());
				return false;
			}
			// Existence is checked again after mkdir reports success before the permissions are
			// changed.
			if (!transportDestinationFile.exists()) {
				Logger.error("Destination transport directory doesn't exist on the local machine: " + transportDestinationFile.getPath());
				return false;
			}
			try {
				Logger.debug("Making destination transport directory world readable/writable: " + transportDestinationFile.getPath());
				CoreFileUtil.makeFileWorldReadableAndWriteable(transportDestinationFile, false);
			} catch (IOException e) {
				Logger.error("Unable to make destination transport directory world readable/writable: " + e.getMessage());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The transport area is never created here; a missing one fails validation.
	 */
	private boolean validateTransportAreaDirectory() {
		File transportAreaFile = getTransportAreaFile();
		if (transportAreaFile == null) {
			Logger.error("Unable to create transport area file: " + _transportArea);
			return false;
		}
		if (!transportAreaFile.exists()) {
			Logger.error("Destination transport area doesn't exist on the local machine: " + transportAreaFile.getPath());
			return false;
		}
		return true;
	}
	
	private File getTransportAreaFile() {
		if (_transportArea == null) {
			return null;
		}
		return new File(_transportArea); 
	}
		
	/**
	 * Null fields become empty strings so the joins never see null. The order is transport area,
	 * then username, then folder path: area /a, user u and folder f give the components /a, u, f
	 * joined in that order.
	 */
	private String getTransportDestinationPath() {
		String transportArea = _transportArea == null ? "" : _transportArea;
		String folderPath = _folderPath == null ? "" : _folderPath;
		String user = _username == null ? "" : _username;
		String result = NSPathUtilities.stringByAppendingPathComponent(user, folderPath);
		result = NSPathUtilities.stringByAppendingPathComponent(transportArea, result);
		return result;
	}
	
	private File getTransportDestinationFile() {
		String path = getTransportDestinationPath(); 
		if (path == null) {
			return null;
		}
		return new File(path);
	}

	public void releaseResourcesPriorToFinalization() {
		//Does nothing
	}

	public void setDefaultLoggingLevel(String loggingLevel) {
		// Nothing set now
	}

	/**
	 * Must be set before uploadPackage reaches assignedToUpload, which hands it to the supplied
	 * invoker.
	 */
	public void setPodAssignmentInvocation(WebServiceInvoker.Invocation<Map<String, Object>> invocation) {
		podAssignmentInvocation = invocation;
	}

	/**
	 * A null response or one holding a SOAP error counts as not assigned. Either result is cached,
	 * so a false answer is not asked again on this instance; any retrying happens only inside
	 * invokeWithRetry.
	 */
	private boolean assignedToUpload() {
		if (podAssigned != null) return podAssigned;
		Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(podAssignmentInvocation);
		podAssigned = ((returnValue != null) && (!WebServiceUtil.doesContainSOAPError(returnValue)));
		return podAssigned;
	}
	
	@Override
	public boolean performDiagnostic(boolean strict) {
		return true; // TODO:  Actually implement diagnostics for direct san, maybe validate accessibility of directories?
	}
	
	@Override
	public void setDiagnosticPath(String diagnosticPath) {
		// Does Nothing
	}
	
	/**
	 * The move is one rename with no byte stream, so it offers no chaining, chunking or
	 * throttling.
	 */
	public boolean isChainable() {
		return false;
	}
	
	@Override
	public boolean isChunkingEnabled() {
		return false;
	}

	public boolean isThrottleCapable() {
		return false;
	}
}
