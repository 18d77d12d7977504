/*
 * Uploads each package found under a path: it authenticates the package metadata with the web
 * service, chooses transports (optionally after a web-service diagnostic), validates assets per
 * transport, then transfers through transport pods picked by a selection policy, retrying on the
 * same pod or failing over to the next. A successful transfer ends with an uploadDone call, and an
 * exhausted transport ends with an uploadFailed call. Per-package state travels between steps in a
 * userInfo map keyed by the constants below, while the provider name, response keys and several
 * flags move through system properties. validateMetadata must run first, because it stores the
 * authenticate response that asset description, transport updates and later authentication read
 * back.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.PackageMover;
import com.apple.transporter.UploadTokenManager;
import com.apple.transporter.WebService;
import com.apple.transporter.arg.AssetDescriptions;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.api.UnrecoverableOperationException;
import com.apple.transporter.core.collections.ImmutableMapBuilder;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.log.TransportLog;
import com.apple.transporter.core.log.events.ImmutablePhaseChangeEvent;
import com.apple.transporter.core.mode.UploadPhases;
import com.apple.transporter.core.mode.VerifyPhases;
import com.apple.transporter.core.streaming.StreamingParameters;
import com.apple.transporter.core.transport.ServerConnectionException;
import com.apple.transporter.core.transport.TransferMetrics;
import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.TransportReturnValue;
import com.apple.transporter.core.transport.TransportSelectionPolicy;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.TransportableFile;
import com.apple.transporter.core.transport.log.UploadProgressReporter;
import com.apple.transporter.core.transport.util.CoreTransportUtil;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.MiscUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.exception.ConcurrentTransportException;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.log.NetworkStatusReporter;
import com.apple.transporter.model.DefaultTransportableFile;
import com.apple.transporter.model.ITMSPackage;
import com.apple.transporter.model.PackageResult;
import com.apple.transporter.model.TransferTestITMSPackage;
import com.apple.transporter.operation.option.AssetReplacementVerificationOption;
import com.apple.transporter.operation.option.DeleteFastTransportLogOption;
import com.apple.transporter.operation.option.DeleteOption;
import com.apple.transporter.operation.option.DistributionOption;
import com.apple.transporter.operation.option.FailureOption;
import com.apple.transporter.operation.option.FileOption;
import com.apple.transporter.operation.option.LogHistoryOption;
import com.apple.transporter.operation.option.NumStreamsOption;
import com.apple.transporter.operation.option.PackageSourceFolderOption;
import com.apple.transporter.operation.option.PrimaryBundleIdOption;
import com.apple.transporter.operation.option.SuccessOption;
import com.apple.transporter.operation.option.ThrottleOption;
import com.apple.transporter.operation.option.ThroughputOption;
import com.apple.transporter.operation.option.TransportOption;
import com.apple.transporter.transport.TransportByPodPolicy;
import com.apple.transporter.util.FileUtil;
import com.apple.transporter.util.ThroughputUtil;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.json.simple.JSONObject;

/**
 * Extends Verify and reuses its package loading, metadata probing, ignorable-package handling,
 * result display and the inherited progress reporter vpr.
 */
public class Upload extends Verify {

	public static final String UPLOAD_MODE_VALUE = TransporterGlobalValues.UPLOAD_MODE_NAME;

	/**
	 * Keys of the userInfo map that carries per-package state from authentication through transfer
	 * to uploadDone; RestartClientResultKey is also copied straight out of the authenticate
	 * response.
	 */
	public static final String TransportLogFileNameUserInfoKey = "TransportLogFileName";
	public static final String TransferTimeUserInfoKey = "TransferTime";
	public static final String NewPackageNameUserInfoKey = "NewPackageName";
	public static final String RemoteFolderPathUserInfoKey = "RemoteFolderPath";
	public static final String AuthenticateReturnValueUserInfoKey = "AuthenticateReturnValue";
	public static final String RestartClientResultKey = "RestartClient";
	public static final String IsDirectImportUserInfoKey = "IsDirectImport";
	public static final String ChecksumInfoUserInfoKey = "ChecksumInfo";
	public static final String TransportReturnValueUserInfoKey = "TransportReturnValue";
	public static final String FileSizeInfoUserInfoKey = "FileSizeInfo";
	
	/**
	 * Transport log sent with uploadDone or uploadFailed; it is fetched lazily from Logger on
	 * first need and cleared by resetLogging, so each package or transport pass captures its own
	 * log.
	 */
	public Optional<TransportLog> transportLog = Optional.empty();

	/**
	 * Log compression is switched on globally for this mode, and the reporter's phase label is set
	 * before any package is handled.
	 */
	public Upload(WebService service) {
		super(service);
		TransporterGlobalValues.setModeSupportsLogCompression(true);

		vpr.setPhase("Upload");
	}

	/**
	 * Processes every valid package file under the path in turn and returns true only when no
	 * package failed or was ignored; results for ignorable packages are collected first so they
	 * appear in the same summary.
	 */
	private boolean performUploadRequest(String packagePath) {
		List<PackageResult> packageResults = new ArrayList<>();

		packageResults.addAll(dealWithIgnorablePackagesInPackagePath(packagePath, true));

		// A path with no valid package files yields an empty iterator, so the summary then lists
		// only the ignorable-package results.
		Iterator<File> fileIterator = ITMSPackage.validItmspFilesForDirectoryPath(packagePath).map(List::iterator)
				.orElse(Collections.emptyIterator());

		// Log messages are cached across the whole loop; resetLogging restarts this cache per
		// package and transport pass.
		Logger.startCachingLogMessages();

		while (fileIterator.hasNext()) {
			File aPkgFile = fileIterator.next();

			boolean success = false;

			// Start the log file for the package.
			Logger.startLogFileForPackage(aPkgFile);

			// Batch mode is on while more packages follow or when the keepAlive property is set;
			// it keeps the web-service session open and is passed to uploadDone and uploadFailed.
			boolean batchMode = fileIterator.hasNext() || Boolean.getBoolean("com.apple.transporter.session.keepAlive");
			// The finally block runs the per-package cleanup even when the upload throws, so the
			// next package never inherits this package's log file, session, correlation key, host
			// or statistics.
			try {
				PackageResult result = performUploadRequest(aPkgFile, batchMode);
				success = result.getStatus() == PackageResult.Status.Success;
				packageResults.add(result);
			} finally {
				// Cleanup any log file output that we started for the package.
				Logger.cleanupLogFileForPackage(success);

				// Remove the session for this package unless we're running in batch mode
				if (!batchMode && null != service) {
					// The session is dropped after the last package unless keepAlive holds it open
					// for later packages.
					service.removeSession();
				}

				// Reset the correlation key and transport host tracker so every package
				// does not use the same correlation key and so that a new host will be
				// retrieved from the diagnostic web service.
				Application.getCorrelationKey().reset();
				Application.getTransportHostTracker().ifPresent(TransportHostTracker::clear);
				
				// Statistics are cleared so counts from this package do not leak into the next
				// one.
				Application.getStatisticCollector().clearStatistics();
			}

			// Requests a collection between packages so memory held by the finished package can be
			// reclaimed before the next transfer.
			System.gc();
		}

		// Caching ends and the cache is emptied only after all packages, before the warning and
		// info messages are shown.
		Logger.stopCachingLogMessages();
		Logger.clearLogCache();

		// Add any warning messages that need to be logged.
		Application.displayWarningMessages();

		// Add any informative messages that need to be logged.
		Application.displayInfoMessages();

		// The summary is written as XML or as text depending on the XML output setting; either way
		// the boolean result below comes from the same list.
		if (XMLUtil.shouldGenerateXML()) {
			showPackageOperationResultsXML(packageResults);
		} else {
			showPackageOperationResults(packageResults, "uploaded");
		}

		// Any failed or ignored package makes the whole request report failure.
		if (hasFailedOrIgnoredPackages(packageResults)) {
			return false;
		}
		return true;
	}

