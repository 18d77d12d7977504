package com.apple.transporter.operation;

import com.apple.amp.mudhorn.MudhornExecutionException;
import com.apple.amp.mudhorn.api.MudhornDescriberCapabilities;
import com.apple.jingle.leghorn.fileformat.Verifier;
import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.arg.AssetDescriptions;
import com.apple.transporter.core.collections.ImmutableMapBuilder;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.log.events.ImmutablePhaseChangeEvent;
import com.apple.transporter.core.mode.VerifyPhases;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.log.NetworkStatusReporter;
import com.apple.transporter.log.VerifyProgressReporter;
import com.apple.transporter.metadata.api.MetadataProberRegistry;
import com.apple.transporter.model.ITMSPackage;
import com.apple.transporter.model.PackageResult;
import com.apple.transporter.model.TransferTestITMSPackage;
import com.apple.transporter.operation.option.AsperaLoggingLevelOption;
import com.apple.transporter.operation.option.BaseOption;
import com.apple.transporter.operation.option.ChecksumValidationOption;
import com.apple.transporter.operation.option.DisableAsperaRegistryCheckOption;
import com.apple.transporter.operation.option.DisableAssetVerificationOption;
import com.apple.transporter.operation.option.DisableTransportEncryptionOption;
import com.apple.transporter.operation.option.EnumeratedValueOption;
import com.apple.transporter.operation.option.ErrorLogDestinationOption;
import com.apple.transporter.operation.option.EventFileOption;
import com.apple.transporter.operation.option.FileOption;
import com.apple.transporter.operation.option.IndicatorOption;
import com.apple.transporter.operation.option.NumericOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OutputFormatOption;
import com.apple.transporter.operation.option.PackageSourceFolderOption;
import com.apple.transporter.operation.option.TalvenoLoggingLevelOption;
import com.apple.transporter.operation.option.SummaryFileOption;
import com.apple.transporter.operation.option.TrueFalseOption;
import com.apple.transporter.operation.option.VerifyProgressOption;
import com.apple.transporter.util.FileUtil;
import com.apple.transporter.util.LeghornUtil;
import com.apple.transporter.util.ThroughputUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class Verify extends Operation {

  // Mode value and notification user info key
  public static final String VERIFY_MODE_VALUE = "verify";
  /**
   * Key in the PackageUploadFailed user info that holds whether the upload may be retried.
   */
  public static final String UploadMayRetry = "UploadMayRetry";

  /**
   * One shared reporter is used by every instance; each constructor resets its phase to "Verify".
   */
  protected static VerifyProgressReporter vpr = new VerifyProgressReporter();

  public Verify(WebService service) {
    super(service);
    vpr.setPhase("Verify");
  }

  @Override
  public boolean requiresAuthentication() {
    return true;
  }

  @Override
  public boolean execute() {
    // Holds the result of the method.
    boolean wasSuccessful = false;

    // Setup to collect error messages.
    ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForPackages();

    // process supplied test asset descriptions
    try {
      final Optional<File> optDescriptionFile = FileOption.Variant.DeveloperApiAssetDescriptionFile.getFile();

      // The option name doubles as the system property key, so later code can find the override
      // description file by that name. An IOException means no override file is used.
      optDescriptionFile.ifPresent(
          file -> System.setProperty(
              FileOption.Variant.DeveloperApiAssetDescriptionFile.getOptionName(),
              file.getAbsolutePath()
          )
      );
    } catch (IOException e) {
      // no override asset description file
    }

    // Get the package path.
    String packagePath = System.getProperty("f");

    if (StringUtil.stringIsNullOrEmpty(packagePath)) {
      Logger.error("The -f option was not specified.  Cannot proceed.");
      return false;
    }

    try {
      packagePath = FileUtil.absolutePathForPath(packagePath);
    } catch (IOException ioe) {
      Logger.error("Could not get the full package path.  Cannot proceed.", ioe);
      return false;
    }

    // Get a file object for the itms package.
    File itmsPackageFolder = new File(packagePath);
    // Makes the path absolute again, which has no effect if absolutePathForPath already returned
    // one.
    itmsPackageFolder = itmsPackageFolder.getAbsoluteFile();

    // Does the folder for the itms package path exist.
    if (itmsPackageFolder.exists()) {
      // Perform the request for the itms package.
      wasSuccessful = performRequest(packagePath);
    } else {
      Logger.error("Path specified for argument -f (" + packagePath + ") is invalid.");
      Logger.debug("  full path: " + itmsPackageFolder.getAbsolutePath());
    }

    // Return the result.
    return wasSuccessful;
  }

  /**
   * This method gets the options that are used by the mode. This method simply defines the options
   * that are specific to the mode.
   *
   * @return Command line options specific to the mode.
   */
  @Override
  public Options getOptions(boolean includeHidden, String modeValue) {
    // Holds the options for the mode.
    Options options = new Options();

    // Add the options that are needed by all operations.
    OptionHelper.addAuthenticationOptions(options, false, includeHidden);

    // Check if the option for the source folder needs to be added to the options.
    if (!modeValue.equals("uploadAssetPack")
        && shouldAddPackageSourceFolderOption()) {
      options.addOption(new PackageSourceFolderOption());
    }

    // Add the options that are for all mode operations.
    options.addOption(new OutputFormatOption());
    options.addOption(new ErrorLogDestinationOption());
    options.addOption(new EventFileOption());
    options.addOption(new VerifyProgressOption(vpr));

    // Add the options that are specific for an operation.
    addModeSpecificOptions(options, includeHidden, modeValue);

    // Add the optional groups for an operation.
    addModeSpecificOptionGroups(options, includeHidden, modeValue);

    // Check if hidden options should be shown.
    if (includeHidden) {
      options.addOption(new DisableTransportEncryptionOption());
      options.addOption(new DisableAsperaRegistryCheckOption());
      options.addOption(new IndicatorOption());
      options.addOption(new ChecksumValidationOption());
      options.addOption(new SummaryFileOption());
      // The output format option is added a second time; Options keys by name, so the later one
      // replaces the first.
      options.addOption(new OutputFormatOption());

      options.addOption(new NumericOption("chunkSize"));
      options.addOption(new TrueFalseOption("encryption"));
      options.addOption(new TrueFalseOption("fileChunking"));
      options.addOption(new TalvenoLoggingLevelOption());
      options.addOption(new AsperaLoggingLevelOption());
      options.addOption(new TrueFalseOption("fileSizeComparison"));
      options.addOption(new NumericOption("numberOfRetries"));

      options.addOption(new EnumeratedValueOption("mount", new String[] {"mount1", "mount2", "mount3", "mount4"}));

      options.addOption(new BaseOption("pod", true));
      options.addOption(new BaseOption("host", true));
      options.addOption(new BaseOption("relay", true));
    }// End of if the hidden options should be added.

    // Return the options for the mode.
    return options;
  }// End of getOptions()

  // This method is used to determine whether the option for the package source
  // folder should be added or not. The default is for the option to be added.
  protected boolean shouldAddPackageSourceFolderOption() {
    return true;
  }// End of shouldAddPackageSourceFolderOption()

  // This method is provided to add mode specific options for the operations
  // that simply has options that are specific and not part of an opt group.
  protected void addModeSpecificOptions(Options options, boolean includeHidden, String modeValue) {
    options.addOption(new DisableAssetVerificationOption());
  }// End of addModeSpecificOptions()

  // This method is provided to add mode specific option groups for the
  // operations that simply has options that are specific and are part of an opt
  // group. By default no option groups are added.
  protected void addModeSpecificOptionGroups(Options options, boolean includeHidden, String modeValue) {
  }// End of addModeSpecificOptionGroups()


  private boolean isAssetVerificationEnabled() {
    // Throws NullPointerException if the "m" system property is unset, since equals is called on
    // the property value.
    boolean isVerifyMode = System.getProperty("m").equals(VERIFY_MODE_VALUE);
    boolean isDisabledPropertySet = System.getProperty("disableAssetVerification") != null;

    // Only verify mode can turn asset verification off; every other mode keeps it on whatever the
    // disableAssetVerification property says. Example: m=verify with the property set gives false,
    // while any other mode with the property set still gives true.
    return !isVerifyMode || !isDisabledPropertySet;
  }

  /**
   * This method performs the processing for the mode.
   *
   * @param packagePath
   *          The path to the package or its parent folder.
   * @return True if the processing was successful and false if it was not.
   */
  protected boolean performRequest(String packagePath) {
    Logger.info("Verify mode selected.");

    // Ignored packages are added first, so they come before the processed packages in the result
    // list.
    List<PackageResult> packageResults = new ArrayList<>();

    // Get any invalid itmsp files from the package path.  These
    // will be ignored.
    packageResults.addAll(dealWithIgnorablePackagesInPackagePath(packagePath, true));

    // Get an enumerator for the valid itmsp files in the package path.
    Iterator<File> filesEnum = ITMSPackage.validItmspFilesForDirectoryPath(packagePath)
        .map(List::iterator)
        .orElse(Collections.emptyIterator());

    // Check if there is an array and an enumerator can be created.
    while (filesEnum.hasNext()) {
      // Get the package file
      File aPkgFile = filesEnum.next();

      boolean success = false;
      // Log details about the current package
      Logger.startLogFileForPackage(aPkgFile);

      // Post a notification to indicate that the package will be processed.
      NotificationCenter.defaultCenter().postNotification("PackageProcessingWillStart", aPkgFile, null);

      // The progress count restarts for each package, so the counts never carry over between
      // packages.
      vpr.resetVerifyCount();
      try {
        // Create the package object for the file.
        ITMSPackage aPkg = itmsPackageForPackageFile(aPkgFile, "verified");
        // A null package already logged why it was rejected; it is recorded as failed, without an
        // upload notification, so it still appears in the summary.
        if (aPkg == null) {
          packageResults.add(packageFailed(aPkgFile.getPath(), false, false));
          // Process the next package
          continue;
        }

        // Announce verification message.
        Logger.info("Performing verification of package " + aPkg.packageName() + "...");

        // Get the file information.
        Map<String, Object> metadataInfo = this.probeMetadata(aPkg);

        ImmutablePhaseChangeEvent.builder()
            .name(VerifyPhases.ValidatingMetadata.getPhaseName())
            .build()
            .map(Logger::writeEvent);

        // Get the verification information.
        NetworkStatusReporter netstat = new NetworkStatusReporter("Analyzing metadata", vpr);
        // The first call sends no asset descriptions; it returns the metadata verdict plus the
        // file sizes, checksums and list of assets to describe that the later steps use.
        Map returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(
            new WebServiceInvoker.Invocation<Map>() {
              public void setNetworkIsReachable(final boolean isReachable) {
                netstat.logReachability(isReachable);

              }

              @Override
              public Map invoke() {
                return service.verifyOperation(aPkg, Application.shouldHidePassword(), metadataInfo, null);
              }

            }
        );
        // The metadata call counts as one progress step; the asset phase adds one more step and
        // then one per asset in describeAssets.
        vpr.incrementVerifyCountBy(1);

        // On a null reply or a SOAP error, the helper has already recorded the failure, so the
        // loop moves straight on without adding a second result.
        if (checkVerifyReturnValueForErrors(packageResults, aPkgFile, aPkg, returnValue)) {
          continue;
        }

        // Any earlier check that recorded nothing in packageResults must be recorded here,
        // otherwise the package would be missing from the summary and would not count as failed.
        if (!postAuthenticatePackageValidation(returnValue, aPkg)) {
          packageResults.add(packageFailed(aPkgFile.getPath(), false, false));

          continue;
        }

        // Skipping this block leaves returnValue as the metadata-only reply and still reports
        // success.
        if (isAssetVerificationEnabled()) {

          vpr.incrementVerifyCount();

          ImmutablePhaseChangeEvent.builder()
              .name(VerifyPhases.ValidatingAssets.getPhaseName())
              .build()
              .map(Logger::writeEvent);

          // This must run after the first call, because the list of assets to describe comes from
          // that reply.
          Collection<Map<String, Object>> assetDescriptions = describeAssets(aPkg, returnValue);

          final AssetDescriptions descriptions = new AssetDescriptions(assetDescriptions);

          NetworkStatusReporter innerNetstat = new NetworkStatusReporter("Validating assets", vpr);

          // The second call repeats the same package and metadata but adds the asset descriptions;
          // its reply replaces the first one.
          returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(
              new WebServiceInvoker.Invocation<Map>() {

                public void setNetworkIsReachable(final boolean isReachable) {
                  innerNetstat.logReachability(isReachable);

                }

                @Override
                public Map invoke() {
                  return service.verifyOperation(aPkg, Application.shouldHidePassword(), metadataInfo, descriptions);
                }

              }
          );

          if (checkVerifyReturnValueForErrors(packageResults, aPkgFile, aPkg, returnValue)) {
            vpr.logVerifyProgress("Operation failed");
            continue;
          }
        }

        // Announce the verification success
        Logger.info("The package " + aPkg.packageNameWithPath() + " has been successfully verified.");
        // Zero duration and zero bytes make packageSucceeded build a result without timing data.
        packageResults.add(packageSucceeded(aPkgFile.getPath(), 0, 0, false));
        vpr.logVerifyProgress("Operation completed");

        // The processing of the package was successful.
        success = true;

      } catch (Throwable t) {
        Logger.error("Error while processing package " + aPkgFile.getName() + ".", t);
        packageResults.add(packageFailed(aPkgFile.getPath(), false, false));
      } finally {
        // success stays false on every continue and on every exception path, so only a package
        // that reached the end of the try block is reported as a success when its log file is
        // cleaned up.
        Logger.cleanupLogFileForPackage(success);
      }

    }// End of while the package files can be processed.


    // Display any warning messages.
    Application.displayWarningMessages();

    // Display any info messages.
    Application.displayInfoMessages();

    // Display the package results
    if (XMLUtil.shouldGenerateXML()) {
      showPackageOperationResultsXML(packageResults);
    } else {
      showPackageOperationResults(packageResults, "verified");
    }

    // Check if there were failed or ignored packages.
    if (hasFailedOrIgnoredPackages(packageResults)) {
      return false;
    }

    return true;
  }// End of performRequest()

  /**
   * The result is sent as metadataInfo with both verify calls.
   */
  protected Map<String, Object> probeMetadata(ITMSPackage aPkg) {
    MetadataProberRegistry proberRegistry = Application.getTransporterServices().getMetadataProberRegistry();

    if (null == proberRegistry) {
      throw new IllegalStateException("MetadataProberRegistry is null");
    }

    try {

      // The first file named metadata.xml, in any letter case, is taken; if several match, the
      // stream order decides which one.
      Optional<File> metadataFile = aPkg.allPackageFiles().stream()
          .filter(f -> f.getName().equalsIgnoreCase("metadata.xml"))
          .findFirst();

      if (!metadataFile.isPresent()) {
        throw new IllegalStateException("could not find the metadata.xml file");
      }

      final Map<String, Object> metadataInfo = proberRegistry.probe(metadataFile.get());
      return metadataInfo;

    } catch (Exception ex) {
      Logger.error("An error occurred when trying to inspect the metadata.xml", ex);
    }
    return new HashMap<String, Object>();
  }

  /**
   * This method is used to check to see if the specified list of PackageResult objects does or does
   * not have any failed or ignored packages.
   *
   * @param packageResults
   *          The package results to check.
   * @return True if there are failed or ignored packages and false if there are not.
   */
  protected static boolean hasFailedOrIgnoredPackages(List<PackageResult> packageResults) {
    for (PackageResult packageResult : packageResults) {
      if (packageResult.getStatus() == PackageResult.Status.Failure
          || packageResult.getStatus() == PackageResult.Status.Ignored) {
        // There is a failed or ignored package.
        return true;
      }
    }// End of looping through the package results.

    // No failed or ignored packages were found.
    return false;
  }// End of hasFailedOrIgnoredPackages()

  /**
   * This method returns the itms package object for the specified package file.
   *
   * @param aPkgFile
   *          The package file.
   * @param modeVerb The verb that reflects the mode, such as 'uploaded' or 'verified'
   * @return An ITMSPackage object for the package file.
   */
  protected static ITMSPackage itmsPackageForPackageFile(File aPkgFile, String modeVerb) {
    ITMSPackage aPkg;

    // Check if the file or param is nil.
    if (aPkgFile == null || modeVerb == null) {
      return null;
    }
    // Check if we are in test mode.
    try {
      // Test transfer mode builds the TransferTestITMSPackage subclass instead of the plain
      // package.
      if (Application.isTestTransferMode()) {
        aPkg = new TransferTestITMSPackage(aPkgFile);
      } else {
        aPkg = new ITMSPackage(aPkgFile);
      }
    } catch (IOException ioe) {
      Logger.error("The itms package " + aPkgFile.getName() + " has problems.", ioe);
      aPkg = null;
    } catch (Throwable t) {
      Logger.error("The itms package " + aPkgFile.getName() + " has problems.", t);
      aPkg = null;
    }

    // Check if there was an error creating the itms package object.
    if (aPkg == null) {
      return null;
    }

    // The file list goes into a json/PackageInfo event before the metadata check, so the event is
    // written even for packages that are then rejected.
    List<String> filePaths = aPkg.allPackageFiles().stream()
        .map(File::toString)
        .collect(Collectors.toList());

    JSONObject json = new ImmutableMapBuilder<String, Object>()
        .put("package", aPkg.packageName())
        .put("path", aPkg.packageNameWithPath())
        .put("files", filePaths)
        .map(JSONObject::new);

    ImmutablePhaseChangeEvent.builder()
        .name(VerifyPhases.ExaminingPackage.getPhaseName())
        .type("json/PackageInfo")
        .text(json.toJSONString())
        .build().map(Logger::writeEvent);

    // Announce that the package will be checked.
    Logger.info("Examining the package at: " + aPkg.packageNameWithPath());

    // Check if the itms package does not have a well formed metadata file.
    Logger.info("Ensuring that package has well formed metadata file...");
    // A package whose metadata is not well formed is rejected here, before any web service call.
    if (!aPkg.isMetadataWellFormed()) {
      Logger.error("The package:  " + aPkg.packageName() + " will NOT be " + modeVerb + ".");
      return null;
    }

    // Return the package.
    return aPkg;
  }// End of itmsPackageForPackageFile()

  /**
   * This method handles when a package has failed.
   *
   * @param aPkgName
   *          The package name.
   * @param isForUpload
   *          True if this is for an upload and false if it is for something else.
   * @param mayRetry
   *          True if the package upload for which success has failed may retry. False if it may not
   *          retry.
   * @return A PackageResult object.
   */
  protected static PackageResult packageFailed(String aPkgName, boolean isForUpload, boolean mayRetry) {
    // Check if the package name does not exist.
    if (aPkgName == null || aPkgName.isEmpty()) {
      return null;
    }

    // Check if this is for an upload.
    if (isForUpload) {
      NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
      Notification notification = new Notification("PackageUploadFailed", aPkgName, null);
      // The notification carries the retry flag under the UploadMayRetry key in its user info.
      notification.getUserInfo().put(UploadMayRetry, mayRetry);
      defaultCenter.postNotification(notification);
    }

    // Create the package result.
    PackageResult result = new PackageResult(aPkgName, PackageResult.Status.Failure);

    // Return the result.
    return result;
  }// End of packageFailed()

  /**
   * This method handles when a package is successful.
   *
   * @param aPkgName
   *          The package name.
   * @param durationMillis
   *          The time in milliseconds to perform the request.
   * @param bytesTransferred
   *          The number of bytes tranferred.
   * @param isForUpload
   *          True if this is for an upload and false if it is not.
   * @return A PackageResult object.
   */
  protected static PackageResult packageSucceeded(String aPkgName, long durationMillis, long bytesTransferred,
      boolean isForUpload) {
    // Check if the package name does not exist.
    if (aPkgName == null || aPkgName.isEmpty()) {
      return null;
    }

    // Check if this is for an upload.
    if (isForUpload) {
      NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
      defaultCenter.postNotification("PackageUploadSucceeded", aPkgName, null);
    }

    PackageResult result;
    // Check if the times are applicable.
    if (durationMillis > 0) {
      // Create the package result object that includes times;
      result = new PackageResult(aPkgName, PackageResult.Status.Success, durationMillis, bytesTransferred);
    } else {
      // Create the package result object.
      result = new PackageResult(aPkgName, PackageResult.Status.Success);
    }

    // Return the result.
    return result;
  }// End of packageSucceeded()

  /**
   * This method checks if the package has any issues that would require additional checks or
   * operations after authentication.
   *
   * @param authReturnValue
   *          The returned value from the authenticate call.
   * @param aPkg
   *          The package for which the processing is being done.
   * @return True if the post authentication validation succeeds and false if it does not.
   */
  protected boolean postAuthenticatePackageValidation(Map authReturnValue, ITMSPackage aPkg) {
    if (authReturnValue == null) {
      return false;
    }

    // Check if the package is nil.
    if (aPkg == null) {
      return false;
    }
    // Check if we should check for assets to replace.
    if (Application.shouldDoAssetReplacementVerification()) {
      Logger.info("The asset replacement verification check is enabled.");

      // Get the names of the assets to be replaced.
      Object[] assetNamesToBeReplaced = (Object[]) authReturnValue
          .get(System.getProperty("AssetNamesToBeReplacedKey"));

      // Check if there are names.
      if (assetNamesToBeReplaced != null) {
        String assetNamesString = StringUtils.join(assetNamesToBeReplaced, ", ");
        Logger
            .error("The package " + aPkg.packageName()
                + " will not be uploaded because the following files in the package would replace existing assets: "
                + assetNamesString);
        return false;
      }// End of if there are assets that will be replaced.
    } else {
      Logger.info("The asset replacement verification check is disabled.");
    }

    // The size check and the checksum check are gated separately, and sizes are always checked
    // before checksums when verification is enabled.
    if (isAssetVerificationEnabled()) {

      // Get the file sizes from the SOAP return value.
      Map remoteFileSizes = (Map) authReturnValue.get(System.getProperty("fileSizesKey"));

      // Verify the local file sizes.
      if (!aPkg.validateFileSizes(remoteFileSizes)) {
        return false;
      }
    }

    if (isAssetVerificationEnabled()) {
      // Get the file checksums from the SOAP return value.
      Map remoteChecksums = (Map) authReturnValue.get(System.getProperty("checksumsKey"));

      Boolean checksumCompleted = (Boolean) authReturnValue.get(System.getProperty("checksumCompletedFlagKey"));
      // A missing completed flag counts as false.
      if (checksumCompleted == null) {
        checksumCompleted = false;
      }
      Map fileLastModifiedTimestamps = (Map) authReturnValue.get(System.getProperty("fileLastModifiedKey"));

      boolean areChecksumsValid = true;
      // When checksums are turned off, areChecksumsValid stays true, so only the size check can
      // fail the package.
      if (Application.shouldPerformChecksum()) {
        // Verify the local file checksums.
        areChecksumsValid = aPkg.validateFileChecksums(remoteChecksums,
            (Number) authReturnValue.get(System.getProperty("MinimumFileSizeThresholdForCheckumKey")),
            checksumCompleted, fileLastModifiedTimestamps, service);
      }

      if (!areChecksumsValid) {
        return false;
      }
    }


    // The package is valid.
    return true;
  }// End of postAuthenticatePackageValidation()

  protected static Collection<Map<String, Object>> describeAssets(ITMSPackage aPackage, Map returnValue) {
    Collection<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

    // Every key into the server response is read from a system property, so a missing property
    // gives a null key and the lookup simply finds nothing.
    Object[] assetsToDescribe = (Object[]) returnValue.get(System.getProperty("assetsToDescribeKey"));

    // Null and an empty array are both treated as nothing to describe, and an empty collection is
    // returned.
    if (assetsToDescribe == null || assetsToDescribe.length == 0) {
      Logger.info("Nothing to describe for media analysis of assets");
    } else {
      boolean isMudhornEnabled = LeghornUtil.isMudhornEnabled();
      MudhornDescriberCapabilities mudhornCapabilities = isMudhornEnabled
          ? LeghornUtil.getMudhornCapabilities()
              : null;

          // begin and end must stay paired, so end sits in the finally block and runs even when
          // description throws or the package does not support asset description.
          LeghornUtil.begin();
          try {
            if (aPackage.supportsAssetDescription()) {
              Logger.info("Starting media analysis of assets");
              // The progress count is raised by the whole array length up front, including entries
              // whose ShouldDescribeAsset flag is false and will not be described.
              vpr.incrementVerifyCountBy(assetsToDescribe.length);

              for (Object obj : assetsToDescribe) {
                // Unchecked cast; each element of the server array is assumed to be a
                // string-to-string map, and a different type fails here with ClassCastException.
                Map<String, String> params = (Map<String, String>) obj;
                String filename = params.get(System.getProperty("assetsToDescribeKey.Filename"));
                String uti = params.get(System.getProperty("assetsToDescribeKey.UTI"));
                String role = params.get(System.getProperty("assetsToDescribeKey.Role"));
                // parseBoolean treats a missing key (null) or any value other than "true" in any
                // case as false, so such assets are skipped.
                boolean shouldDescribeAsset = Boolean
                    .parseBoolean(params.get(System.getProperty("assetsToDescribeKey.ShouldDescribeAsset")));

                Logger.debug(
                    "Handling asset: filename=" + filename +
                    ",uti=" + uti +
                    ",role=" + role +
                    ",describe=" + shouldDescribeAsset);

                if (shouldDescribeAsset) {
                  JSONObject json = new ImmutableMapBuilder<String, Object>()
                      .put("filename", filename)
                      .put("uti", uti)
                      .put("role", role)
                      .map(JSONObject::new);
                  ImmutablePhaseChangeEvent.builder()
                      .name(VerifyPhases.DescribingAssets.getPhaseName())
                      .type("json/AssetInfo")
                      .text(json.toJSONString())
                      .build().map(Logger::writeEvent);

                  vpr.logVerifyProgress("Adding asset to analyze:", filename);

                  // Retry with the legacy describer if the mudhorn describer fails
                  boolean retryWithLegacyDescriber = true;
                  // The loop ends only on success or a non-mudhorn exception; a general failure is
                  // logged and the asset is skipped, so the returned collection can hold fewer
                  // entries than were asked for.
                  while (retryWithLegacyDescriber) {
                    try {
                      Verifier verifier = LeghornUtil.getVerifier(mudhornCapabilities, uti);

                      Map<String, Object> mdr = LeghornUtil.describeAsset(verifier, filename,
                          NSPathUtilities.stringByAppendingPathComponent(aPackage.packageNameWithPath(), filename), uti,
                          role, true);

                      result.add(mdr);

                      retryWithLegacyDescriber = false;
                    } catch (MudhornExecutionException mee) {
                      Logger.warn("Could not describe the file: " + filename
                          + " with the mudhorn describer; will use the legacy describer.");
                      Logger.warn(mee.getMessage());
                      // Clearing the capabilities makes the next pass of the loop ask getVerifier
                      // for a verifier without mudhorn, so the same asset is retried once with the
                      // legacy describer. A second MudhornExecutionException would loop again with
                      // null capabilities, so progress depends on the legacy path not throwing
                      // that exception.
                      mudhornCapabilities = null;
                    } catch (Exception exception) {
                      Logger.error("Could not describe file: " + filename, exception);
                      retryWithLegacyDescriber = false;
                    }
                  } // end while
                } // end -- should describe
              } // end for
              Logger.info("Asset media analysis has completed");
            } // end -- supports asset description
          } finally {
            LeghornUtil.end();
          }
    } // end -- has assets to describe

    return result;
  }

  /**
   * This method shows the results of a packages operation as XML.
   *
   * @param packageResults
   *          The results for the processed packages.
   */
  protected static void showPackageOperationResultsXML(List<PackageResult> packageResults) {
    // Get the error message collector.
    ErrorMessageCollector errorMsgCollector = ErrorMessageCollector.sharedInstance();

    // Create the tag for the mode operation summary.
    XMLUtil.XMLTag summaryRoot = new XMLUtil.XMLTag("summary", 1);

    try {

      // Throws nothing if the property is unset, but the summary then has no mode value.
      summaryRoot.addAttribute("mode", System.getProperty("m"));

      // Loop through the package results and add a tag for each package.
      for (PackageResult packageResult : packageResults) {
        // Add the package and its attributes.
        XMLUtil.XMLTag packageTag = summaryRoot.addChildTag("package");
        packageTag.addAttribute("path", packageResult.getPath());

        List<String> warnMessages = errorMsgCollector.warningMessagesForPackageNamed(packageResult.getPath());
        if (warnMessages != null && !warnMessages.isEmpty()) {
          for (String warn : warnMessages) {
            packageTag.addChildTag(XMLUtil.generateLogTag(2, Logger.LogLevel.Warn, warn));
          }
        }

        List<String> infoMessages = errorMsgCollector.infoMessagesForPackageNamed(packageResult.getPath());
        if (infoMessages != null && !infoMessages.isEmpty()) {
          for (String info : infoMessages) {
            packageTag.addChildTag(XMLUtil.generateLogTag(2, Logger.LogLevel.Info, info));
          }
        }


        // Ignored results reach the default branch, so they are logged as unanticipated and
        // written without a status attribute.
        switch (packageResult.getStatus()) {
        case Success:
          packageTag.addAttribute("status", "success");
          if (Application.shouldDisplayThroughput()) {
            packageTag.addAttribute("duration_ms", String.valueOf(packageResult.getDurationMillis()));
          }
          break;
        case Failure:
          packageTag.addAttribute("status", "failure");
          List<String> errorMessages = errorMsgCollector.errorMessagesForPackageNamed(packageResult.getPath());
          if (errorMessages != null && !errorMessages.isEmpty()) {
            for (String error : errorMessages) {
              packageTag.addChildTag(XMLUtil.generateLogTag(2, Logger.LogLevel.Error, error));
            }
          }
          break;
        default:
          Logger.error("unanticipated package result status: " + packageResult.getStatus());
          break;
        }// End of switch based on the status.
      }// End of looping through the package results.

    } finally {
      // Write out the xml for the summary.
      String xml = summaryRoot.marshall();

      // Regardless if there was an error or not,
      // we want the XML written out.
      Application.writeSummary(xml);
    }
  }

  /**
   * This method shows the results of a packages operation.
   *
   * @param packageResults
   *          The results for the processed packages.
   */
  protected static void showPackageOperationResults(List<PackageResult> packageResults, String modeVerb) {
    String separatorString;
    int successCount;
    int failureCount;
    int ignoredCount;
    StringBuilder allSuccessfulPaths;
    StringBuilder allIgnoredPaths;

    // Check if there are no package results.
    if (packageResults == null) {
      return;
    }

    separatorString = "\n\t";

    Application.writeSummary("\n\n\nPackage Summary:\n");

    successCount = 0;
    failureCount = 0;
    ignoredCount = 0;

    allSuccessfulPaths = new StringBuilder();
    allIgnoredPaths = new StringBuilder();

    // Loop through the package results and adjust the counter and the
    // package path collection for the status type.
    for (PackageResult packageResult : packageResults) {
      switch (packageResult.getStatus()) {
      case Success:
        successCount++;
        // StringBuilder.isEmpty needs Java 15 or later; the separator goes only between paths,
        // never before the first.
        if (!allSuccessfulPaths.isEmpty()) {
          allSuccessfulPaths.append(separatorString);
        }
        allSuccessfulPaths.append(packageResult.getPath());
        break;
      case Failure:
        failureCount++;
        break;
      case Ignored:
        ignoredCount++;
        if (!allIgnoredPaths.isEmpty()) {
          allIgnoredPaths.append(separatorString);
        }
        allIgnoredPaths.append(packageResult.getPath());
        break;
      default:
        break;
      }
    }// for

    // Check if there was more than one.
    // If so then a messages like the following would be shown:
    // 5 packages were successfully uploaded:
    // AbcPackage
    // XyzPackage
    // ZkwPackage
    // JklPackage ...
    // AbcPackage
    if (successCount > 0) {
      // Show success messages.
      // Making it look better
      Application.writeSummary(" \n");
      if (successCount == 1) {
        Application.writeSummary(
            successCount + " package was " + modeVerb + " successfully:" + separatorString + allSuccessfulPaths + "\n");
      } else {
        Application.writeSummary(
            successCount + " packages were " + modeVerb + " successfully:" + separatorString + allSuccessfulPaths + "\n");
      }
    }

    // Shows the throughput information of the successful packages.
    if (Application.shouldDisplayThroughput() && (successCount > 0)) {
      // Only shown when there are successful packages to display the throughput for.
      Application.writeSummary(" \n");
      Application.writeSummary("The successful package(s) throughput information is:\n");
      for (PackageResult packageResult : packageResults) {
        if (packageResult.getStatus() == PackageResult.Status.Success) {
          Application.writeSummary("\t" + packageResult.getPath() + "\t\t\t"
              + getDurationMillisAsStringForPackageResult(packageResult) + ", "
              + getBytesTransferredStringForPackageResult(packageResult) + ", "
              + getThroughputPerSecondStringForPackageResult(packageResult) + "\n");
        }

      }
    }

    // Check if there was more than one.
    // If so then a messages like the following would be shown:
    // 5 packages were not uploaded because they had problems:
    // AbcPackage - The metadata file could not be found.
    // XyzPackage - The metadata file could not be found.
    // ZkwPackage - No error messages were collected.
    if (failureCount > 0) {
      // Display error messages for each failed package name.
      // It is necessary to do this here in in addition to when the
      // failure messages are encountered because displaying when they
      // are encountered does not allow for scrolling up and looking
      // at them if the data is needed to be saved or copied.
      // Making it look better
      Application.writeSummary(" \n");
      Application.writeSummary(failureCount + " package(s) were not " + modeVerb + " because they had problems:\n");

      // Get the error message collector.
      ErrorMessageCollector errorMsgCollector = ErrorMessageCollector.sharedInstance();

      // Loop through the PackageResult objects and display any error messages
      // collected for each failed package name.
      for (PackageResult packageResult : packageResults) {
        // Get the name of the package.
        String pkgName = packageResult.getPath();

        // Check if the package name was remapped.
        Optional<String> optRemappedName = errorMsgCollector.getRemappedPackageName(pkgName);

        // Get the list of error messages for the package name.
        List<String> errorMessages = errorMsgCollector.errorMessagesForPackageNamed(pkgName);

        // Check if there are error messages for the package.
        if (errorMessages == null || errorMessages.isEmpty()) {
          // No error messages were collected for the package.
          continue;
        }

        // Create a string that joins the error messages.
        String allErrorMessages = joinStrings(errorMessages, "\n\t\t");

        if (optRemappedName.isPresent()) {
          // The package name was remapped
          // (Remapped name) (Original name) - Error message(s).

          Application.writeSummary(
              "\t" + optRemappedName.get() + " (" + pkgName + ") - Error Messages:\n\t\t" + allErrorMessages + "\n");

        } else {
          // The package name was not remapped.
          // (Original name) - Error message(s).
          Application.writeSummary("\t" + pkgName + " - Error Messages:\n\t\t" + allErrorMessages + "\n");
        }
      }
    }// End of section for failures.

    // Check if there was more than one ignored package.
    // If so then a messages like the following would be shown:
    // 5 packages were not uploaded because they were not valid and thus ignored:
    // AbcPackage
    // XyzPackage
    // ZkwPackage
    if (ignoredCount > 0) {
      Application.writeSummary(" \n");
      // Show ignored messages.
      Application.writeSummary(ignoredCount + " packages were not " + modeVerb
          + " because they were not valid and thus ignored:" + separatorString + allIgnoredPaths + "\n");
    }
  }// showPackageOperationResults()

  /**
   * This method finds any invalid itmsp files in the folder at the package path and posts
   * notifications for each so the external interface can be notified. The items are also added to a
   * list of PackageResult objects with the status of ignored. This list is returned so that it can
   * be used in the summary at the end of the command line execution. If there are not any invalid
   * packages then the returned array will be empty.
   *
   * @param packagePath  The path to the package or its parent folder.
   * @param doPostUploadNotification If true, a notification will be posted with the notification center. 
   * @return The list of package result objects for the ignored packages that were found.
   */
  protected static List<PackageResult> dealWithIgnorablePackagesInPackagePath(String packagePath, final boolean doPostUploadNotification) {
    // Create an initial array of package results.
    List<PackageResult> ignoredPackages = new ArrayList<>();

    // Check if the package path is nil.
    if (packagePath == null || packagePath.isEmpty()) {
      return ignoredPackages;
    }

    // Get any invalid itmsp files in the folder for the package path.
    List<File> invalidItmspFiles = ITMSPackage.invalidItmspFilesForDirectoryPath(packagePath);

    // Check if invalid files were not found.
    if (invalidItmspFiles == null || invalidItmspFiles.isEmpty()) {
      return ignoredPackages;
    }

    // Create a list to hold the invalid package file names.
    List<String> invalidItmspFilePaths = new ArrayList<String>();

    // Loop through the invalid itmsp files adding them to the list of invalid package file names.
    for (File file : invalidItmspFiles) {
      invalidItmspFilePaths.add(file.getPath());
    }

    // Get an enumerator for invalid package file names, positioned at the end
    // so that the names are walked backwards.
    ListIterator<String> invalidEnum = null;
    
    // The list is never null at this point, so the iterator is always created.
    if(invalidItmspFilePaths != null) {
          // Starting at size and walking backwards with previous() adds the ignored results in
          // reverse of the order the files were listed.
          invalidEnum = invalidItmspFilePaths.listIterator(invalidItmspFilePaths.size());
    }

    // Iterate through the invalid package file names updating the collection of ignored
    // packages and posting notifications to those listening that the package has been
    // ignored. The fact that it was ignored will show up in the end of the results that is
    // printed on the console.
    while (invalidEnum != null && invalidEnum.hasPrevious()) {
      // Get the name for the invalid package file.
      String aPath = invalidEnum.previous();

      // Post a notification but send nil for the error message so that the message that is
      // already displayed in the summary at the end is only shown.
      if (doPostUploadNotification) {
        // The name is sent as a PackageUploadFailed notification with mayRetry false; the returned
        // Failure result is thrown away, and only the Ignored result below is kept.
        packageFailed(aPath, doPostUploadNotification, false);
      }

      // Add the ignored package result so that it shows up in the summary at the end.
      ignoredPackages.add(new PackageResult(aPath, PackageResult.Status.Ignored));

    }// End of while the ignored packages can be processed.

    // Return the inital list as it has been updated.
    return ignoredPackages;
  }// End of dealWithIgnorablePackagesInPackagePath()

  /**
   * This method concatenates the strings in the specified list with a string separator. A
   * separator string does not get added to the end of the built string.
   *
   * @param messages
   *          The strings to concatenate.
   * @param string
   *          The string separator.
   * @return The string for the concatenation of the strings each separated by a string separator.
   */
  private static String joinStrings(List<String> messages, String string) {
    // Check if was not a messages list.
    if (messages == null) {
      // A null list gives an empty string, and so does an empty list. Example: ["a","b"] with
      // "\n\t\t" gives "a\n\t\tb".
      return "";
    }

    StringBuilder builder = new StringBuilder();
    boolean added = false;
    for (String message : messages) {
      if (added) {
        builder.append(string);
      }

      builder.append(message);

      added = true;
    }

    return builder.toString();
  }// End of joinStrings()


  /**
   * This method is used to check the returned value from invoking the verify operation. It will
   * handle logging any errors and setting up the package results.
   *
   * @param packageResults
   *          The package result objects.
   * @param aPkgFile
   *          The package file object.
   * @param aPkg
   *          The package object.
   * @param returnValue
   *          The returned value from the verify operation.
   * @return True if there were errors from the operation or invoking it and false if there were
   *         none.
   */
  private static boolean checkVerifyReturnValueForErrors(List<PackageResult> packageResults, File aPkgFile,
      ITMSPackage aPkg, Map returnValue) {
    // Check if nothing was returned from invoking the operation.
    // This means that something really bad happened.
    if (returnValue == null) {
      // Log that the package is not valid.
      // The 'logUnnecessaryError' means that the error will really not
      // add anything to the error log. Just meant for information purposes.
      Logger.logUnnecessaryError("Unable to verify the package: " + aPkg.packageName());

      // Set the package result for the package as failed.
      packageResults.add(packageFailed(aPkgFile.getPath(), false, false));

      // Go to the next package.
      return true;
    }

    // Check if there were any problems invoking the operation.
    // This means that something really bad happened.
    if (WebServiceUtil.doesContainSOAPError(returnValue)) {
      // Log that the package is not valid.
      // The 'logUnnecessaryError' means that the error will really not
      // add anything to the error log. Just meant for information purposes.
      Logger.logUnnecessaryError("Unable to verify the package: " + aPkg.packageName());
      // Display the messages.
      WebServiceUtil.displaySOAPErrorMessages(returnValue);

      // Set the package result for the package as failed.
      packageResults.add(packageFailed(aPkgFile.getPath(), false, false));

      // Go to the next package.
      return true;
    }
    return false;
  }// End of checkVerifyReturnValueForErrors()

  /**
   * This method gets a human-readable string representation of the bytesTransferred value for the
   * specified package result. If the package result is nil then an empty string is returned.
   *
   * @param packageResult
   *          The package result.
   * @return The string representation of the bytesTransferred value.
   */
  private static String getBytesTransferredStringForPackageResult(PackageResult packageResult) {
    // Check if the package result is nil.
    if (packageResult == null) {
      // Return an empty string.
      return "";
    }

    return ThroughputUtil.getBytesAsString(packageResult.getBytesTransferred());
  }// End of getBytesTransferredStringForPackageResult()

  /**
   * This method gets a human-readable string representation of the throughput per second value for
   * the specified package result. If the package result is nil then an empty string is returned.
   *
   * @param packageResult
   *          The package result.
   * @return The string representation of the throughput per second value.
   */
  private static String getThroughputPerSecondStringForPackageResult(PackageResult packageResult) {
    // Check if the package result is nil.
    if (packageResult == null) {
      // Return an empty string.
      return "";
    }

    // Timing is stored only when the duration was positive, so in verify mode, which passes zero,
    // this formats zero duration and zero bytes.
    return ThroughputUtil.getThroughputPerSecondString(packageResult.getDurationMillis(),
        packageResult.getBytesTransferred());
  }// getThroughputPerSecondStringForPackageResult()

  /**
   * This method gets a human-readable string representation of the durationMillis value for the
   * specified package result. If the package result is nil then an empty string is returned.
   *
   * @param packageResult
   *          The package result.
   * @return The string representation of the durationMillis value.
   */
  private static String getDurationMillisAsStringForPackageResult(PackageResult packageResult) {
    // Check if the package result is nil.
    if (packageResult == null) {
      // Return an empty string.
      return "";
    }

    return ThroughputUtil.getDurationMillisAsString(packageResult.getDurationMillis());
  }// End of getDurationMillisAsStringForPackageResult()

}// End class Verify
