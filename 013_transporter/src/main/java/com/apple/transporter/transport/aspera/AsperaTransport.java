/*
 * Uploads a package's files over fasp through the FaspManager library. uploadPackage drops hosts
 * that failed an earlier diagnostic or a TCP connect test, shuffles the rest and tries them one at
 * a time. For each host it sets up the static FaspManager singleton, builds a TransferOrder around
 * a decrypted certificate, starts the transfer and blocks on a future that the inner listener
 * completes once the session reaches a final state. Certificates are retried after authentication
 * failures, and hosts are retried only while no bytes have gone out. Static fields hold the
 * manager, the throttle, the log path and the registry value, and all instances share them.
 * performDiagnostic runs the same per-host path with a small temp file, and the package success
 * and failure notifications clean up the log directory.
 */
package com.apple.transporter.transport.aspera;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.CertificateSupplier;
import com.apple.transporter.core.transport.ServerConnectionException;
import com.apple.transporter.core.transport.TransportCharacteristics;
import com.apple.transporter.core.transport.TransportFailedException;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportProperties;
import com.apple.transporter.core.transport.TransportReturnValue;
import com.apple.transporter.core.transport.TransportStalledException;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.TransportWebService;
import com.apple.transporter.core.transport.TransportablePackage;
import com.apple.transporter.core.transport.log.UploadProgressReporter;
import com.apple.transporter.core.transport.util.CoreTransportUtil;
import com.apple.transporter.core.transport.util.TcpTests;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.ProcUtil;
import com.apple.transporter.core.util.ProgressMonitor;
import com.apple.transporter.core.util.StringEncryptionUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.transport.api.AsperaSupportService;
import com.asperasoft.faspmanager.ControlException;
import com.asperasoft.faspmanager.Encryption;
import com.asperasoft.faspmanager.Environment;
import com.asperasoft.faspmanager.FaspManager;
import com.asperasoft.faspmanager.FaspManagerException;
import com.asperasoft.faspmanager.FileInfo;
import com.asperasoft.faspmanager.FileState;
import com.asperasoft.faspmanager.LocalLocation;
import com.asperasoft.faspmanager.Policy;
import com.asperasoft.faspmanager.RemoteLocation;
import com.asperasoft.faspmanager.Resume;
import com.asperasoft.faspmanager.SessionNotFoundException;
import com.asperasoft.faspmanager.SessionState;
import com.asperasoft.faspmanager.SessionStats;
import com.asperasoft.faspmanager.TransferEvent;
import com.asperasoft.faspmanager.TransferListener;
import com.asperasoft.faspmanager.TransferOrder;
import com.asperasoft.faspmanager.ValidationException;
import com.asperasoft.faspmanager.Version;
import com.asperasoft.faspmanager.XferParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class AsperaTransport implements TransportInterface, TransportCharacteristics, ProgressMonitor.Monitorable {
	/**
	 * Static, so every instance sees the same reference. setupFaspMgr assigns it, tearDownFaspMgr
	 * nulls it, and uploadFiles, abort and removeListener read it.
	 */
	private static FaspManager faspMgr;
	/**
	 * Resolved on the first myTransferParams call from the system property named k, falling back
	 * to throttleDefault. Later calls and other instances reuse the cached value.
	 */
	private static Integer throttle;
	/**
	 * Target rate in Kbps used when k is absent, empty or not an integer.
	 */
	private static int throttleDefault = 150000;
	/**
	 * Timeout in milliseconds passed to ProcUtil.executeWithTimeout for the registry delete
	 * command.
	 */
	private static final int REGISTRY_DELETE_TIMEOUT_MS = 15000;
	private static final String defaultLoggingLevel = "DEFAULT";
	private static final String asperaLogDirRegistryKey = "HKLM\\SOFTWARE\\Aspera\\FASP\\LogDir";
	/**
	 * The key path is cut at its last backslash, so the command queries the value LogDir under the
	 * parent key instead of treating LogDir as a key.
	 */
	private static final String queryAsperaLogDirRegistryKeyCommand = "reg query \"" + asperaLogDirRegistryKey.substring(0, asperaLogDirRegistryKey.lastIndexOf("\\")) + "\" /v \"LogDir\"";
	/**
	 * Uses the same parent key and value name as the query. The /f switch makes reg delete run
	 * without a confirmation prompt.
	 */
	private static final String removeAsperaLogDirRegistryKeyCommand = "reg delete \"" + asperaLogDirRegistryKey.substring(0, asperaLogDirRegistryKey.lastIndexOf("\\")) + "\" /v \"LogDir\" /f";
	/**
	 * Marker searched in the reg query output; the trimmed text after it is taken as the current
	 * value.
	 */
	private static final String registerToken = "REG_SZ";
	private static final String asperaLogFileName = "aspera-scp-transfer.log";
	/**
	 * Static cache of the per-upload log path. Null means not computed yet, and an empty string
	 * means setup failed and no log directory is passed to the transfer. Both package notification
	 * handlers reset it to null.
	 */
	private static String logFileName;
	/**
	 * Set only by packageUploadFailed, so a later upload of the same package can delete the log
	 * kept from the failed one.
	 */
	private static String previousPkgName;
	private static String previousLogFile;
	/**
	 * Cached LogDir value read before the key is deleted.
	 * setAsperaLogDirRegistryValueBackToOldValue only logs it.
	 */
	private static String oldAsperaLogDirValue;
	private AsperaSupportService asperaSupportService;
	private boolean resumeFlag;
	private String newPackageName;
	private List<String> serverNames;
	private String folderPath;
	private int transportPort;
	private String transportArea;
	private String username;
	private String password;
	/**
	 * Holds the value from setTransportPodToken. It is used as the key passphrase, and also as the
	 * certificate key (with the port appended) when no seed/key pair is set.
	 */
	private String ppkPassphrase;
	private String ppkDecryption;
	private String decryptionSeed;
	private boolean isLessStrictDiagnostic;
	private boolean isDiagnostic;
	private String defaultAsperaLoggingLevel;
	private TransportablePackage itmsPackage;
	private String diagnosticPath;
	/**
	 * Running total over every uploadFiles call, retries included. It stays null until the first
	 * wait on a session future returns normally.
	 */
	private Long transferTimeInMilliseconds;
	private boolean isRetry;
	/**
	 * Listener of the transfer currently running. abort and removeListener read it, and
	 * removeListener sets it back to null.
	 */
	private FaspManagerListener faspManagerListener;
	/**
	 * Cached pod-assignment result. It is null until a call returns, then it keeps that answer for
	 * the life of the instance.
	 */
	private Boolean podAssigned;
	private WebServiceInvoker.Invocation<Map<String, Object>> podAssignmentInvocation;
	/**
	 * Set by assignedToUpload when the assignment response is null or holds a SOAP error.
	 * uploadFiles then turns any session into a TransportFailedException.
	 */
	private boolean didAssignmentFail = false;
	private CertificateSupplier certificateSupplier;
	/**
	 * Rebuilt for each host in uploadPackageWithHostAndPort. The certificate filter and
	 * setupAsperaTransferOrder share it.
	 */
	private Function<String, String> certDecryptor;
	/**
	 * Future of the transfer currently running, taken from its listener; uploadFiles blocks on it.
	 */
	private Future<SessionStats> sessionFuture;
	/**
	 * Read once here from the system property debug.transport, which adds extra event and abort
	 * logging.
	 */
	private boolean debugTransport = false;

	/**
	 * @see TransportInterface
	 */
	public AsperaTransport() {
		// Registers the two package handlers by method name. The registration lasts until one of
		// them runs for this instance's own package, or until releaseResourcesPriorToFinalization
		// finds no package set.
		NotificationCenter aCenter = NotificationCenter.defaultCenter();
		aCenter.addObserver(this, "packageUploadSucceeded", "PackageUploadSucceeded", null);
		aCenter.addObserver(this, "packageUploadFailed", "PackageUploadFailed", null);
		debugTransport = Boolean.getBoolean("debug.transport");
	}

	/**
	 * @see TransportInterface
	 */
	public void setAsperaSupportService(AsperaSupportService value) {
		asperaSupportService = value;
	}

	/**
	 * @see TransportInterface
	 */
	public void setTransportWebService(TransportWebService value) {
	}

	/**
	 * @see TransportInterface
	 */
	public void setTransportArea(String value) {
		transportArea = value;
	}

	/**
	 * @see TransportInterface
	 */
	public String transportArea() {
		return transportArea;
	}

	/**
	 * @see TransportInterface
	 */
	public void setTransportPort(int value) {
		transportPort = value;
	}

	/**
	 * @see TransportInterface
	 */
	public int transportPort() {
		return transportPort;
	}

	/**
	 * @see TransportInterface
	 */
	public void setResumeFlag(boolean value) {
		resumeFlag = value;
	}

	/**
	 * @see TransportInterface
	 */
	public boolean resumeFlag() {
		return resumeFlag;
	}

	/**
	 * @see TransportInterface
	 */
	public void setNewPackageName(String value) {
		newPackageName = value;
	}

	/**
	 * @see TransportInterface
	 */
	public String newPackageName() {
		return newPackageName;
	}

	/**
	 * @see TransportInterface
	 */
	public void setCpuToken(String value) {
	}

	/**
	 * @see TransportInterface
	 */
	public void setServerNames(List<String> value) {
		serverNames = value;
	}

	/**
	 * @see TransportInterface
	 */
	public List<String> serverNames() {
		return serverNames;
	}

	/**
	 * @see TransportInterface
	 */
	public void setFolderPath(String value) {
		folderPath = value;
	}

	/**
	 * @see TransportInterface
	 */
	public String folderPath() {
		return folderPath;
	}

	/**
	 * @see TransportInterface
	 */
	public void setItmsPackage(TransportablePackage value) {
		itmsPackage = value;
	}

	/**
	 * @see TransportInterface
	 */
	public TransportablePackage itmsPackage() {
		return itmsPackage;
	}

	/**
	 * @see TransportInterface
	 */
	public void setUsername(String value) {
		username = value;
	}

	/**
	 * @see TransportInterface
	 */
	public String username() {
		return username;
	}

	/**
	 * @see TransportInterface
	 */
	public void setPassword(String value) {
		password = value;
	}

	/**
	 * @see TransportInterface
	 */
	public String password() {
		return password;
	}

	/**
	 * @see TransportInterface
	 */
	@Override
	public void setCertificateSupplier(CertificateSupplier certificateSupplier) {
		this.certificateSupplier = certificateSupplier;
	}

	/**
	 * @see TransportInterface
	 */
	public void setTransportPodToken(String value) {
		// The pod token is not used directly as a password. setupAsperaTransferOrder and
		// certDecryptor combine it with the seed and the decryption key.
		ppkPassphrase = value;
	}

	/**
	 * @see TransportInterface
	 */
	public void setDecryptionKey(String key) {
		// Takes effect only together with the shared seed: when both are non-empty, seed plus key
		// becomes the decryption key for both the certificate and the pod token.
		ppkDecryption = key;
	}

	/**
	 * @see TransportInterface
	 */
	public void setSharedDecryptionSeed(String seed) {
		// The other half of the seed-plus-key decryption key described at setDecryptionKey.
		decryptionSeed = seed;
	}

	/**
	 * @see TransportInterface
	 */
	public void setLessStrictDiagnostic(boolean diagnostic) {
		isLessStrictDiagnostic = diagnostic;
	}

	/**
	 * @see TransportInterface
	 */
	public boolean isLessStrictDiagnostic() {
		return isLessStrictDiagnostic;
	}

	/**
	 * @see TransportInterface
	 */
	public String transportLogFileName() {
		// The path is computed once and cached in the static field. It is a directory under
		// java.io.tmpdir, named after the package without its extension plus a timestamp and
		// "_Aspera", holding aspera-scp-transfer.log. It returns "" when the temp dir is unusable,
		// the directory cannot be made or the registry delete fails, and null when the absolute
		// path cannot be resolved; callers skip the log in both cases.
		if (logFileName == null) {
			String tmpDirPropertyValue = System.getProperty("java.io.tmpdir");
			String tmpDir = null;
			try {
				tmpDir = CoreFileUtil.absolutePathForPath(tmpDirPropertyValue);
			} catch (IOException ioe) {
				Logger.error("An error occurred trying to get the absolute path for the 'java.io.tmpdir' System property.", ioe);
			}
			if ((tmpDir == null) || (tmpDir.length() == 0)) {
				Logger.error("Could not get 'java.io.tmpdir' from the System's properties.  Cannot create the aspera log file.");
				logFileName = "";
				return logFileName;
			}
			Calendar aCal = Calendar.getInstance();
			// Falls back to the new package name when no package is set. For example, "Foo.itmsp"
			// becomes "Foo".
			String parentDirName = NSPathUtilities.stringByDeletingPathExtension((itmsPackage() != null) ? itmsPackage().packageName() : newPackageName());
			// The calendar fields are joined without padding or separators, so a single-digit
			// month, day, hour, minute or second adds one character each. A name looks like
			// "Foo_<digits>_Aspera".
			parentDirName += "_" + aCal.get(Calendar.YEAR) + aCal.get(Calendar.MONTH) + aCal.get(Calendar.DAY_OF_MONTH) + aCal.get(Calendar.HOUR_OF_DAY) + aCal.get(Calendar.MINUTE) + aCal.get(Calendar.SECOND) + "_Aspera";
			String fullDirPath = NSPathUtilities.stringByAppendingPathComponent(tmpDir, parentDirName);
			File fullDirFile = new File(fullDirPath);
			if (fullDirFile.exists() == false) {
				boolean didMakeDir = fullDirFile.mkdirs();
				if (didMakeDir == false) {
					Logger.error("Could not create the directory '" + fullDirPath + "'.  Cannot create the aspera log file.");
					logFileName = "";
					return logFileName;
				}
			}
			// On Windows, unless the registry check is disabled, the current LogDir value is
			// cached first and then removed. A failed or unanswered delete leaves the log name
			// empty.
			if (!TransportProperties.Aspera.disableRegistryCheck() && OperatingSystemUtil.isOSWindows()) {
				getCurrentAsperaLogDirRegistryValue();
				Logger.info("Removing the Registry Key " + asperaLogDirRegistryKey + ", if it exists.");
				Boolean wasDeleted = (Boolean) ProcUtil.executeWithTimeout(new ProcUtil.Executable<Boolean>() {
					@Override
					public Boolean execute() {
						try {
							// exec starts reg delete and returns without waiting for it, so a true
							// result means the command was launched, not that it has completed.
							Runtime.getRuntime().exec(removeAsperaLogDirRegistryKeyCommand);
						} catch (Throwable t) {
							Logger.error("Could not remove the Registry Key " + asperaLogDirRegistryKey, t);
							return false;
						}
						return true;
					}
				}, REGISTRY_DELETE_TIMEOUT_MS);
				// A null result from executeWithTimeout is treated the same as false.
				if ((wasDeleted == null) || (wasDeleted == false)) {
					logFileName = "";
					return logFileName;
				}
			}
			logFileName = NSPathUtilities.stringByAppendingPathComponent(fullDirPath, asperaLogFileName);
			try {
				logFileName = CoreFileUtil.absolutePathForPath(logFileName);
			} catch (IOException ioe) {
				Logger.error("Could not get the full Aspera log file path.  No Aspera log file will be created.", ioe);
				// Null here, unlike "", is not cached as a failure, so the next call computes the
				// path again.
				logFileName = null;
			}
		}
		return logFileName;
	}

	/**
	 * @see TransportInterface
	 */
	public Long transferTimeInMilliseconds() {
		return transferTimeInMilliseconds;
	}

	private void addDurationToTransferTime(Duration duration) {
		// Adds each transfer's elapsed time to the running total. For example, 1200 ms then 800 ms
		// gives 2000.
		if (transferTimeInMilliseconds == null) {
			transferTimeInMilliseconds = Long.valueOf(duration.toMillis());
		} else {
			long newTransferTime = transferTimeInMilliseconds.longValue();
			newTransferTime += duration.toMillis();
			transferTimeInMilliseconds = Long.valueOf(newTransferTime);
		}
	}

	/**
	 * @see TransportInterface
	 */
	public boolean isRetry() {
		return isRetry;
	}

	/**
	 * @see TransportInterface
	 */
	public void setIsRetry(boolean value) {
		isRetry = value;
	}

	/**
	 * @see TransportInterface
	 */
	public TransportReturnValue uploadPackage(boolean wilRetry) throws ServerConnectionException {
		// Fails without contacting any host when the username, package, new name or folder path is
		// missing. It succeeds with no transfer when the package reports nothing to upload.
		// Otherwise it tries the remaining hosts in turn, with a fresh FaspManager for each
		// attempt, and returns success together with the pod-assignment result.
		if ((StringUtil.stringIsNullOrEmpty(username())) || (itmsPackage() == null) || (StringUtil.stringIsNullOrEmpty(newPackageName())) || (StringUtil.stringIsNullOrEmpty(folderPath()))) {
			return CoreTransportUtil.transportReturnValue(false, false, this);
		}
		List<File> filesToUpload = null;
		try {
			// Called with an empty options map. Any exception is logged here and not rethrown.
			filesToUpload = itmsPackage().filesToBeUploaded(new HashMap<String, Object>(), this);
			if ((filesToUpload == null) || (filesToUpload.size() == 0)) {
				Logger.info("No files need to be uploaded in the package: " + itmsPackage().packageName());
				return CoreTransportUtil.transportReturnValue(true, false, this);
			}
		} catch (Throwable t) {
			Logger.error("An error occurred while getting the files to upload.", t);
		}
		Logger.info("Starting to upload the package's files (" + itmsPackage.packageName() + ") ...");
		TransportUtil.postPreparingToUploadFilesNotification(filesToUpload, itmsPackage(), resumeFlag(), isRetry());
		Map<String, Map<String, Object>> alreadyUploadedFilesInfo = new HashMap<String, Map<String, Object>>();
		boolean wasSuccessful = false;
		try {
			// tests a connection to the hosts and logs and removes any hosts that fail
			List<String> serverNames = new ArrayList<String>(serverNames());
			serverNames.removeAll(TransportUtil.failedDiagnosticHostsForTransport(TransportType.Aspera));
			List<TcpTests.TcpTestResult> testResults = TcpTests.testConnectionToHosts(serverNames, transportPort());
			for (TcpTests.TcpTestResult testResult : testResults) {
				if (testResult.failed()) {
					Logger.warn("Could not connect to Aspera server: '" + testResult.host + "' port: " + transportPort() + ". Please check your firewall settings. Error message: " + testResult.ex.getMessage());
					serverNames.remove(testResult.host);
				}
			}

			// The random order spreads uploads over the hosts that passed the TCP test.
			Collections.shuffle(serverNames);
			boolean tryAnotherHost = true;
			while (tryAnotherHost && (serverNames.isEmpty() == false)) {
				// Set up on every pass because the finally below tears the manager down after each
				// host.
				boolean didSetupManager = setupFaspMgr();
				if (didSetupManager == false) {
					return CoreTransportUtil.transportReturnValue(false, false, this);
				}
				String aHostname = (String) serverNames.remove(0);
				Logger.debug("Using Aspera server '" + aHostname + "' for the upload.");
				try {
					Pair<Boolean, Optional<SessionStats>> result = uploadPackageWithHostAndPort(aHostname, transportPort(), filesToUpload);
					wasSuccessful = result.left;
					if (wasSuccessful == true) {
						// The reported remote sizes and dates come from local file lengths and the
						// current time; nothing is read from the server.
						alreadyUploadedFilesInfo = gatherAlreadyUploadedFilesInfo(filesToUpload);
						TransportUtil.postFinishedUploadOfFilesNotification(alreadyUploadedFilesInfo, itmsPackage);
						tryAnotherHost = false;
					} else { // there was an error with this host
						if (serverNames.isEmpty()) {
							tryAnotherHost = false;
						} else {
							// if there is a SessionStatus and it has transferred files then stop the retry
							if (result.right.isPresent()) {
								SessionStats stats = result.right.get();
								if (stats.getTotalTransferredBytes() == 0) {
									Logger.debug("The upload to Aspera server: '" + stats.getHost() + "' was unsuccessful.  Another Aspera server will be tried.");
									tryAnotherHost = true;
								} else {
									tryAnotherHost = false;
								}
							} else if ((UploadProgressReporter.totalLastLoggedBytesTransferedForAllFiles() != null) && (UploadProgressReporter.totalLastLoggedBytesTransferedForAllFiles().longValue() != 0)) {
								tryAnotherHost = false;
							} else {
								Logger.debug("The upload to Aspera server: '" + aHostname + "' was unsuccessful.  Another Aspera server will be tried.");
								tryAnotherHost = true;
							}
						}
					}
				} finally {
					// Tearing down after each host lets the next setupFaspMgr call start from a
					// new singleton.
					tearDownFaspMgr();
				}
			}
		} catch (RuntimeException re) {
			wasSuccessful = false;
			Logger.error("An error occurred while uploading the package to Apple's remote server.", re);
		} finally {
			// Also covers the early return and any RuntimeException thrown out of the loop.
			tearDownFaspMgr();
		}
		if (wasSuccessful) {
			Logger.info("The package's files (" + itmsPackage.packageName() + ") uploaded successfully.");
		} else {
			Logger.logUnnecessaryError("An error occurred while uploading the package " + itmsPackage.packageName() + ".");
		}
		// assignedToUpload may make the web-service call here if nothing has cached a result yet.
		return CoreTransportUtil.transportReturnValue(wasSuccessful, assignedToUpload(), this);
	}

	private Pair<Boolean, Optional<SessionStats>> uploadPackageWithHostAndPort(String hostname, int portNum, List<File> filesToUpload) {
		// Returns whether this host succeeded, plus the last session stats if any. The host's own
		// certificate is tried first, or the supplier's next one if the host has none. Further
		// certificates are tried only after an authentication failure, and an exhausted supplier
		// ends the attempt with false.
		if ((hostname == null) || (hostname.trim().length() == 0)) {
			return Pair.of(false, Optional.empty());
		}

		// Resets the supplier before this host's certificate sequence starts.
		certificateSupplier.reset();
		// The key is seed plus decryption key when both are non-empty, otherwise the pod token
		// plus the port as text. For example, token "abc" with port 33001 gives key "abc33001". It
		// yields "" when neither case applies or decryption throws, and never null.
		certDecryptor = (cert) -> {
			String certificateContents = "";
			try {
				if ((decryptionSeed != null) && (decryptionSeed.length() != 0) && (ppkDecryption != null) && (ppkDecryption.length() != 0)) {
					certificateContents = StringEncryptionUtil.desedeDecrypt(decryptionSeed + ppkDecryption, cert);
				} else if ((cert != null) && (ppkPassphrase != null)) {
					certificateContents = StringEncryptionUtil.desedeDecrypt(ppkPassphrase + transportPort(), cert);
				}
			} catch (StringEncryptionUtil.EncryptionException e) {
				Logger.error("An error occurred setting the Aspera certificate.");
			}
			return certificateContents;
		};
		
		// filter out all putty keys
		certificateSupplier.setCertificateFilter((cert) -> {
			// Each candidate is decrypted with the same certDecryptor that
			// setupAsperaTransferOrder uses later; empty entries are refused.
			if (StringUtil.stringIsNullOrEmpty(cert)) {
				return false;
			}
			String decryptedCert = certDecryptor.apply(cert);
			if (decryptedCert.startsWith("PuTTY-User-Key")) {
				return false;
			}
			return true;
		});
		
		boolean wasSuccessful = false;
		SessionStats transferSession = null;
		boolean printAuthenticationError = false;
		try {
			boolean tryHostFirst = true;
			boolean retry = true;
			// The loop runs once unless a result sets retry after an authentication failure.
			while (retry) {
				retry = false;
				wasSuccessful = false;
				try {
					TransferOrder order;
					try {
						String ppkCertificate;
						// The host lookup happens only on the first pass. The finally clears
						// tryHostFirst even when the fallback throws, so later passes always call
						// getNextCertificate.
						if (tryHostFirst) {
							try {
								ppkCertificate = certificateSupplier.getCertificateForHost(hostname);
								tryHostFirst = false;
							} catch (CertificateSupplier.CertificateNotFoundException cnfe) {
								try {
									ppkCertificate = certificateSupplier.getNextCertificate();
									tryHostFirst = false;
								} catch (CertificateSupplier.CertificateSupplyExhaustedException csxe) {
									return Pair.of(false, Optional.ofNullable(transferSession));
								}
							} finally {
								tryHostFirst = false;
							}
						} else {
							try {
								ppkCertificate = certificateSupplier.getNextCertificate();
							} catch (CertificateSupplier.CertificateSupplyExhaustedException csxe) {
								return Pair.of(false, Optional.ofNullable(transferSession));
							}
						}
						order = setupAsperaTransferOrder(filesToUpload, hostname, ppkCertificate);
					} catch (CertificateSupplier.CertificateSupplyExhaustedException csx) {
						Logger.logUnnecessaryError("An error occurred while creating the Aspera job.");
						return Pair.of(wasSuccessful, Optional.ofNullable(transferSession));
					} catch (Throwable t) {
						Logger.error("An error occurred while uploading the package to Apple's remote server.", t);
						Logger.logUnnecessaryError("An error occurred while creating the Aspera job.");
						return Pair.of(wasSuccessful, Optional.ofNullable(transferSession));
					}
					// Monitoring starts before the transfer, and the outer finally stops it
					// however the loop ends.
					ProgressMonitor.monitor(this);
					transferSession = uploadFiles(order);
					
					if (null != transferSession) {
						SessionStats stats = transferSession;
						SessionState state = stats.getState();
						int errorCode = stats.getErrorCode();
						printAuthenticationError = false;
						// Only FAILED with code 19 sets retry. Another unfinished state is a
						// failure unless shouldLogFailCode excuses its code. For example, FAILED
						// with code 6 in a lenient diagnostic counts as success under the default
						// code list.
						if ((SessionState.FAILED == state) && (19 == errorCode)) {
							// try another PEM file only when the ascp transfer command failed authentication
							retry = true;
							wasSuccessful = false;
							printAuthenticationError = true;
						} else if ((SessionState.FINISHED != state) && shouldLogFailCode(errorCode)) {
							wasSuccessful = false;
						} else {
							wasSuccessful = true;
						}
					} else {
						wasSuccessful = false;
					}
					// Detaching the listener after each attempt lets the next certificate's
					// transfer register a new one.
					if (null != faspMgr) {
						removeListener();
					}
				} catch (FaspManagerException fme) {
					Logger.error("An Aspera error occurred while uploading the package to Apple's remote server.", fme);
					wasSuccessful = false;
				} catch (RuntimeException re) {
					Logger.error("An error occurred while uploading the package to Apple's remote server.", re);
					wasSuccessful = false;
				} catch (Throwable t) {
					if (t instanceof TransportFailedException) {
						Logger.logUnnecessaryError("An error occurred while uploading the package to Apple's remote server.", t);
					} else {
						Logger.error("An error occurred while uploading the package to Apple's remote server.", t);
					}
					wasSuccessful = false;
				}
			}
		} finally {
			// The flag survives an exhausted-supplier return after an authentication failure, so
			// this message reports that no certificate authenticated.
			if ((wasSuccessful == false) && (printAuthenticationError == true)) { // if we tried all the PEM files but failed to authenticate
				Logger.error("An authentication error occurred while uploading the package to Apple's remote server.");
			}
			ProgressMonitor.stopMonitoring(this);
		}
		return Pair.of(wasSuccessful, Optional.ofNullable(transferSession));
	}

	private void setupAsperaEnvironment() {
		// Points the library at the ascp binary from the support service. setupFaspMgr calls it
		// before getSingleton.
		Environment.setFasp2ScpPath(asperaSupportService.getAscpPath());
	}

	private TransferOrder setupAsperaTransferOrder(List<File> filesToUpload, String hostname, String ppkCertificate) throws StringEncryptionUtil.EncryptionException {
		// The order combines local paths for every file, a remote location holding the username,
		// identity file and passphrase, the remote folder and the transfer parameters. A local
		// path the library rejects aborts the whole order with a RuntimeException.
		LocalLocation localSourceFiles = new LocalLocation();
		String path = null;
		try {
			for (Iterator<File> fileIt = filesToUpload.iterator(); fileIt.hasNext();) {
				File aFile = (File) fileIt.next();
				path = sanitizeFilePathForAspera(aFile.getPath());
				localSourceFiles.addPath(path);
			}
		} catch (ValidationException vx) {
			Logger.error("An error occurred adding local source files to the Aspera Transfer Order.", vx);
			throw new RuntimeException(vx);
		}

		String verifiedUsername = sanitizeUserNameForAspera(username());

		String passphrase = ppkPassphrase;
		// The same seed-plus-key rule as certDecryptor, but here it decrypts the pod token itself
		// into the passphrase. Otherwise the pod token is passed unchanged.
		if ((decryptionSeed != null) && (decryptionSeed.length() != 0) && (ppkDecryption != null) && (ppkDecryption.length() != 0)) {
			passphrase = StringEncryptionUtil.desedeDecrypt(decryptionSeed + ppkDecryption, ppkPassphrase);
		}

		String certificateContents = certDecryptor.apply(ppkCertificate);
		// The decrypted key text is turned into a file path by TransportUtil, and that path
		// becomes the identity of the remote location.
		String identityFilePath = TransportUtil.identityPPKFilePathForEmbeddedFile(certificateContents);
		String verifiedIdentityFilePath = sanitizeFilePathForAspera(identityFilePath);
		if (OperatingSystemUtil.isOSWindows()) {
			verifiedIdentityFilePath = "\"" + verifiedIdentityFilePath + "\"";
		}

		RemoteLocation remoteDestination = new RemoteLocation(hostname, verifiedUsername, verifiedIdentityFilePath, passphrase);
		try {
			// A bad remote path is logged, and the order is still built without it.
			String remoteDir = CoreTransportUtil.remoteFilePath(folderPath(), newPackageName(), TransportType.Aspera);
			String verifiedRemoteDir = sanitizeFilePathForAspera(remoteDir);
			remoteDestination.addPath(verifiedRemoteDir);
		} catch (ValidationException vx) {
			Logger.error("An error occurred adding remote destination to the Aspera Transfer Order.", vx);
		}

		// myTransferParams calls transportLogFileName, which on first use may create the log
		// directory and touch the registry.
		TransferOrder order = new TransferOrder(localSourceFiles, remoteDestination, myTransferParams(transportPort()));
		return order;
	}

	/**
	 * 
	 * @see TransportInterface
	 */
	public TransportReturnValue uploadFile(String fullPath, TransportWebService service) throws ServerConnectionException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Starts the transfer and blocks until the listener's future ends. A cancelled future or a
	 * CANCELLED state becomes TransportStalledException. Other failures are rethrown as
	 * FaspManagerException or wrapped in TransportFailedException. A session that ends in neither
	 * FINISHED nor CANCELLED has its sessions cancelled before returning.
	 */
	private SessionStats uploadFiles(TransferOrder order) throws FaspManagerException, TransportStalledException, TransportFailedException {
		if (null == order) {
			return null;
		}
		String host = order.getServer().getHost();
		FaspManagerListener listener = new FaspManagerListener(host);

		Instant start = Instant.now();

		String xferSessionId = faspMgr.startTransfer(order, listener);
		// The transfer id is stored right after startTransfer returns, because abortTransfer
		// passes it to terminateTransfer.
		listener.setTransferId(xferSessionId);
		faspManagerListener = listener;
		
		sessionFuture = faspManagerListener.getFinalSession();
		SessionStats sessionForJob = null;

		try {
			// Interrupts are swallowed and the wait restarts, so only completion, cancellation or
			// an exceptional completion ends it.
			while (true) {
				try {
					sessionForJob = sessionFuture.get();
					break;
				} catch (InterruptedException e) {
				}
			}
		} catch (CancellationException cx) {
			throw new TransportStalledException();
		} catch (ExecutionException e) {
			Throwable th = e.getCause();
			if (th instanceof FaspManagerException) {
				throw (FaspManagerException) th;
			} else {
				throw new TransportFailedException(th.getMessage());
			}
		}

		// Reached only when the future returned normally; thrown paths add no time.
		Duration duration = Duration.between(start, Instant.now());
		addDurationToTransferTime(duration);

		if (sessionForJob != null) { // be sure the session disappears
			long totalBytesWritten = sessionForJob.getTotalTransferredBytes();
			TransportUtil.postTotalBytesWrittenToServerNotification(totalBytesWritten);

			SessionState sessionState = sessionForJob.getState();
			Logger.extreme("The session's final state is " + sessionState.name() + ". " + faspManagerListener.getSessionIdAndHost());
			if (SessionState.CANCELLED == sessionState) {
				throw new TransportStalledException();
			} else if (SessionState.FINISHED == sessionState) {
				Logger.info("Number of files transferred: " + sessionForJob.getFilesComplete() + " .  Names of files transferred:");
				Collection<FileInfo> completedFileInfos = faspManagerListener.getFileInfoList();
				for (FileInfo aFileInfo : completedFileInfos) {
					Logger.info("    " + aFileInfo.getName() + " - " + aFileInfo.getState().name());
				}
				// A FINISHED session with zero files is only logged here and still returned.
				// uploadPackageWithHostAndPort then judges it by state and code.
				if (sessionForJob.getFilesComplete() == 0) { // No Exception means success.  0 files uploaded means NOT a success, however.
					Logger.error("No files were uploaded so this SUCCESSFUL status will be considered a failure.");
				}
			} else {
				// Every session the manager lists is cancelled and errors are ignored. The
				// one-second pause follows only if at least one cancel call returned normally.
				boolean needsSleep = false;
				List<String> sessionIdentifiers = faspMgr.getSessionIDList();
				for (String id : sessionIdentifiers) {
					try {
						faspMgr.cancelTransfer(id);
						needsSleep = true;
					} catch (Exception e) {
						// do nothing
					}
				}
				if (needsSleep) {
					try {
						Thread.sleep(1000); // ensure faspmanager removes the listeners
					} catch (InterruptedException e) {
					}	
				}
				removeListener();
			}
		}
		// Reads only the cached flag, which assignedToUpload sets when the listener checks
		// assignment during file events.
		if (didAssignmentFail()) {
			Logger.error("The iTunes Store is experiencing an internal server error. See http://www.apple.com/support/systemstatus/ for information about major outages.");
			throw new TransportFailedException();
		}
		return sessionForJob;
	}

	/**
	 * Terminates the running transfer through its listener. It relies on faspManagerListener being
	 * set, which holds from the end of startTransfer until removeListener runs.
	 */
	@Override
	public void abort() {
		// there is only a single aspera job running so the listener can track
		// the session
		faspManagerListener.abortTransfer(faspMgr);
	}

	/**
	 * TCP and UDP both use the given port. The target rate comes from throttle with a 20 Kbps
	 * floor, AES128 unless transport encryption is disabled, fair policy, sparse-checksum resume,
	 * remote path creation and FASP2.
	 */
	private XferParams myTransferParams(int port) {
		if (null == throttle) {

			// For example, -Dk=50000 gives a target of 50000 Kbps, while "abc" logs an error and
			// uses 150000. The result is cached statically, so later changes to k have no effect.
			String throttleString = System.getProperty("k");
			if ((null != throttleString) && (throttleString.length() > 0)) {
				try {
					throttle = Integer.valueOf(throttleString);
				} catch (Throwable t) {
					throttle = null;
					Logger.error("The throttle value could not be converted to an integer value.  Using the default throttle value.", t);
				}
			}
			if (null == throttle) {
				throttle = Integer.valueOf(throttleDefault);
			}
		}

		XferParams params = new XferParams();

		params.tcpPort = port;
		params.udpPort = port;
		params.targetRateKbps = throttle.intValue();
		params.minimumRateKbps = 20;
		params.encryption = (TransportProperties.disableTransportEncryption() ? Encryption.NONE : Encryption.AES128);
		params.policy = Policy.FAIR;
		params.resumeCheck = Resume.SPARSE_CHECKSUM;
		params.createPath = true;
		// The log directory is set only when a non-empty log path exists; the parent of the log
		// file is what gets passed.
		if ((transportLogFileName() != null) && (transportLogFileName().length() > 0)) {
			String logFileDir = NSPathUtilities.stringByDeletingLastPathComponent(transportLogFileName());
			try {
				logFileDir = sanitizeFilePathForAspera(logFileDir);
				params.localLogDir = logFileDir;
			} catch (Exception e) {
				Logger.error("An error occurred during the process of setting the localLogDir in the transfer parameters.  Cannot create an Aspera log file.", e);
			}
		}
		params.faspVersion = Version.FASP2;
		return params;
	}

	private Map<String, Map<String, Object>> gatherAlreadyUploadedFilesInfo(List<File> filesToUpload) {
		// Keyed by bare file name, so two files with the same name keep only the later entry.
		// Every entry gets its local length and the same timestamp.
		Map<String, Map<String, Object>> returnDict = new HashMap<String, Map<String, Object>>();
		if ((filesToUpload == null) || (filesToUpload.size() == 0)) {
			return returnDict;
		}
		Date now = new Date();
		Long remoteLastModified = Long.valueOf(now.getTime());
		for (File aFile : filesToUpload) {
			String remoteFileName = aFile.getName();
			Map<String, Object> sizeAndDateDict = new HashMap<String, Object>();
			Long remoteSize = Long.valueOf(aFile.length());
			sizeAndDateDict.put("RemoteFileSize", remoteSize);
			sizeAndDateDict.put("RemoteFileLastModified", remoteLastModified);
			returnDict.put(remoteFileName, sizeAndDateDict);
		}
		return returnDict;
	}

	private static String sanitizeFilePathForAspera(String aFilePath) {
		String tempFilePath;
		// With aspera.replaceBackslashes set to true, backslashes become forward slashes first. On
		// non-Windows a path containing a colon gets a leading colon, so "/tmp/a:b" becomes
		// ":/tmp/a:b".
		if (Boolean.getBoolean("aspera.replaceBackslashes")) {
			tempFilePath = replaceBackSlashesIfNeeded(aFilePath);
		} else {
			tempFilePath = aFilePath;
		}
		if ((tempFilePath.indexOf(':') != -1) && (OperatingSystemUtil.isOSWindows() == false)) {
			return ':' + tempFilePath;
		} else {
			return tempFilePath;
		}
	}

	private static String sanitizeUserNameForAspera(String aUserName) {
		// used to setup the username if necessary
		return aUserName;
	}

	private static String replaceBackSlashesIfNeeded(String aFilePath) {
		if ((aFilePath == null) || (aFilePath.length() == 0)) {
			return aFilePath;
		} else if (aFilePath.indexOf("\\") == -1) {
			return aFilePath;
		}
		// The split regex matches one backslash, so "C:\dir\f.txt" is rejoined as "C:/dir/f.txt".
		String[] filePathParts = aFilePath.split("\\\\");
		String newFilePath = StringUtils.join(filePathParts, "/");
		return newFilePath;
	}

	private boolean removeLogFile() {
		// Setting deleteFastTransportLog to false keeps the log and only reports its path.
		// Otherwise the whole log directory is deleted. It returns true when there is nothing to
		// delete.
		String deleteTransportLogString = System.getProperty("deleteFastTransportLog");
		boolean shouldDeleteTransportLogFile = true;
		if ((deleteTransportLogString != null) && (deleteTransportLogString.equalsIgnoreCase("false"))) {
			shouldDeleteTransportLogFile = false;
		}
		if (shouldDeleteTransportLogFile == false) {
			Logger.info("The Aspera log file for this upload is located at " + logFileName);
			return true;
		}
		if ((transportLogFileName() == null) || (transportLogFileName().length() == 0)) {
			return true;
		}
		// This local variable shadows the static field of the same name.
		String logFileName = transportLogFileName();
		return removeLogFile(logFileName);
	}

	private static boolean removeLogFile(String logFileName) {
		// Deletes every entry in the log file's parent directory, stopping at the first failure
		// and returning false, then deletes the directory itself. A missing directory, or a path
		// that is a plain file, counts as success.
		boolean wasSuccessful = true;
		String logDirString = NSPathUtilities.stringByDeletingLastPathComponent(logFileName);
		File logDir = new File(logDirString);
		File[] filesInLogDir = logDir.listFiles();
		if (null == filesInLogDir) {
			if (!logDir.exists()) {
				Logger.warn("The directory " + logDir.getName() + " does not exist.");
			} else if (logDir.isFile()) {
				Logger.warn("The file " + logDir.getName() + " is not a directory as was expected.");
			}
			return true;
		} else {
			for (int i = 0; i < filesInLogDir.length; i++) {
				File aFile = filesInLogDir[i];
				wasSuccessful = CoreFileUtil.deleteFile(aFile, true);
				if (!wasSuccessful) {
					Logger.error("The file " + aFile.getName() + " could not be deleted.");
					break;
				}
			}
		}
		if (!wasSuccessful) {
			return false;
		}
		wasSuccessful = CoreFileUtil.deleteFile(logDir, true);
		if (!wasSuccessful) {
			Logger.error("The directory " + logDir.getName() + " could not be deleted.");
		}
		return wasSuccessful;
	}

	private String getCurrentAsperaLogDirRegistryValue() {
		// Runs reg query and caches the result, reading the output one char at a time until EOF.
		// It returns null off Windows, on a read error, or when REG_SZ is absent. A null or empty
		// cache lets the next call query again.
		if (!OperatingSystemUtil.isOSWindows()) {
			return null;
		}
		if ((oldAsperaLogDirValue != null) && (oldAsperaLogDirValue.length() > 0)) {
			return oldAsperaLogDirValue;
		}
		try {
			Logger.info("Getting the current Registry Key value for " + asperaLogDirRegistryKey);
			Process process = Runtime.getRuntime().exec(queryAsperaLogDirRegistryKeyCommand);
			InputStream inputStream = process.getInputStream();
			int ch;
			StringBuilder aBuffer = new StringBuilder();
			try {
				while ((ch = inputStream.read()) != -1) {
					aBuffer.append((char) ch);
				}
			} catch (IOException e) {
				Logger.error("An error occurred while getting the current value of the Registry Key " + asperaLogDirRegistryKey, e);
				oldAsperaLogDirValue = null;
				return null;
			} finally {
				try {
					inputStream.close();
				} catch (IOException ioe) {
					Logger.error("An error occurred while getting the current value of the Registry Key " + asperaLogDirRegistryKey, ioe);
				}
			}
			int index = aBuffer.toString().indexOf(registerToken);
			if (index == -1) {
				oldAsperaLogDirValue = null;
				return oldAsperaLogDirValue;
			}
			// For example, a line "LogDir    REG_SZ    C:\logs" yields "C:\logs".
			oldAsperaLogDirValue = aBuffer.toString().substring(index + registerToken.length()).trim();
			Logger.debug("The current Registry Key value for " + asperaLogDirRegistryKey + " is " + oldAsperaLogDirValue);
			return oldAsperaLogDirValue;
		} catch (Throwable t) {
			Logger.error("An error occurred while getting the current value of the Registry Key " + asperaLogDirRegistryKey, t);
			oldAsperaLogDirValue = null;
		}
		return oldAsperaLogDirValue;
	}

	private void setAsperaLogDirRegistryValueBackToOldValue() {
		// Off Windows this does nothing; on Windows it only logs the cached value and leaves the
		// registry unchanged.
		if (!OperatingSystemUtil.isOSWindows()) {
			return;
		}
		if ((oldAsperaLogDirValue != null) && (oldAsperaLogDirValue.length() > 0)) {
			// the old registry value is intentionally not restored
			Logger.info("NOT setting the Registry Key " + asperaLogDirRegistryKey + " back to its old value of " + oldAsperaLogDirValue);
		}
	}

	private static void deletePreviousLogFileForPkg(String ourPkgName, String ourLogFile) {
		// A log kept from a failed upload is removed only when it belongs to the same package,
		// compared case-insensitively, and is not the current log. Both remembered fields are
		// cleared once they were set.
		if ((previousPkgName == null) || (previousPkgName.trim().length() == 0) || (previousLogFile == null) || (previousLogFile.trim().length() == 0)) {
			return;
		}
		if ((previousPkgName.equalsIgnoreCase(ourPkgName)) && (!previousLogFile.equalsIgnoreCase(ourLogFile))) {
			removeLogFile(previousLogFile);
		}
		previousPkgName = null;
		previousLogFile = null;
		return;
	}

	private static void setPreviousLogFileForPkg(String ourPkgName, String ourLogFile) {
		// Records the kept log of a failed upload for deletePreviousLogFileForPkg to handle later.
		previousPkgName = ourPkgName;
		previousLogFile = ourLogFile;
	}

	/**
	 * 
	 * @see TransportInterface
	 */
	public void packageUploadSucceeded(Notification aNotification) {
		// Acts only when the notification path's last component equals this package's name, so a
		// null package never matches. It deletes the earlier and current logs and resets the
		// static log name, so the next upload gets a new directory. It then unregisters.
		if (aNotification == null) {
			return;
		}
		String aPkgPath = (String) aNotification.getObject();
		if ((aPkgPath == null) || (aPkgPath.length() == 0)) {
			return;
		}
		String pkgNameFromNotification = NSPathUtilities.lastPathComponent(aPkgPath);
		String ourPkgName = (itmsPackage() != null) ? itmsPackage().packageName() : null;
		if (pkgNameFromNotification.equals(ourPkgName) == false) {
			return;
		}
		deletePreviousLogFileForPkg(ourPkgName, logFileName);
		removeLogFile();
		setAsperaLogDirRegistryValueBackToOldValue();
		logFileName = null;
		NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
		defaultCenter.removeObserver(this);
	}

	/**
	 * 
	 * @see TransportInterface
	 */
	public void packageUploadFailed(Notification aNotification) {
		// Same package match as the success handler, but the current log is kept and its path is
		// remembered. A later success or failure of the same package then deletes it.
		if (aNotification == null) {
			return;
		}
		String aPkgPath = (String) aNotification.getObject();
		if ((aPkgPath == null) || (aPkgPath.length() == 0)) {
			return;
		}
		String pkgNameFromNotification = NSPathUtilities.lastPathComponent(aPkgPath);
		String ourPkgName = (itmsPackage() != null) ? itmsPackage().packageName() : null;
		if (pkgNameFromNotification.equals(ourPkgName) == false) {
			return;
		}

		deletePreviousLogFileForPkg(ourPkgName, logFileName);
		if ((logFileName != null) && (logFileName.length() > 0)) {
			setPreviousLogFileForPkg(ourPkgName, logFileName);
			Logger.info("The apsera log file can be found at " + logFileName);
		}
		setAsperaLogDirRegistryValueBackToOldValue();
		logFileName = null;
		NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
		defaultCenter.removeObserver(this);
	}

	/* 
	 * listener implementation
	 */

	class FaspManagerListener implements TransferListener {

		/**
		 * One listener per transfer. It collects per-file info and completes its future with the
		 * session stats on FINISHED, FAILED or CANCELLED. A RuntimeException while handling an
		 * event completes the future exceptionally instead.
		 */
		private final String host;
		/**
		 * Keyed by file name, so each new event replaces the earlier info for that file.
		 */
		private final ConcurrentHashMap<String, FileInfo> fileInfoMap;
		/**
		 * Filled from the CONNECTING event and used for removeSessionListener; transferId instead
		 * holds the id returned by startTransfer.
		 */
		private final AtomicReference<String> sessionId;
		private final AtomicReference<String> transferId;
		private final CompletableFuture<SessionStats> completableFuture;

		public FaspManagerListener(String host) {
			this.host = host;
			this.fileInfoMap = new ConcurrentHashMap<String, FileInfo>();
			this.sessionId = new AtomicReference<String>();
			this.transferId = new AtomicReference<String>();
			this.completableFuture = new CompletableFuture<SessionStats>();
		}

		public String getHost() {
			return host;
		}

		public String getSessionId() {
			return sessionId.get();
		}

		public String getSessionIdAndHost() {
			return "sessionId: '" + getSessionId() + "', host: '" + getHost() + "'";
		}

		public void setTransferId(String value) {
			transferId.set(value);
		}

		public String getTransferId() {
			return transferId.get();
		}

		public Collection<FileInfo> getFileInfoList() {
			return fileInfoMap.values();
		}

		public Future<SessionStats> getFinalSession() {
			return completableFuture;
		}

		public synchronized void abortTransfer(FaspManager faspMgr) {
			// Synchronized, so concurrent aborts run one at a time. A session the manager no
			// longer knows cancels the future, which uploadFiles reports as
			// TransportStalledException. A ControlException fails the future, and uploadFiles
			// rethrows or wraps it depending on its type.
			if (completableFuture.isDone()) { // if we have already completed don't start terminating
				return;
			}
			try {
				String id = getTransferId();
				Logger.error("Received stalled transfer notification; trying to cancel transfer with id:" + id);
				if (debugTransport) {
					Logger.extreme("Will issue terminateTransfer for stalled transfer. " + id);
				}
				faspMgr.terminateTransfer(id);
				if (debugTransport) {
					Logger.extreme("Did issue terminateTransfer for stalled transfer. " + id);
				}
			} catch (SessionNotFoundException e) {
				boolean cancelled = completableFuture.cancel(true); // the interrupt flag has no effect on a CompletableFuture
				if (cancelled && debugTransport) {
					Logger.extreme("Stalled transfer cancelled via future. Session Not Found. " + getSessionIdAndHost());
				}
			} catch (ControlException e) {
				completableFuture.completeExceptionally(e);
			}
		}

		/**
		 * Every event sends a heartbeat to the progress monitor. The session id is captured on
		 * CONNECTING, failed sessions are logged unless the code is excused, file events post
		 * progress, and final states complete the future.
		 */
		@Override
		public void fileSessionEvent(TransferEvent event, SessionStats sessionStats, FileInfo fileinfo) {

			if (TransferEvent.CONNECTING == event) {
				sessionId.set(sessionStats.getSessionId());
				Logger.extreme("Connecting to Aspera. " + getSessionIdAndHost());
			} else if (TransferEvent.SESSION_START == event) {
				Logger.extreme("Aspera session started. " + getSessionIdAndHost());
			}

			try {

				ProgressMonitor.heartbeat(AsperaTransport.this);

				SessionState sessionState = sessionStats.getState();
				if (debugTransport) {
					Logger.extreme("ASPERA-EVT: " + event.name() + " / " + sessionState.name() + " / " + getSessionIdAndHost());
				}

				// log errors now, regardless of next event processing
				if (SessionState.FAILED == sessionState) {
					int errorCode = sessionStats.getErrorCode();
					String errorDescription = sessionStats.getErrorDescription();
					if (shouldLogFailCode(errorCode) || debugTransport) {
						Logger.error("The session's status is " + sessionState.name() + " and the error description is '" + errorDescription + " (" + errorCode + ")' " + getSessionIdAndHost());
					}
				}

				if (fileinfo != null) {
					fileInfoMap.put(fileinfo.getName(), fileinfo);
					// Events other than session stop, rate change and session error post the
					// file's written and total bytes. Each such event also checks pod assignment;
					// the first check calls the web service and later ones read the cache.
					if ((TransferEvent.SESSION_STOP != event) && (TransferEvent.RATE_MODIFICATION != event) && (TransferEvent.SESSION_ERROR != event)) {
						if (event == TransferEvent.FILE_START) {
							Logger.info("The upload of the file named " + fileinfo.getName() + " has started.");
						}
						TransportUtil.postFileHasBeenPartiallyUploadedNotification(fileinfo.getName(), fileinfo.getWrittenBytes(), fileinfo.getSizeBytes());
						if (assignedToUpload() == false) {
							Logger.error("The iTunes Store is experiencing an internal server error. See http://www.apple.com/support/systemstatus/ for information about major outages.");
						}
						if (FileState.FINISHED == fileinfo.getState()) {
							Logger.info("The status is " + fileinfo.getState().name() + " for the file named " + fileinfo.getName() + ".");
						} else if (FileState.FAILED == fileinfo.getState()) {
							Logger.error("The status is " + fileinfo.getState().name() + " for the file named " + fileinfo.getName() + " and the error description is '" + fileinfo.getErrDescription() + " (" + fileinfo.getErrCode() + ")'");
						}
					}
				}

				// complete takes effect only once, so later final events for the same session are
				// ignored.
				if ((SessionState.FINISHED == sessionState) || (SessionState.FAILED == sessionState) || (SessionState.CANCELLED == sessionState)) {
					completableFuture.complete(sessionStats);
				}
			} catch (RuntimeException re) {
				Logger.error("An error occurred while listening to the FaspManager.", re);
				completableFuture.completeExceptionally(re);
			}
		}
	}

	/*******************************
	 * Start of fasp manager stuff *
	 *******************************/

	private boolean setupFaspMgr() {
		// The ascp path must be set before getSingleton. The debug flag comes from the
		// command-line logging level when given, else from the validated default level. It returns
		// false only on FaspManagerException; other exceptions propagate.
		boolean setupSuccessful = false;
		try {
			setupAsperaEnvironment();
			faspMgr = FaspManager.getSingleton();
			String loggingLevel = defaultAsperaLoggingLevel();
			Optional<String> asperaLoggingLevelOption = TransportProperties.Aspera.loggingLevel();
			if (asperaLoggingLevelOption.isPresent()) {
				loggingLevel = asperaLoggingLevelOption.get();
				Logger.extreme("Using the aspera logging level of '" + asperaLoggingLevelOption + "' specified on the command line.");
			}
			faspMgr.setFaspDebug(TransportProperties.Aspera.isFaspDebugOn(loggingLevel));
			setupSuccessful = true;
		} catch (FaspManagerException fme) {
			Logger.error("An error occurred while setting up the Aspera fasp manager.", fme);
			setupSuccessful = false;
		}
		return setupSuccessful;
	}

	private void removeListener() {
		// The listener is detached only while its session id is still listed. The finally clears
		// the field even after an error, so a second call returns at once.
		if ((null == faspMgr) || (null == faspManagerListener)) {
			return;
		}
		List<String> sessionIdList = faspMgr.getSessionIDList();
		try {
			if (sessionIdList.contains(faspManagerListener.getSessionId())) {
				faspMgr.removeSessionListener(faspManagerListener.getSessionId(), faspManagerListener);
			}
		} catch (SessionNotFoundException snfx) {
			Logger.warn("Could not find the Aspera session. " + faspManagerListener.getSessionIdAndHost());
		} finally {
			Logger.info("Aspera session complete. " + faspManagerListener.getSessionIdAndHost());
			faspManagerListener = null;
		}
	}

	private void tearDownFaspMgr() {
		// The listener is removed before the manager reference is cleared and destroyed, so
		// removal still has a live manager to work with.
		removeListener();
		faspMgr = null;
		if (debugTransport) {
			Logger.extreme("Destroying the Aspera FaspManager\n");
		}
		FaspManager.destroy();
	}

	/**
	 * 
	 * @see TransportInterface
	 */
	public void releaseResourcesPriorToFinalization() {
		// Unregisters only when no package is set; with a package, the notification handlers do
		// it.
		if (itmsPackage() == null) {
			NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
			defaultCenter.removeObserver(this);
		}
	}

	public void setDefaultLoggingLevel(String value) {
		defaultAsperaLoggingLevel = value;
	}

	private String defaultAsperaLoggingLevel() {
		// only return valid logging levels so we don't let junk through
		if ((defaultAsperaLoggingLevel == null) || (defaultAsperaLoggingLevel.trim().length() == 0)) {
			// For example, "   " or an unrecognized level both fall back to "DEFAULT".
			return defaultLoggingLevel;
		} else if (TransportProperties.Aspera.isLogLevelValid(defaultAsperaLoggingLevel) == false) {
			Logger.extreme("The aspera logging level value of '" + defaultAsperaLoggingLevel + "' from the soap service is not valid so it will not be used.");
			return defaultLoggingLevel;
		} else {
			return defaultAsperaLoggingLevel;
		}
	}

	public void setPodAssignmentInvocation(WebServiceInvoker.Invocation<Map<String, Object>> invocation) {
		this.podAssignmentInvocation = invocation;
	}

	/**
	 * Synchronized to match the writer in assignedToUpload, which can run on the listener's event
	 * thread.
	 */
	private synchronized boolean didAssignmentFail() {
		return didAssignmentFail;
	}

	/**
	 * Checks whether we are assigned to a pod to upload the transfer. The result
	 * of a completed assignment call is cached; a failed assignment is remembered
	 * so that the upload can be reported as failed.
	 */
	private synchronized boolean assignedToUpload() {
		// A running diagnostic always counts as assigned and skips the cache and the web call.
		if (isDiagnostic) {
			return true;
		}
		if (podAssigned != null) {
			return podAssigned;
		}
		if (podAssignmentInvocation == null) {
			/**
			 * This will happen during the diagnostic as we don't pass the assignment invocation
			 * down to these classes. We return true because this isn't necessary for the diagnostic.
			 */
			return true;
		}
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnValue = (Map<String, Object>) WebServiceInvokerSupplier.get().invokeWithRetry(podAssignmentInvocation);
			// A null response or a SOAP error caches false and marks the failure. A
			// RuntimeException caches nothing, so the next call tries again.
			podAssigned = ((returnValue != null) && (!WebServiceUtil.doesContainSOAPError(returnValue)));
			didAssignmentFail = podAssigned ? false : true;
			return podAssigned;
		} catch (RuntimeException rx) {
			Logger.error("Could not assign to the transport pod, will try again.", rx);
			return false;
		}
	}

	/**
	 * @see TransportInterface
	 */
	public boolean performDiagnostic(boolean strict) {
		// Temporarily sets the diagnostic flags, TCP-tests the hosts, writes a small file into a
		// fresh temp directory, then uploads it to each reachable host with pod assignment
		// disabled. Strict mode needs every host to connect and pass; lenient mode returns on the
		// first pass. The finally restores the flags and removes the temp directory.
		boolean wasDiagnostic = isLessStrictDiagnostic();
		Path tempDir = null;
		try {
			isDiagnostic = true;
			setLessStrictDiagnostic(!strict);

			List<String> serverNamesCopy = new ArrayList<String>(serverNames());
			List<TcpTests.TcpTestResult> testResults = TcpTests.testConnectionToHosts(serverNamesCopy, transportPort());

			// if there are connection failures in strict mode fail
			// if there are failures in non-strict mode but one success, continue the diagnostic
			// but only connect to the hosts which successfully connected
			int fastFailureCount = 0;
			for (TcpTests.TcpTestResult testResult : testResults) {
				if (testResult.failed()) {
					Logger.warn("Could not connect to Aspera server: '" + testResult.host + "' port: " + transportPort() + ". Please check your firewall settings. Error message: " + testResult.ex.getMessage());
					serverNamesCopy.remove(testResult.host);
					fastFailureCount++;
				}
			}
			if (serverNamesCopy.isEmpty()) {
				return false; // fail because there are no servers to test
			}
			if (strict && (fastFailureCount > 0)) {
				return false; // fail because there were servers which failed to connect
			}

			String parentUUID = UUID.randomUUID().toString();
			// The temp file is created and deleted only to learn the temp directory; the real
			// directory is named "<uuid>_diagnostic".
			Path tempFile = Files.createTempFile(parentUUID, "diagnostic");
			Files.delete(tempFile);

			tempDir = Files.createDirectories(tempFile.getParent().resolve(parentUUID + "_diagnostic"));
			tempFile = Files.createFile(tempDir.resolve(UUID.randomUUID().toString() + ".txt"));

			try (OutputStream tempFileOut = Files.newOutputStream(tempFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);) {
				// The uploaded content comes from the diagnosticText property, defaulting to
				// "hello world".
				String diagnosticFileText = System.getProperty("diagnosticText", "hello world");
				IOUtils.write(diagnosticFileText, tempFileOut);
			}

			CoreTransportUtil.splitDiagnosticPath(diagnosticPath, this);
			// With no invocation, assignedToUpload would return true even without the diagnostic
			// flag.
			setPodAssignmentInvocation(null);

			// try to upload to each of the servers
			boolean returnValue = true;
			Collections.shuffle(serverNamesCopy);
			for (String serverName : serverNamesCopy) {
				Logger.extreme("  testing host/port: " + serverName + "/" + transportPort());
				try {
					// The result is ignored; a failed setup shows up as a failed upload for this
					// host.
					setupFaspMgr();

					Pair<Boolean, Optional<SessionStats>> result = uploadPackageWithHostAndPort(serverName, transportPort(), Arrays.asList(tempFile.toFile()));
					if (result.left == false) {
						returnValue = false; // this should only ever show the last failure treated as false
						continue;
					} else if (result.right.isPresent()) {
						SessionStats stats = result.right.get();
						// One transferred file is a pass. In strict mode every host is tested, and
						// a host that failed earlier keeps the result false. In non-strict mode the
						// first pass returns early.
						returnValue = stats.getTransfersPassed() == 1 && (returnValue || !strict); // only one file transferred
						if (strict || !returnValue) { // unless lessStrict and we are successful then continue
							continue;
						}
					} else if (strict) {
						continue;
					} else {
						// In lenient mode, a success with no stats counts as a pass.
						returnValue = true; // if we can't tell then we assume we were successful
					}
					// at this point we are !strict and returnValue is true
					return returnValue;
				} finally {
					Logger.extreme("  testing completed for host/port: " + serverName + "/" + transportPort());
					tearDownFaspMgr();
				}
			}
			// Strict mode ends here after every host; lenient mode ends here only when no host
			// passed.
			return returnValue;
		} catch (IOException e) {
			Logger.error("Unable to create temp file for diagnostic", e);
		} finally {
			isDiagnostic = false;
			setLessStrictDiagnostic(wasDiagnostic);
			if (tempDir != null) {
				boolean deleted = CoreFileUtil.recursivelyDelete(tempDir.toFile());
				if (!deleted) {
					CoreFileUtil.recursivelyDeleteOnExit(tempDir.toFile());
				}
			}
		}
		// Reached only after an IOException, and only once the finally's cleanup has run.
		return TransportUtil.performUnauthenticatedDiagnostic(TransportType.Aspera, strict);
	}

	/**
	 * shouldLogFailCode() returns whether or not failure codes should be output to
	 * the aspera error stream
	 **/
	public boolean shouldLogFailCode(int errorCode) {
		// For example, in a lenient diagnostic with the default list, code 43 returns false and
		// code 19 returns true. Outside a lenient diagnostic it is always true.
		if (isLessStrictDiagnostic()) {
			List<String> successCodes = diagnosticSuccessErrorCodes();
			if (successCodes.contains(String.valueOf(errorCode))) {
				return false;
			}
		}
		return true;
	}

	private List<String> diagnosticSuccessErrorCodes() {
		// Codes are compared as text. For example, the property "0,6" yields "0" and "6".
		String errorCodes = System.getProperty("diagnosticSuccessErrorCodes", "0,6,43");
		String[] errorCodeList = errorCodes.split(",");
		return (List<String>) Arrays.asList(errorCodeList);
	}

	public void setDiagnosticPath(String diagnosticPath) {
		this.diagnosticPath = diagnosticPath;
	}	
	
	/**
	 * Fixed answers for this transport: it is chainable, does not chunk and supports throttling.
	 */
	public boolean isChainable() {
		return true;
	}
	
	public boolean isChunkingEnabled() {
		return false;
	}
	
	public boolean isThrottleCapable() {
		return true;
	}
}