	/**
	 * Runs one package in two stages: the try block loads the package, authenticates metadata,
	 * describes assets and may replace the transport list, and any failure there ends the package.
	 * The while loop then walks the transports, and for each one runs a diagnostic, asset
	 * validation and a pod-by-pod upload, returning on the first success.
	 */
	private PackageResult performUploadRequest(File aPkgFile, boolean batchMode) {
		NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
		// The processing notification is posted before the package is even loaded, with the file
		// as its object and no user info.
		defaultCenter.postNotification("PackageProcessingWillStart", aPkgFile, null);

		ITMSPackage aPkg = null;
		// The token starts out null and is filled from the first validation or transfer that
		// returns one; later transports reuse it rather than replace it.
		String cpuToken = null;
		AssetDescriptions descriptions = null;
		// keepLooping turns true only once the first stage finishes, so any early return skips the
		// transport loop entirely.
		boolean keepLooping = false;

		// Starting transport list from the service configuration; the authenticate response can
		// replace it further down.
		List<TransportType> transports = TransportUtil.getTransportTypes(service);

		// Clears cached log lines and the stored transport log so this package's log starts empty.
		resetLogging();
		vpr.resetVerifyCount();
		// Created fresh for each package; validateMetadata stores the authenticate response here
		// under AuthenticateReturnValueUserInfoKey, which the next lines read back.
		Map<String, Object> userInfo = new HashMap<>();

		try {
			aPkg = itmsPackageForPackageFile(aPkgFile, "uploaded");
			if (aPkg == null) {
				return packageFailed(aPkgFile.getPath(), true, false);
			}

			vpr.logVerifyProgress("Analyzing metadata");
			// Counts two verify steps up front for the metadata analysis about to run.
			vpr.incrementVerifyCountBy(2);
			
			boolean wasAuthenticateSuccessful = validateMetadata(aPkg, cpuToken, userInfo);

			if (!wasAuthenticateSuccessful) {
				vpr.logVerifyProgress("Operation failed");
				return packageFailed(aPkgFile.getPath(), true, false);
			}

			// Raw authenticate response stored by validateMetadata; it drives asset description
			// and the transport preference check.
			Map returnValue = (Map) userInfo.get(AuthenticateReturnValueUserInfoKey);
			// Describe package files upfront; the same descriptions are used
			// for all transports.
			Collection<Map<String, Object>> assetDescriptions = describeAssets(aPkg, returnValue);

			// The server response can request a different transport order, which then replaces the
			// configured list for every transport pass.
			if (TransportUtil.doesPreferredTransportsNeedToBeUpdated(returnValue)) {
				transports = TransportUtil.updateTransportTypes(service, returnValue);
			}
			
			descriptions = new AssetDescriptions(assetDescriptions);
			keepLooping = true;
		} catch (UnrecoverableOperationException uox) {
			Logger.error(uox.getMessage());
			Logger.error("Error while processing package " + aPkgFile.getName());
			vpr.logVerifyProgress("Operation failed");
			return packageFailed(aPkgFile.getPath(), true, false);
		} catch (Throwable t) {
			Logger.error("Error while processing package " + aPkgFile.getName(), t);
			vpr.logVerifyProgress("Operation failed");
			return packageFailed(aPkgFile.getPath(), true, false);
		}

		// The loop body is one pass over all transports; a second pass starts only when the server
		// asks the client to restart, and keepLooping is cleared at the start of each pass.
		while (keepLooping) {
			keepLooping = false;

			// Decide which transport(s) to use
			// Do we get them from diagnostic info?
			// Do we get them from the command line?
			// Do we get them from the ini?

			boolean shouldPerformDiagnostic = transports.stream().anyMatch(TransportType::canPerformDiagnostic);
			// Stays null when no transport needs a diagnostic or when the lookup throws.
			Map<String, Object> diagnosticResponse = null;
			// Set true once the lookup returns without throwing, even if the response is null or
			// carries a SOAP error; per-transport diagnostics then try to build pods from that
			// response.
			boolean webServiceDiagnostic = false;
			// Diagnostic info also gives DataCenter info (hostname,
			// port, etc).
			if (shouldPerformDiagnostic) {
				try {
					// The request-checksum flag covers only this diagnostic lookup; the finally
					// block turns it off again even if the lookup throws.
					service.shouldComputeNextRequestChecksum(true);

					ImmutablePhaseChangeEvent.builder().name(UploadPhases.DeterminingTransport.getPhaseName()).build()
							.map(Logger::writeEvent);

					NetworkStatusReporter netstat = new NetworkStatusReporter("Retrieving transport diagnostic information.");
					// invokeWithRetry repeats the lookup on network failure, and reachability
					// changes are reported through netstat.
					diagnosticResponse = WebServiceInvokerSupplier.get()
							.invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {

								public void setNetworkIsReachable(boolean isReachable) {
									netstat.logReachability(isReachable);
								}

								@Override
								public Map<String, Object> invoke() {
									return service.lookupTransportDiagnostic();
								}
							
					});

					// A null or erroneous response is logged but does not stop the transfer; each
					// transport falls back to an unauthenticated diagnostic when no pod can be
					// diagnosed.
					if (diagnosticResponse == null) {
						Logger.logUnnecessaryError("Unable to get diagnostic info.");
					}

					if (WebServiceUtil.doesContainSOAPError(diagnosticResponse)) {
						Logger.logUnnecessaryError("An error occurred while getting diagnostic info.");
						WebServiceUtil.displaySOAPErrorMessages(diagnosticResponse);
						// Continue to try transfer without diagnostics
					}

					webServiceDiagnostic = true;
				} catch (Throwable t) {
					Logger.error("Error occurred while getting diagnostic info.", t);
				} finally {
					service.shouldComputeNextRequestChecksum(false);
				}
			}

			// Stays true only if every transport could run a diagnostic and each one failed; it
			// triggers the error logged after the loop.
			boolean allFailedDiagnostic = true;
			for (TransportType transport : transports) {

				// Transports that cannot run a diagnostic go straight to asset validation.
				if (transport.canPerformDiagnostic()) {
					boolean diagnosticSuccess = performDiagnosticForTransport(diagnosticResponse, webServiceDiagnostic,
							transport, userInfo);
					if (!diagnosticSuccess) {
						continue;
					}
				}

				allFailedDiagnostic = false;
				
				vpr.logVerifyProgress("Validating assets");

				// Second authentication for this transport, this time sending asset descriptions,
				// the token and the transport type.
				GenericApplicationOperationReturnValue gaoReturnValue = validateAssets(aPkgFile, aPkg, cpuToken, transport, userInfo,
						descriptions);

				// A restart request abandons the remaining transports, and the outer loop then
				// repeats the diagnostic and validation from the first transport.
				if (gaoReturnValue.clientShouldRestart()) {
					// The server has requested that the client restart.
					Logger.extreme("DataCenter has been reset.");
					keepLooping = true;
					break;
				}

				if (!gaoReturnValue.wasOperationSuccessful()) {
					// When the response asks for failover or the transfer failed, the progress
					// step count is wound back by one and the next transport is tried; otherwise
					// the package fails.
					if (shouldRetryWithNextTransport(gaoReturnValue)) {
						vpr.decrementStepCountBy(1);
						continue;
					}
					vpr.logVerifyProgress("Operation failed");
					return packageFailed(aPkgFile.getPath(), true, false);
				}
				
				// Set by validateAssets from the authenticate response; a direct import needs no
				// transfer, so the package succeeds with zero time and zero bytes.
				Boolean isDirectImport = (Boolean) userInfo.get(IsDirectImportUserInfoKey);

				if (isDirectImport != null && isDirectImport) {
					// There is no more post processing to be done.
					Logger.info("The package: " + aPkgFile.getPath() + " has been successfully uploaded.");
					vpr.logVerifyProgress("Operation completed");
					return packageSucceeded(aPkgFile.getPath(), 0L, 0L, true);
				}

				// Only the first token is kept, so a later transport never overwrites a token an
				// earlier one obtained.
				if (cpuToken == null)
					cpuToken = gaoReturnValue.getToken();

				Map authReturnValue = (Map) userInfo.get(AuthenticateReturnValueUserInfoKey);
				// This check failing winds the step count back by two, not one, before the next
				// transport is tried.
				if (!postAuthenticatePackageValidation(authReturnValue, aPkg)) {
					if (shouldRetryWithNextTransport(gaoReturnValue)) {
						vpr.decrementStepCountBy(2);
						continue;
					} 
					return packageFailed(aPkgFile.getPath(), true, false);
				}

				// Stored by validateAssets from the authenticate response; uploadDone refuses to
				// run when it is missing.
				String newPkgName = (String) userInfo.get(NewPackageNameUserInfoKey);

				String transportLogFileName = null;
				long transferTime = 0L;
				Long bytesTransferred = null;
				Collection checksumInfo = null;
				Map<String, Long> fileSizeInfo = null;
				long totalSize = 0;

				// Sum of all file sizes, used for the failover percentage; for files of 60 MB and
				// 140 MB it is 200 MB. A null map leaves it at 0, so only the size threshold
				// applies.
				fileSizeInfo = aPkg.fileSizeInfo();
				if (fileSizeInfo != null) {

					for (Map.Entry<String, Long> fileInfo : fileSizeInfo.entrySet()) {
						totalSize += fileInfo.getValue();
					}
				}

				// Iterates over the pods this transport offers according to the authenticate
				// response; every pass through the inner loop tries the current pod and then moves
				// on with next().
				TransportSelectionPolicy policy = new TransportByPodPolicy(service, transport, authReturnValue);
				boolean shouldContinueTryingTransports = true;

				while (policy.hasMoreTransportPods() && shouldContinueTryingTransports) {

					// The last argument tells the transfer whether another pod remains, which
					// decides whether the transport may treat the attempt as retryable.
					gaoReturnValue = performUploadRequestForPackageFile(aPkgFile, aPkg, cpuToken, policy, userInfo, totalSize,
							policy.hasMoreTransportPods());

					if (cpuToken == null) {
						cpuToken = gaoReturnValue.getToken();
					}

					boolean wasSuccessful = gaoReturnValue.wasOperationSuccessful();

					// userInfo now refers to the map returned by the transfer, which carries the
					// log file name, remote folder, time, checksums and sizes read below.
					userInfo = gaoReturnValue.userInfo();

					String remoteFolderPath = null;

					if (userInfo != null) {
						transportLogFileName = (String) userInfo.get(TransportLogFileNameUserInfoKey);
						remoteFolderPath = (String) userInfo.get(RemoteFolderPathUserInfoKey);
						if (userInfo.get(TransferTimeUserInfoKey) != null) {
							transferTime = (Long) userInfo.get(TransferTimeUserInfoKey);
						}
						checksumInfo = (Collection) userInfo.get(ChecksumInfoUserInfoKey);
						fileSizeInfo = (Map) userInfo.get(FileSizeInfoUserInfoKey);
					}
					
					// Bytes last logged by the progress reporter across all files; a null count is
					// reported as zero.
					bytesTransferred = UploadProgressReporter.totalLastLoggedBytesTransferedForAllFiles();
					if (bytesTransferred == null) {
						bytesTransferred = 0L;
					}

					// A RuntimeException while formatting throughput is only logged and does not
					// change the outcome.
					try {
						if (wasSuccessful) {
							Logger.extreme("Throughput information for " + aPkgFile.getName() + ": " + ThroughputUtil.getDurationMillisAsString(transferTime)
									+ ", " + ThroughputUtil.getBytesAsString(bytesTransferred) + ", "
									+ ThroughputUtil.getThroughputPerSecondString(transferTime, bytesTransferred) + "\n");
						}
					} catch (RuntimeException re) {
						Logger.error("An error occurred while calculating the throughput of the package " + aPkgFile.getName(), re);
					}

					// The finalizing phase event is written after every pod attempt, whether it
					// succeeded or not.
					ImmutablePhaseChangeEvent.builder().name(UploadPhases.Finalizing.getPhaseName()).build().map(Logger::writeEvent);

					try {
						if (wasSuccessful) {
							// A metadata file edited during the transfer invalidates the upload
							// even though the bytes arrived, so uploadDone is not sent. DirectSANMove
							// has moved the package folder away, so there is nothing left to compare.
							if (!transport.isDirectSANMove() && aPkg.metadataFileHasChanged()) {
								Logger.error("The metadata for package " + aPkgFile.getName() + " has changed. Please retry the upload.");
								wasSuccessful = false;
							} else if (!performUploadDoneOperation(aPkgFile.getName(), newPkgName, remoteFolderPath, transferTime,
									bytesTransferred, transportLogFileName, checksumInfo, fileSizeInfo, cpuToken, transport, batchMode)) {
								wasSuccessful = false;
							}
							
						}
					} catch (RuntimeException re) {
						Logger.error("An error occurred while calling uploadDone the package named " + aPkgFile.getName(), re);
						wasSuccessful = false;
					}

					// Success clears the cached log and returns straight away; no uploadFailed
					// call is made.
					if (wasSuccessful) {
						resetLogging();
						Logger.info("The package: " + aPkgFile.getPath() + " has been successfully uploaded.");
						vpr.logVerifyProgress("Operation completed");
						return packageSucceeded(aPkgFile.getPath(), transferTime, bytesTransferred, true);
					}

					// Failover continues only while little has been sent: of 200 MB, 30 MB sent
					// (15 percent, under 100 MB) moves on to the next pod, but 120 MB sent stops
					// trying pods.
					shouldContinueTryingTransports = shouldFailoverToNextPod(totalSize, gaoReturnValue.getTotalUploadedBytes());
					// Records an intermediate failed result, with true as the third argument, only
					// when another pod will actually be tried.
					if (policy.hasMoreTransportPods() && shouldContinueTryingTransports) {
						packageFailed(aPkgFile.getPath(), true, true);
					}

					policy.next();
				}

				// Reached once the pods are exhausted or failover was refused; failure information
				// is sent once for this transport and the result is not used.
				performUploadFailedOperationForUpload(newPkgName, transportLogFileName, transferTime, checksumInfo, cpuToken, transport,
						batchMode);

				resetLogging();

				// The next transport is tried only if pod failover was still allowed and the last
				// result asked for failover or records a failed transfer.
				if (!shouldContinueTryingTransports || !shouldRetryWithNextTransport(gaoReturnValue)) {
					break;
				}
			}

			// Logged after the pass when no transport got past its diagnostic.
			if (allFailedDiagnostic) {
				Logger.error("Could not start delivery: all transports failed diagnostics");
			}
		}

		// Reached when every transport failed or the pass broke off without a success.
		return packageFailed(aPkgFile.getPath(), true, false);
	}

	/**
	 * Walks the pods built from the web-service diagnostic response and stops at the first pod
	 * whose diagnostic succeeds; it returns false at once when no pod matches the transport. When
	 * the web-service lookup did not complete, or no pod could be diagnosed, the result comes from
	 * an unauthenticated diagnostic of the transport instead.
	 */
	private boolean performDiagnosticForTransport(Map<String, Object> diagnosticResponse, boolean webServiceDiagnostic,
			TransportType transport, Map<String, Object> userInfo) {
		boolean diagnosticSuccess = false;
		boolean atLeastOneDiagnosticAttempted = false;

		if (webServiceDiagnostic) {
			TransportSelectionPolicy diagnosticPolicy = new TransportByPodPolicy(service, transport, diagnosticResponse);
			if (!diagnosticPolicy.hasMatchingPods()) {
				return false;
			}

			while (diagnosticPolicy.hasMoreTransportPods()) {
				// Pods that cannot run a diagnostic are skipped without counting as an attempt, so
				// a policy made only of such pods leads to the fallback below.
				if (diagnosticPolicy.canPerformDiagnostic()) {
					atLeastOneDiagnosticAttempted = true;

					if (diagnosticPolicy.performDiagnostic(false, userInfo)) {
						diagnosticSuccess = true;
						break;
					}
				}

				diagnosticPolicy.next();
			}
		}

		// Fall back to an unauthenticated diagnostic when no pod could be diagnosed.
		if (!atLeastOneDiagnosticAttempted) {
			diagnosticSuccess = TransportUtil.performUnauthenticatedDiagnostic(transport, false);
		}

		return diagnosticSuccess;
	}

	/**
	 * Returns true only when both the bytes sent and the percentage sent are below their
	 * thresholds. With the defaults, 60 MB sent of 100 MB is under the size limit but reaches 60
	 * percent, so the result is false and the caller retries the same pod instead of failing over.
	 */
	private boolean shouldFailoverToNextPod(long totalSize, long totalUploaded) {

		// Integer division that truncates toward zero. Example: 30 MB uploaded of 200 MB gives 15
		// percent. A totalSize of zero or less counts as 0 percent, so only the size threshold
		// applies.
		long percentUploaded = totalSize > 0 ? (totalUploaded * 100) / totalSize : 0;
		if (totalUploaded < sizeFailoverThreshold() && percentUploaded < percentFailoverThreshold()) {

			return true;
		}
		return false;
	}

	private long percentFailoverThreshold() {
		// The default of 50 percent applies when the property is missing or cannot be parsed as a
		// long.
		return Long.getLong("percentFailoverThreshold", 50);
	}

	private long sizeFailoverThreshold() {
		// Sets default threshold to 100 MB then converts to a number
		String sizeSpec = System.getProperty("sizeFailoverThreshold", "100m");
		return StringUtil.sizeSpecToLong(sizeSpec);
	}

	/**
	 * Stopping, clearing and restarting the cache leaves an empty cache that keeps collecting;
	 * clearing transportLog makes the next uploadDone or uploadFailed fetch a fresh log.
	 */
	private void resetLogging() {
		transportLog = Optional.empty();
		Logger.stopCachingLogMessages();
		Logger.clearLogCache();
		Logger.startCachingLogMessages();
		
		// Log the command-line arguments again, so that we have current values for
		// properties which may have been supplied via a response from the web service.
		try {
			// A formatting failure here is only logged and does not break the reset.
			Logger.info("Transporter's command line arguments are: " + Application.commandLineArgsAsString());
		} catch (RuntimeException re) {
			Logger.error("An error occurred while logging the transporter's command line arguments.", re);
		}
	}

	/**
	 * True when the authenticate response stored in userInfo sets FailoverRequested, or when a
	 * transport result there records a failed transfer. A missing map, response or transport
	 * result gives false.
	 */
	private boolean shouldRetryWithNextTransport(GenericApplicationOperationReturnValue gaoReturnValue) {

		if (gaoReturnValue != null && gaoReturnValue.userInfo() != null
				&& gaoReturnValue.userInfo().get(AuthenticateReturnValueUserInfoKey) != null) {

			Boolean explicitTransportFailoverRequested = (Boolean) ((Map) gaoReturnValue.userInfo()
					.get(AuthenticateReturnValueUserInfoKey)).get("FailoverRequested");

			if (explicitTransportFailoverRequested != null && explicitTransportFailoverRequested) {
				return true;
			}
		}

		TransportReturnValue trv = null;
		if (gaoReturnValue != null && gaoReturnValue.userInfo() != null) {
			trv = (TransportReturnValue) gaoReturnValue.userInfo().get(TransportReturnValueUserInfoKey);
		}

		return (trv != null && !trv.wasTransferSuccessful());
	}

	/**
	 * Runs the transport-specific authentication and records the new package name and the
	 * direct-import flag in userInfo. It returns the authentication result on success and a
	 * failure carrying the given userInfo and token otherwise; any Throwable is logged and also
	 * turned into a failure.
	 */
	private GenericApplicationOperationReturnValue validateAssets(File aPkgFile, ITMSPackage aPkg, String cpuToken,
			TransportType transportType, Map<String, Object> userInfo, AssetDescriptions descriptions) {
		try {
			
			GenericApplicationOperationReturnValue authGAOReturnValue = performAuthenticateOperationForUpload(aPkg, cpuToken,
					transportType, userInfo, descriptions);
			// This case is a result of authenticate operation throwing an
			// exception. If that case ever changes, this should be re-written
			// too.
			Map authReturnValue = new HashMap();

			// A result whose userInfo lacks the authenticate response leaves authReturnValue null,
			// which the next check treats as failure.
			if (authGAOReturnValue != null && authGAOReturnValue.userInfo() != null) {
				authReturnValue = (Map) authGAOReturnValue.userInfo().get(AuthenticateReturnValueUserInfoKey);
			}

			if (authReturnValue == null)
				return new GenericApplicationOperationReturnValue(false, userInfo, cpuToken);

			// An unsuccessful authentication is returned unchanged, keeping whatever token and
			// userInfo it carries.
			if (!authGAOReturnValue.wasOperationSuccessful())
				return authGAOReturnValue;

			// If this is a retry or failover, don't reset the token
			if (cpuToken == null)
				cpuToken = authGAOReturnValue.getToken();

			// The new package name is read from this transport's authenticate response and stored
			// for uploadDone and uploadFailed.
			String newPkgName = TransportUtil.newPackageNameFromAuthenticateReturnValue(authReturnValue);
			userInfo.put(NewPackageNameUserInfoKey, newPkgName);

			boolean wasAuthSuccessful = authGAOReturnValue.wasOperationSuccessful();

			// The response key is named by the DirectImportKey property; an absent entry counts as
			// not a direct import.
			Boolean wasDirectImport = (Boolean) authReturnValue.getOrDefault(System.getProperty("DirectImportKey"), Boolean.FALSE);
			userInfo.put(IsDirectImportUserInfoKey, wasDirectImport);

			// A direct import ends processing here; the caller sees the flag in userInfo and
			// reports success without a transfer.
			if (wasDirectImport) {

				if (wasAuthSuccessful) {
					Logger.info("A direct import of the package " + aPkgFile.getName() + " was performed.  "
							+ "Transporter is done processing the package.");
					return new GenericApplicationOperationReturnValue(true, userInfo, cpuToken);
				} else {
					Logger.info("An error occurred during the direct import of the package " + aPkgFile.getName() + ".");
					return new GenericApplicationOperationReturnValue(false, userInfo, cpuToken);
				}
			}

			if (wasAuthSuccessful)
				return authGAOReturnValue;
			else
				return new GenericApplicationOperationReturnValue(false, userInfo, cpuToken);

		} catch (Throwable t) {
			Logger.error("Error while processing package " + aPkgFile.getName(), t);

			return new GenericApplicationOperationReturnValue(false, userInfo, cpuToken);
		}
	}
	
	/**
	 * Uploads to the policy's current pod, retrying on that same pod up to the numberOfRetries
	 * attempt limit. A retry follows a ServerConnectionException, or a failed transfer that had
	 * sent too much to fail over. The returned result carries the bytes counted as uploaded, so
	 * the caller can decide on pod failover.
	 */
	private GenericApplicationOperationReturnValue performUploadRequestForPackageFile(File aPkgFile, ITMSPackage aPkg,
			String cpuToken, TransportSelectionPolicy policy, Map<String, Object> userInfo, long totalSize, boolean willRetry) {
		
		long totalUploaded = 0;
		try {
			// With numberOfRetries set to 3, attempts 1 and 2 may trigger a retry and attempt 3
			// cannot.
			Integer maxNumOfUploadRetries = Integer.getInteger("numberOfRetries");
			int numOfUploadAttempts = 0;

			Map authReturnValue = (Map) userInfo.get(AuthenticateReturnValueUserInfoKey);

			boolean retry = false;
			boolean wasUploadSuccessful = false;

			Long totalTransferTime = null;
			String transportLogFileName = null;

			do {
				wasUploadSuccessful = false;

				// Only a retry waits first; the first attempt starts without a delay.
				if (numOfUploadAttempts > 0) {
					MiscUtil.needToSleep(TransporterGlobalValues.sleepDuration(),
							"Trying connection to server again - try #" + (numOfUploadAttempts + 1));
				}

				numOfUploadAttempts++;

				// Checksum and size info are refreshed before every attempt, since a failed
				// transfer resets the package.
				userInfo.put(ChecksumInfoUserInfoKey, aPkg.checksumInfo());

				userInfo.put(FileSizeInfoUserInfoKey, aPkg.fileSizeInfo());

				// The remote folder depends on the pod's transport type, so it is looked up again
				// for each attempt.
				String folderPath = TransportUtil.folderPathFromAuthenticateReturnValue(authReturnValue, policy.getTransportType());
				userInfo.put(RemoteFolderPathUserInfoKey, folderPath);

				TransportReturnValue transportReturnValue = null;

				try {

					// The transport is told it may be retried only when another pod remains and
					// this attempt is below the retry limit.
					transportReturnValue = performUploadOperation(authReturnValue, aPkg, retry, cpuToken, policy,
							willRetry && numOfUploadAttempts < maxNumOfUploadRetries);
					boolean didPerformUploadOperation = false;
					if (transportReturnValue != null) {
						didPerformUploadOperation = transportReturnValue.wasTransferSuccessful();
					}

					TransportInterface transport = transportReturnValue.transportObject();
					TransportPackageReporter reporter = transportReturnValue.transportObject().getTransportPackageReporter();
					// For non-HTTP transports with a reporter, bytes come from its metrics; with
					// no reporter they come from the progress reporter's server-side count. HTTP
					// transports with a reporter keep the earlier value, which is 0 on the first
					// attempt.
					if (null != reporter) {
						if (!transport.getTransportType().isHTTP()) {
							TransferMetrics  metrics = reporter.transferMetrics();
							if (null != metrics) {
								totalUploaded = metrics.totalBytesSent();
								TransportUtil.logTransferSummary(reporter, metrics);
							}
						}
					} else {
						// As long as we don't have a proper reporter, we will have to use this one.
						Long loggedBytes = UploadProgressReporter.totalBytesOnServerForAllFiles();
						if (loggedBytes != null)
							totalUploaded = loggedBytes;
					}
					
					wasUploadSuccessful = didPerformUploadOperation;
					retry = false;

					// A failed transfer that sent too much to fail over is retried on this pod
					// while attempts remain; a smaller failure ends the loop so the caller moves
					// to another pod.
					if (!wasUploadSuccessful) {

						boolean shouldTriggerRetry = shouldFailoverToNextPod(totalSize, totalUploaded);

						if (!shouldTriggerRetry) {

							if (numOfUploadAttempts < maxNumOfUploadRetries) {
								Logger.extreme("Triggering a retry because the amount uploaded is above the failover threshold.");
								retry = true;
							} else {
								Logger.error("The max number of retries was performed. The package will not be uploaded. This could be due "
										+ "to a network connectivity issue. Please try again later or check your network settings.");
							}
						}
					}
				} catch (ServerConnectionException t) {

					if (t.transportObject() != null) {
						// A failed result is built around the transport so the finally block can
						// still read its log file name and transfer time.
						transportReturnValue = CoreTransportUtil.transportReturnValue(false, false, t.transportObject());
					}
					// Retry up to maxNumOfUploadRetries attempts
					if (numOfUploadAttempts < maxNumOfUploadRetries) {
						Logger.extreme("Triggering a retry for the following reason: " + t);
						retry = true;
						wasUploadSuccessful = false;
					} else {
						Logger.error("The max number of retries was performed. The package will not be uploaded. This could be due "
								+ "to a network connectivity issue. Please try again later or check your network settings.");
						wasUploadSuccessful = false;
						retry = false;
					}
				} finally {

					if (transportReturnValue != null) {

						userInfo.put(TransportReturnValueUserInfoKey, transportReturnValue);

						TransportInterface transport = transportReturnValue.transportObject();

						if (transport != null) {

							transportLogFileName = transportReturnValue.transportObject().transportLogFileName();

							// Always use the transport's package's reporter as it is the most
							// accurate.
							TransportPackageReporter reporter = transport.getTransportPackageReporter();

							// The reporter's duration is used only once it has both started and
							// stopped; otherwise the transport's own millisecond count is used,
							// and each attempt's time is added to the running total.
							if (null != reporter && reporter.isStarted() && reporter.isStopped()) {
								long milliseconds = reporter.transferDuration().toMillis();
								totalTransferTime = TransportUtil.addLongValues(milliseconds, totalTransferTime);
							} else {
								// if transport's reporter is not available, fall back to the transport
								Long milliseconds = transportReturnValue.transportObject().transferTimeInMilliseconds();
								totalTransferTime = TransportUtil.addLongValues(milliseconds, totalTransferTime);
							}
						}
					}
					if (transportLogFileName != null) {
						userInfo.put(TransportLogFileNameUserInfoKey, transportLogFileName);
					}
					// Stays null in userInfo when no attempt produced a transport.
					userInfo.put(TransferTimeUserInfoKey, totalTransferTime);

					if (totalTransferTime != null) {
						Logger.extreme(
								"The transfer time for the package " + aPkgFile.getName() + " was " + totalTransferTime + " milliseconds.");
					}
				}
			} while (retry);

			// Only the last attempt's outcome decides the result; bytes sent come from that
			// attempt's measurement.
			if (!wasUploadSuccessful) {
				return new GenericApplicationOperationReturnValue(false, userInfo, cpuToken, totalUploaded);
			}

		} catch (Throwable t) {
			Logger.error("Error while processing package " + aPkgFile.getName(), t);
			return new GenericApplicationOperationReturnValue(false, userInfo, cpuToken, totalUploaded);
		}

		return new GenericApplicationOperationReturnValue(true, userInfo, cpuToken, totalUploaded);
	}
	
	/**
	 * Builds the list of transportable files the server asked for from the authenticate response,
	 * matching each name to a checksum, description entry and size through keys named by system
	 * properties. It returns false when the package rejects the list and otherwise passes the
	 * incoming flag through.
	 */
	private static boolean setFilesRequestedByApple(ITMSPackage aPkg, Map returnValue, boolean wasAuthenticateSuccessful) {
		Object[] filesToUploadArray = (Object[]) returnValue.get(System.getProperty("filesToUploadKey"));
		List<String> filesToUpload = new ArrayList<>();
		if (filesToUploadArray != null) {
			// Null and blank file names are dropped, so a response listing none gives the package
			// an empty list.
			Stream.of(filesToUploadArray).filter(Objects::nonNull).map(o -> (String) o).filter(Predicate.not(String::isBlank))
					.forEach(filesToUpload::add);
		}
	
		// Checksums
		Map<String, String> checksumMap = (Map) returnValue.getOrDefault(System.getProperty("checksumsKey"), Collections.emptyMap());
	
		// Uniform Type Identifiers
		Map<String, Map<String, String>> assetsToDescribe = new HashMap<>();
	
		Object[] assetsToDescribeArray = (Object[]) returnValue.get(System.getProperty("assetsToDescribeKey"));
		if (null != assetsToDescribeArray) {
			for (Object assetToDescribe : assetsToDescribeArray) {
				Map<String, String> atdMap = (Map) assetToDescribe;
				// Description entries are indexed by their file-name field so each requested file
				// can find its UTI.
				assetsToDescribe.put(atdMap.get(System.getProperty("assetsToDescribeKey.Filename")), atdMap);
			}
		}
	
		// Size of the files
		Map<String, Number> fileSizes = (Map<String, Number>) returnValue.getOrDefault(System.getProperty("fileSizesKey"),
				Collections.emptyMap());
	
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
	
		List<TransportableFile> transportableFiles = filesToUpload.stream().map(fileName -> {
			String checksum = checksumMap.get(fileName);
			// Only metadata.xml falls back to the package's own checksum when the response has
			// none for it.
			if (null == checksum) {
				if ("metadata.xml".equals(fileName)) {
					checksum = aPkg.metadataFileChecksum();
				}
			}
	
			String checksumAlgorithm;
			// The algorithm is chosen by checksum length: 32 characters means MD5 and any other
			// length means SHA-256; no checksum means no algorithm.
			if (null == checksum) {
				checksumAlgorithm = null;
			} else if (checksum.length() == 32) {
				checksumAlgorithm = "MD5";
			} else {
				checksumAlgorithm = "SHA-256";
			}
	
			// Content type comes from the JDK's file-name map by extension, with
			// application/octet-stream when the extension is unknown.
			String contentType = fileNameMap.getContentTypeFor(fileName);
			if (null == contentType) {
				contentType = "application/octet-stream";
			}
	
			Map<String, String> atd = assetsToDescribe.get(fileName);
			String uti = (null != atd ? atd.get(System.getProperty("assetsToDescribeKey.UTI")) : null);
	
			// Files with no size in the response are given a length of 0.
			Long fileLength = (Long) fileSizes.getOrDefault(fileName, 0L);
	
			return new DefaultTransportableFile(fileName, fileLength, checksumAlgorithm, checksum, contentType, uti);
		}).collect(Collectors.toList());
	
		boolean successfullySetRequestedFiles = aPkg.setRequestedTransportableFiles(transportableFiles);
		if (!successfullySetRequestedFiles) {
			wasAuthenticateSuccessful = false;
		}
	
		return wasAuthenticateSuccessful;
	}
	
	/**
	 * The package keeps its current new name when the response has none or an empty one.
	 */
	private static void setNewPackageName(ITMSPackage aPkg, Map returnValue) {
		String newPackageName = (String) returnValue.get(System.getProperty("newPackageNameKey"));
		// copy over new package name if there is one provided
		if (newPackageName != null && newPackageName.length() > 0) {
			aPkg.setNewPackageName(newPackageName);
		}
	}

	/**
	 * Uses the response token, or reuseToken when there is none, and registers it with
	 * UploadTokenManager for the provider and package. Without a provider name nothing is
	 * registered and null is returned. The caller treats ConcurrentTransportException as another
	 * instance already uploading the package.
	 */
	private static String getCPUToken(ITMSPackage aPkg, Map returnValue, String reuseToken) throws ConcurrentTransportException {
		String providerName = getTokenProviderName(returnValue);

		String newToken = getTokenFromResponse(returnValue);
		if (newToken == null) {
			newToken = reuseToken;
		}
		String token = null;
		// if there is no provider name, we send back a null token

		if (providerName != null && providerName.trim().length() > 0) {
			token = UploadTokenManager.instance().testAndSetToken(providerName, aPkg.packageName(), newToken);
		}
		
		return token;
	}

	/**
	 * The provider name comes first from property s, then from the name saved in an earlier call,
	 * then from the response under the key named by providerNameForTokenKey. A name found in the
	 * response is saved in a system property for later calls; validateMetadata clears it at the
	 * start of each package.
	 */
	private static String getTokenProviderName(Map returnValue) {
		String providerName = System.getProperty("s");

		if (providerName == null || providerName.trim().length() == 0) {
			// then see if one was passed in in prior iterations
			providerName = System.getProperty("providerNameFromApple");
		}

		if (providerName == null || providerName.trim().length() == 0) {
			// then see if one was passed in this iteration
			providerName = (String) returnValue.get(System.getProperty("providerNameForTokenKey"));
			if (providerName != null) {
				// save this for next time
				System.setProperty("providerNameFromApple", providerName);
			}
		}
		
		return providerName;
	}

	/**
	 * Stores the response token for this provider and package, or deletes any stored token when
	 * the response has none.
	 */
	private static void setCPUToken(ITMSPackage aPkg, Map returnValue) {
		String newToken = getTokenFromResponse(returnValue);
		String providerName = getTokenProviderName(returnValue);

		if (newToken != null) {
			UploadTokenManager.instance().setToken(providerName, aPkg.packageName(), newToken);
		} else {
			UploadTokenManager.instance().deleteToken(providerName, aPkg.packageName());
		}
	}

	/**
	 * The response key holding the token is named by the cpuTokenKey property.
	 */
	private static String getTokenFromResponse(Map returnValue) {
		return (String) returnValue.get(System.getProperty("cpuTokenKey"));
	}

	/**
	 * Runs the first authentication, which sends no asset descriptions, token or transport type,
	 * and stores the response in userInfo. Before calling the service, a given distribution choice
	 * is checked against the macOS metadata, and any mismatch returns false without a call.
	 */
	private boolean validateMetadata(ITMSPackage aPkg, String cpuToken, Map<String, Object> userInfo)
			throws ConcurrentTransportException {
		Logger.info("Performing authentication of package " + aPkg.packageName() + " ...");

		// Clear any provider name saved from a previous package.
		System.setProperty("providerNameFromApple", "");

		Map returnValue;

		ImmutablePhaseChangeEvent.builder().name(VerifyPhases.ValidatingMetadata.getPhaseName()).build().map(Logger::writeEvent);

		// Metadata is probed once here and the same map is sent with the authenticate call below.
		NetworkStatusReporter netstat = new NetworkStatusReporter("Analyzing metadata", vpr);

		Map<String, Object> metadataInfo = probeMetadata(aPkg);
		
		// The consistency check runs only when the distribution option was given and the metadata
		// platform is osx.
		if (DistributionOption.distributionWasGiven()) {
			String appPlatform = (String) metadataInfo.get("app_platform");
			if ("osx".equalsIgnoreCase(appPlatform)) {
				String primaryBundleIdentifier = (String) metadataInfo.get("primary_bundle_identifier");
				boolean hasPrimaryBundleIdentifier = StringUtil.stringIsNotNullAndNotEmpty(primaryBundleIdentifier);
				
				List<String> assetTypes = (List<String>) metadataInfo.get("asset_types");
				boolean hasDeveloperIdPackage = (null == assetTypes ? false : assetTypes.stream().anyMatch(x -> "developer-id-package".equalsIgnoreCase(x)));
				
				// App Store distribution rejects a package that lists a developer-id-package asset
				// or has a primary bundle identifier.
				if (DistributionOption.isAppStore()) {
					if (hasDeveloperIdPackage) {
						Logger.error("The -distribution option is inconsistent with the data contained in metadata.xml file, "
									+ "it should be set to 'DeveloperId'.");
						return false;
					}
					if (hasPrimaryBundleIdentifier) {
						Logger.error("The -distribution option is inconsistent with the data contained in metadata.xml file, "
									+ "it should be set to 'DeveloperId'.");
						return false;
					}	
				} else if (DistributionOption.isDeveloperId()) {
					// Developer ID distribution fails at once when notarization is disabled by
					// property, logging the message text that another property supplies.
					if (Boolean.getBoolean("notarization.disabled")) {
						Logger.error(System.getProperty("notarization.disabled.message"));
						return false;
					}
					// Developer ID distribution requires a primary bundle identifier in the
					// metadata.
					if (!hasPrimaryBundleIdentifier) {
						Logger.error("The -distribution option is inconsistent with the data contained in metadata.xml file, "
								+ "it should be set to 'AppStore'.");
						return false;
					}
				}
			}
		}

		returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {

			public void setNetworkIsReachable(boolean isReachable) {
				netstat.logReachability(isReachable);
			}

			@Override
			public Map invoke() {
				return service.authenticateOperation(aPkg, Application.shouldHidePassword(), metadataInfo, (AssetDescriptions) null,
						null, (TransportType) null, userInfo);
			}
		});

		// On success this also stores the response in userInfo, where the caller and
		// performAuthenticateOperationForUpload read it.
		boolean wasAuthenticateSuccessful = validateAuthenticateOperationResponse(aPkg, userInfo, returnValue);

		// The requested file list is applied only after a successful authentication, and rejection
		// by the package turns the result to failure.
		if (wasAuthenticateSuccessful && returnValue != null) {
			wasAuthenticateSuccessful = setFilesRequestedByApple(aPkg, returnValue, wasAuthenticateSuccessful);

		}
		return wasAuthenticateSuccessful;
	}

	/**
	 * Runs the transport-specific authentication, sending asset descriptions, a token and the
	 * transport type. The token is derived from the previously stored response, and after success
	 * the response token is stored or deleted. Requested files are applied unless the response
	 * marks a direct import, and the new package name is applied on success; a concurrent upload
	 * of the same package makes the result a failure.
	 */
	private GenericApplicationOperationReturnValue performAuthenticateOperationForUpload(ITMSPackage aPkg, String cpuToken,
			TransportType transportType, Map<String, Object> userInfo, AssetDescriptions descriptions) {

		boolean wasAuthenticateSuccessful = true;
		Map returnValue = null;

		ImmutablePhaseChangeEvent.builder().name(VerifyPhases.ValidatingAssets.getPhaseName()).build().map(Logger::writeEvent);

		Map<String, Object> metadataInfo = probeMetadata(aPkg);

		try {
			
			// Previous authenticate response, from validateMetadata or an earlier transport, used
			// only to find the token and provider name.
			returnValue = (Map) userInfo.get(AuthenticateReturnValueUserInfoKey);
			String token = getCPUToken(aPkg, returnValue, cpuToken);

			NetworkStatusReporter netstat = new NetworkStatusReporter("Validating assets", vpr);

			returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
				public void setNetworkIsReachable(boolean isReachable) {
					netstat.logReachability(isReachable);
				}

				@Override
				public Map invoke() {
					return service.authenticateOperation(aPkg, Application.shouldHidePassword(), metadataInfo, descriptions, token,
							transportType, userInfo);
				}
			});

			wasAuthenticateSuccessful = validateAuthenticateOperationResponse(aPkg, userInfo, returnValue);

			if (wasAuthenticateSuccessful) {
				setCPUToken(aPkg, returnValue);
			}

			if (returnValue != null) {
				// A CPUToken entry in the response replaces the token; with none, the token that
				// was sent is kept.
				cpuToken = (String) returnValue.get("CPUToken");
			}
			
			if (null == cpuToken) {
				// If a token isn't returned from the authenticate operation then the token we had before
				// needs to be restored.
				cpuToken = token;
			}
		} catch (ConcurrentTransportException e) {
			Logger.error("Cannot proceed with delivery: an existing transporter instance is currently uploading this package");
			wasAuthenticateSuccessful = false;
		}

		boolean wasDirectImport = false;

		if (returnValue != null) {
			// Direct imports skip the requested-file setup because no transfer follows.
			wasDirectImport = (Boolean) returnValue.getOrDefault(System.getProperty("DirectImportKey"), Boolean.FALSE);
		}

		if (returnValue != null && wasAuthenticateSuccessful && !wasDirectImport) {
			wasAuthenticateSuccessful = setFilesRequestedByApple(aPkg, returnValue, wasAuthenticateSuccessful);
			
		}

		if (wasAuthenticateSuccessful) {
			setNewPackageName(aPkg, returnValue);
		}

		Logger.info("Done performing authentication.");

		// The returned token may differ from the one passed in; validateAssets keeps its own only
		// if it had none.
		return new GenericApplicationOperationReturnValue(wasAuthenticateSuccessful, userInfo, cpuToken);
	}

	/**
	 * Fails on a null, empty or SOAP-error response. Any non-empty response is stored in userInfo
	 * even when it carries a SOAP error, and the metadata case-check property is set only on
	 * success, so a failure leaves the earlier value in place.
	 */
	private static boolean validateAuthenticateOperationResponse(ITMSPackage aPkg, Map<String, Object> userInfo, Map returnValue) {
		boolean wasAuthenticateSuccessful = true;
		if (returnValue == null || returnValue.isEmpty()) {
			Logger.logUnnecessaryError("Unable to authenticate the package: " + aPkg.packageName());
			wasAuthenticateSuccessful = false;
		} else {
			// The restart flag is copied so later steps can tell whether the server asked the
			// client to restart.
			userInfo.put(RestartClientResultKey, returnValue.get(RestartClientResultKey));
			userInfo.put(AuthenticateReturnValueUserInfoKey, returnValue);
		}

		if (returnValue != null && WebServiceUtil.doesContainSOAPError(returnValue)) {
			Logger.logUnnecessaryError("Unable to authenticate the package: " + aPkg.packageName());
			WebServiceUtil.displaySOAPErrorMessages(returnValue);
			wasAuthenticateSuccessful = false;
		}

		if (returnValue != null && wasAuthenticateSuccessful) {
			Boolean disableMetadataCaseCheck = (Boolean) returnValue.get(System.getProperty("DisableMetadataCaseCheckKey"));

			if (disableMetadataCaseCheck != null && disableMetadataCaseCheck) {
				Logger.debug("Disabling metadata.xml case sensitivity check.");
				System.setProperty("DisableMetadataCaseCheck", "true");
			} else
				System.setProperty("DisableMetadataCaseCheck", "false");
		}

		return wasAuthenticateSuccessful;
	}

	/**
	 * Creates a transport for the policy's current pod, writes the uploading phase event with the
	 * package, token, retry flag and transport details, and uploads. It returns null when no
	 * transport could be created. A missing transport result is treated as a failed transfer, and
	 * a failed transfer resets the package before the next attempt.
	 */
	private TransportReturnValue performUploadOperation(Map<String, ?> authenticateReturnValue, ITMSPackage aPkg, boolean isRetry,
			String cpuToken, TransportSelectionPolicy policy, boolean willRetry) throws ServerConnectionException {
		Logger.info("Preparing to upload package " + aPkg.packageName() + " ...");

		TransportReturnValue transportReturnValue = null;

		TransportInterface aTransport = null;
		try {

			Application.getStatisticCollector().startOperationReturningPreviousStatistic("createTransportPod");
			
			aTransport = policy.createTransportPod(aPkg, cpuToken, isRetry);

			if (aTransport == null) {
				Logger.error("Could NOT upload the package " + aPkg.packageName());
				return null;
			}

			// Statistic name built from the transport's class, so a class named HttpTransport
			// gives upload-HttpTransport.
			String uploadTransport = "upload-" + aTransport.getClass().getSimpleName();

			
			Application.getStatisticCollector().startOperationReturningPreviousStatistic(uploadTransport);
			
			aTransport.setTransportWebService(service);

			JSONObject json = new ImmutableMapBuilder<String, Object>().put("package",aPkg.newPackageName())
				.put("cpuToken",cpuToken)
				.put("isRetry",isRetry)
				.put("transport",aTransport.getTransportType().name())
				.put("transportVersion",aTransport.getVersion().toString())
				.map(JSONObject::new);			
			ImmutablePhaseChangeEvent.builder().name(UploadPhases.Uploading.getPhaseName()).type("json/UploadInfo").text(json.toJSONString()).build().map(Logger::writeEvent);
                
			transportReturnValue = aTransport.uploadPackage(willRetry);

			if (transportReturnValue == null) {
				Logger.error("The transport's return value is unknown.  It will be treated like a failed upload.");
				transportReturnValue = CoreTransportUtil.transportReturnValue(false, false, aTransport);
			}
		} catch (ServerConnectionException asce) {
			// The transport is attached to the exception so the caller's catch block can still
			// build a failed result from it.
			if (asce.transportObject() == null) {
				asce.setTransportObject(aTransport);
			}

			throw asce;
		} finally {

			if (aTransport != null) {
				// Resources are released on every path, including a rethrown connection error.
				aTransport.releaseResourcesPriorToFinalization();
			}
		}

		if (transportReturnValue.wasTransferSuccessful()) {
			Logger.info("Done performing upload.");
		} else {
			// A failed transfer resets the package so a retry or another pod starts from a clean
			// state.
			aPkg.reset();
		}

		return transportReturnValue;
	}

	/**
	 * Confirms a finished transfer with the web service, sending the transport log, an extra
	 * transport log, timings, byte count, checksums and sizes. It returns false without calling
	 * the service when the package name, the new name or, for non-HTTP transports, the folder path
	 * is missing. On success the stored token for this package is deleted.
	 */
	private boolean performUploadDoneOperation(String packageName, String newPkgName, String folderPath, Long transferTime,
			Long bytesTransferred, String transportLogFileName, Collection checksumInfo, Map fileSizeInfo, String cpuToken,
			TransportType transportType, boolean isBatchMode) {

		Logger.stopCachingLogMessages();

		// The transport log is fetched once and then reused until resetLogging clears it.
		if (transportLog.isEmpty()) {
			transportLog = Logger.transportLog();
		}

		if (packageName == null || packageName.isEmpty()) {
			Logger.error("Cannot call uploadDone because the package name input value is missing.");
			return false;
		}
		if (newPkgName == null || newPkgName.isEmpty()) {
			Logger.error("Cannot call uploadDone because the new package name input value is missing.");
			return false;
		}
		if ((folderPath == null || folderPath.isEmpty()) && !transportType.isHTTP()) {
			Logger.error("Cannot call uploadDone because the folder path input value is missing.");
			return false;
		}

		String message = "Performing uploadDone notification to Apple for package " + packageName + " ...";

		Optional<TransportLog> extraTransportLog;
		// With log streaming on, the extra log refers to the transport log file, and is left out
		// when that path gives no file; otherwise the file's contents are sent.
		if (StreamingParameters.getLogStreamingEnabled()) {
			Optional<File> extraLogFile = FileUtil.fileFromPath(transportLogFileName);
			extraTransportLog = extraLogFile.isPresent() ? TransportLog.extraTransportLog(extraLogFile.get()) : Optional.empty();
		} else {
			extraTransportLog = TransportLog.extraTransportLog(FileUtil.fileContentsForWebService(transportLogFileName));
		}

		NetworkStatusReporter netstat = new NetworkStatusReporter(message);
		Map returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
			public void setNetworkIsReachable(boolean isReachable) {
				netstat.logReachability(isReachable);
			}

			@Override
			public Map invoke() {
				return service.uploadDoneOperation(packageName, newPkgName, folderPath, Application.shouldHidePassword(), transferTime,
						transportLog, extraTransportLog, bytesTransferred, checksumInfo, fileSizeInfo, cpuToken, transportType, isBatchMode);
			}
		});

		if (returnValue == null) {
			Logger.logUnnecessaryError("The upload process was NOT completed for the package " + packageName);
			return false;
		}

		// A SOAP error in the response fails the confirmation after its messages are shown.
		if (returnValue != null && WebServiceUtil.doesContainSOAPError(returnValue)) {
			WebServiceUtil.displaySOAPErrorMessages(returnValue);

			Logger.logUnnecessaryError("The upload process CANNOT be completed for the package " + packageName);
			return false;
		}

		service.logDevIdPlusInfo();

		// The provider name is resolved from the response and properties, so the token is deleted
		// under the same name it was stored with.
		UploadTokenManager.instance().deleteToken(getTokenProviderName(returnValue), packageName);

		Logger.info("Done performing uploadDone notification to Apple.");

		return true;
	}

	/**
	 * Sends failure information for the new package name with the same log handling as uploadDone.
	 * It returns true only for a non-null response without a SOAP error; an empty new name returns
	 * false at once, and any Throwable is logged and returns false.
	 */
	private boolean performUploadFailedOperationForUpload(String newPkgName, String transportLogFileName, Long transferTime,
			Collection checksumInfo, String cpuToken, TransportType transportType, boolean isBatchMode) {
		if (newPkgName == null || newPkgName.length() == 0) {
			return false;
		}

		try {
			if (transportLog.isEmpty()) {
				transportLog = Logger.transportLog();
			}

			Optional<TransportLog> extraTransportLog;

			if (StreamingParameters.getLogStreamingEnabled()) {

				Optional<File> extraLogFile = FileUtil.fileFromPath(transportLogFileName);

				extraTransportLog = extraLogFile.isPresent() ? TransportLog.extraTransportLog(extraLogFile.get()) : Optional.empty();

			} else {
				extraTransportLog = TransportLog.extraTransportLog(FileUtil.fileContentsForWebService(transportLogFileName));
			}

			NetworkStatusReporter netstat = new NetworkStatusReporter("Sending the upload failure information to Apple ...");
			Map returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {

				public void setNetworkIsReachable(boolean isReachable) {
					netstat.logReachability(isReachable);
				}

				@Override
				public Map invoke() {
					// Byte count is read at call time, so every retry of the invocation reports
					// the latest logged total.
					return service.uploadFailed(Application.shouldHidePassword(), newPkgName, transportLog, extraTransportLog,
							transferTime, UploadProgressReporter.totalLastLoggedBytesTransferedForAllFiles(), checksumInfo, cpuToken,
							transportType, isBatchMode);
				}
			});

			if (WebServiceUtil.doesContainSOAPError(returnValue)) {
				Logger.logUnnecessaryError("An error occurred while while sending the upload failure " + "information to Apple.");
				WebServiceUtil.displaySOAPErrorMessages(returnValue);
				return false;
			}
			
			if (returnValue != null)
				return true;

			Logger.logUnnecessaryError("An error occurred while while sending the upload failure " + "information to Apple.");

		} catch (Throwable t) {
			Logger.error("Error occurred while sending the upload failure " + "information to Apple.", t);
		} 

		return false;
	}

	/**
	 * Runs a single generated test package through the normal per-package upload without batch
	 * mode and shows its result. It returns true only when that package succeeded and none failed
	 * or was ignored.
	 */
	protected boolean performTransferTestRequest() {
		List<PackageResult> packageResults = new ArrayList<PackageResult>();
		Logger.startCachingLogMessages();
		
		File packagePath = new File(TransferTestITMSPackage.generatePackagePath());
		boolean success = false;
		// Start the log file for the package.
		Logger.startLogFileForPackage(packagePath);
		try {
			PackageResult result = performUploadRequest(packagePath, false);
			packageResults.add(result);
			success = (result.getStatus() == PackageResult.Status.Success); 
		} finally {
			// Cleanup any log file output that we started for the package.
			Logger.cleanupLogFileForPackage(success);
		}
				
		Logger.stopCachingLogMessages();
		Logger.clearLogCache();
		
		// Add any warning messages that need to be logged.
		Application.displayWarningMessages();
		
		// Add any informative messages that need to be logged.
		Application.displayInfoMessages();
		
		if (XMLUtil.shouldGenerateXML()) {
			showPackageOperationResultsXML(packageResults);
		} else {
			showPackageOperationResults(packageResults,"uploaded");
		}

		return success && !hasFailedOrIgnoredPackages(packageResults);
	}

	/**
	 * Sets up moving succeeded packages to the success folder, failed ones to the failure folder,
	 * or deleting succeeded ones, before any package is uploaded.
	 */
	@Override
	protected boolean performRequest(String packagePath) {
		Logger.info("Upload mode selected.");
		String aDir = System.getProperty("success");
		if (aDir != null) {
			PackageMover.setupToMovePackagesThatSucceeded(aDir);
		}
		aDir = System.getProperty("failure");
		if (aDir != null) {
			PackageMover.setupToMovePackagesThatFailed(aDir);
		}
		if (Application.shouldDeleteSuccessfulPackages()) {
			PackageMover.setupToDeletePackagesThatSucceeded();
		}
		return performUploadRequest(packagePath);
	}

	@Override
	protected boolean shouldAddPackageSourceFolderOption() {
		return false;
	}
	
	@Override
	protected void addModeSpecificOptions(Options options, boolean includeHidden, String modeValue) {
		options.addOption(new TransportOption(TransportOption.Variant.Upload));
		options.addOption(new ThrottleOption());
		options.addOption(new ThroughputOption());
		options.addOption(new AssetReplacementVerificationOption());
		options.addOption(new DeleteFastTransportLogOption());
		options.addOption(new FailureOption());
		options.addOption(new LogHistoryOption());
		options.addOption(new NumStreamsOption());
		
		if (!Objects.equals("uploadAssetPack", modeValue)) {
			options.addOption(new DistributionOption());
			options.addOption(new PrimaryBundleIdOption());
			options.addOption(FileOption.Variant.DeveloperApiAssetDescriptionFile.option());
		}
	}

	@Override
	protected void addModeSpecificOptionGroups(Options options, boolean includeHidden, String modeValue) {
		OptionGroup packageAssetFileGroup = new OptionGroup();
		packageAssetFileGroup.setRequired(true);

		if (Objects.equals("uploadAssetPack", modeValue)) {
			options.addOption(FileOption.Variant.AssetPackAssetFile.option());
		} else {
			packageAssetFileGroup.addOption(new PackageSourceFolderOption());
			packageAssetFileGroup.addOption(FileOption.Variant.DeveloperApiAssetFile.option());

			options.addOptionGroup(packageAssetFileGroup);
			
			OptionGroup successOrDeleteGroup = new OptionGroup();
			successOrDeleteGroup.addOption(new SuccessOption());
			successOrDeleteGroup.addOption(new DeleteOption());
			options.addOptionGroup(successOrDeleteGroup);
		}
	}

}
