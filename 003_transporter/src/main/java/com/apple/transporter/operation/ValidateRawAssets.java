/*
 * Validates raw asset files without building packages. execute scans a single file or a folder
 * chosen by system properties, asks the web service to map the bare file names to type
 * identifiers, and describes each asset locally through LeghornUtil between begin and end calls.
 * It then sends the collected descriptions back to the service for validation. showResultsSummary
 * prints successes and failures and moves each file into optional success or failure folders. The
 * result is true when no asset files are found or when none of the validated assets has errors.
 */
package com.apple.transporter.operation;

import com.apple.amp.mudhorn.MudhornExecutionException;
import com.apple.amp.mudhorn.api.MudhornDescriberCapabilities;
import com.apple.jingle.leghorn.fileformat.Verifier;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.arg.AssetDescriptions;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.AssetFileOption;
import com.apple.transporter.operation.option.AssetFolderOption;
import com.apple.transporter.operation.option.FailureOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.SuccessOption;
import com.apple.transporter.util.FileUtil;
import com.apple.transporter.util.LeghornUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class ValidateRawAssets extends Operation {
    public static final String MODE_VALUE = "validateRawAssets";

    public ValidateRawAssets(WebService service) {
        super(service);
    }

    public boolean requiresAuthentication() {
        return true;
    }

    /**
     * Only prepares the shared ErrorMessageCollector for modes that create no packages; nothing
     * else runs before execute.
     */
    public void preExecuteHook() {
        // Indicate if we're running without creating packages
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
    }

    public boolean execute() {
        Logger.info("Performing validation of raw assets ...");

        // scanAssets returns an empty list rather than null on I/O errors, so an unreadable folder
        // also ends here and is reported as success.
        List<File> filesToDescribe = scanAssets();
        if ( filesToDescribe == null || filesToDescribe.isEmpty() ) {
            Logger.info("No asset files found; nothing to do.");
            return true;
        }

        // Only bare names are sent to the service; the files are found again later by joining each
        // name to assetFolder().
        List<String> fileNames = new ArrayList<String>();
        for ( File file : filesToDescribe ) {
            fileNames.add(file.getName());
        }

        // invokeWithRetry handles retries; a null response is treated as a failed run.
        Map attributes = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
            public void setNetworkIsReachable(boolean isReachable) { }
            @Override public Map invoke() { return service.queryAssetTypes(fileNames);
            }
        });
        if ( attributes == null ) {
            return false;
        }

        // The response key is itself read from the "assetsToDescribeKey" system property; the map
        // found there goes from file name to type identifier. Unlike an empty scan, an empty map
        // here makes the run fail.
        Map assetsToDescribe = (Map) attributes.get(System.getProperty("assetsToDescribeKey"));
        if ( assetsToDescribe == null || assetsToDescribe.isEmpty() ) {
            Logger.info("Nothing to describe for media analysis of assets");
            return false;
        }

        Collection<Map<String, Object>> assetDescriptions = new ArrayList<Map<String, Object>>();

        // Capabilities are only fetched when the describer is enabled; a null value is passed to
        // getVerifier to request the legacy describer.
        boolean isMudhornEnabled = LeghornUtil.isMudhornEnabled();
        MudhornDescriberCapabilities mudhornCapabilities = isMudhornEnabled ? LeghornUtil.getMudhornCapabilities() : null;

        // Paired with LeghornUtil.end() in the finally block, so every return after this point
        // still ends the session.
        LeghornUtil.begin();
        try {
            Logger.info("Starting media analysis of assets");
            // Use the result to describe the assets
            for ( Object obj : assetsToDescribe.keySet() ) {
                String filename = (String) obj;
                String uti = (String) assetsToDescribe.get(filename);
                Logger.debug("Handling asset: filename=" + filename + ",uti=" + uti);

                // The loop repeats until a description is added or a non-mudhorn exception is
                // caught. A MudhornExecutionException sets mudhornCapabilities to null and loops
                // again, which retries the same file with the legacy describer and also skips the
                // mudhorn describer for all remaining files.
                boolean retryWithLegacyDescriber = true;
                while ( retryWithLegacyDescriber ) {
                    try {
                        // try first to get the correct verifier via the mudhorn describer
                        Verifier verifier = LeghornUtil.getVerifier(mudhornCapabilities, uti);
                        // The path is built from assetFolder(), not from the scanned File; with
                        // only -assetFile set, that folder is the file's parent directory.
                        Map<String, Object> mdr = LeghornUtil.describeAsset(verifier, filename, new File(assetFolder(), filename).getPath(), uti, null, false);
                        assetDescriptions.add(mdr);
                        retryWithLegacyDescriber = false; // exit
                    } catch (MudhornExecutionException mee) {
                        // the mudhorn per file resource based describer could not describe this file (could be an unknown file type), just describe with the legacy describer
                        Logger.warn("Could not describe the file: " + filename + " with the mudhorn describer; will use the legacy describer.");
                        // log the detailed cause as a warning for debuggability reasons
                        Logger.warn(mee.getMessage());
                        // Setting the mudhornCapabilities to null will make us not attempt to call mudhorn again
                        mudhornCapabilities = null;

                    } catch (Exception e) {
                        // Log and leave
                        Logger.error("Could not describe file: " + filename, e);
                        // A file that cannot be described is left out of the descriptions, so it
                        // is never sent for validation and never moved.
                        retryWithLegacyDescriber = false; // exit the loop (no error propagation)
                    }
                } // end while
            }
            Logger.info("Asset media analysis has completed");

            // Declared final so the anonymous Invocation below can capture it.
            final AssetDescriptions descriptions = new AssetDescriptions(assetDescriptions);

            // Now validate
            attributes = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
                public void setNetworkIsReachable(boolean isReachable) { }
                @Override public Map invoke() { return service.validateRawAssets(descriptions);
                }
            });
            // A null validation response fails the run; the finally block still calls
            // LeghornUtil.end().
            if ( attributes == null ) {
                return false;
            }

            // Move validated assets to success or failure directories
            File assetFolder = null;
            // Each destination folder stays null unless its system property is set, and a null
            // folder turns off moving files there; mkdirs creates any missing parent directories.
            File successFolder = null;
            File failureFolder = null;
            try {
                assetFolder = assetFolder();
                if ( System.getProperty("success") != null ) {
                    successFolder = new File(FileUtil.absolutePathForPath(System.getProperty("success")));
                    successFolder.mkdirs();
                }
                if ( System.getProperty("failure") != null ) {
                    failureFolder = new File(FileUtil.absolutePathForPath(System.getProperty("failure")));
                    failureFolder.mkdirs();
                }
            } catch (IOException e) { Logger.error("Failed to set-up success or failure folder", e); }

            // Maps each asset name to an Object[] whose element 0 holds the error messages and
            // element 1 the warning messages.
            Map validationResults = (Map) attributes.get("RawAssetValidationResults");

            // Output summary showing validation status of each asset
            boolean noErrors = showResultsSummary(assetFolder, successFolder, failureFolder, validationResults);

            return noErrors;
        } finally {
            LeghornUtil.end();
        }
    }

    /*
     * Displays a list of assets with validation status: successful, warning, or error.
     *
     * Warnings are included with successful assets comment.
     * Errors are included with assets that have errors comment.
     *
     * @params:
     *      validationResults - Map of {String(Asset Name), Result/Object[](0: error messages, 1: warning messages)}
     */
    private boolean showResultsSummary(final File assetFolder, final File successFolder, final File failureFolder, Map validationResults) {
        // warningCount and errorCount count assets, not messages. Example: three assets, one with
        // two errors and one with a single warning, gives errorCount 1, warningCount 1 and
        // noErrorCount 2, printing "2 assets were validated successfully (with warnings):" and "1
        // asset was not validated successfully because it had problems:".
        List<String> fileNamesList = new ArrayList<String>();
        Map<String, List<Object>> warningsMap = new HashMap<String, List<Object>>();
        Map<String, List<Object>> errorsMap = new HashMap<String, List<Object>>();
        int warningCount = 0;
        int errorCount = 0;

        if ( validationResults != null ) {
            for ( Object key : validationResults.keySet() ) {
                String filename = (String)key;
                fileNamesList.add(filename);

                Object[] errorsAndWarnings = (Object[])validationResults.get(key);
                Object[] errors = (Object[])errorsAndWarnings[0];
                Object[] warnings = (Object[])errorsAndWarnings[1];

                List<Object> errorsList = new ArrayList<Object>();
                List<Object> warningsList = new ArrayList<Object>();

                // An asset with warnings but no errors still counts as validated successfully and
                // is moved to the success folder.
                if ( warnings != null && warnings.length > 0 ) {
                    warningCount++;
                    warningsList.addAll( Arrays.asList(warnings) );
                }
                if ( errors != null && errors.length > 0 ) {
                    errorCount++;
                    errorsList.addAll( Arrays.asList(errors) );
                    // Files are moved only when both the source folder and the target folder are
                    // known; if renameTo returns false, the file stays where it was and only a
                    // warning is logged.
                    if ( assetFolder != null && failureFolder != null ) {
                        // Has errors, move to failure folder
                        File src = new File(assetFolder, filename);
                        File dest = new File(failureFolder, filename);
                        if ( !src.renameTo(dest) ) {
                            Logger.warn("Failed to move file from " + src.getPath() + " to " + dest.getPath());
                        }
                    }
                } else { // Does not have errors, move to success folder
                    if ( assetFolder != null && successFolder != null ) {
                        File src = new File(assetFolder, filename);
                        File dest = new File(successFolder, filename);
                        if ( !src.renameTo(dest) ) {
                            Logger.warn("Failed to move file from " + src.getPath() + " to " + dest.getPath());
                        }
                    }
                }

                // Every asset gets both entries, possibly empty, so the get calls in the printing
                // loops below never return null.
                warningsMap.put(filename, warningsList);
                errorsMap.put(filename, errorsList);
            }
        }

        // Assets whose error array is null or empty are counted as successful, so noErrorCount is
        // the total minus errorCount.
        int noErrorCount = fileNamesList.size() - errorCount;
        String lineSep = System.getProperty("line.separator");
        Logger.essential(lineSep + lineSep + "Summary");

        if ( noErrorCount > 0 ) {
            // The singular or plural wording depends on the count; a single asset prints "1 asset
            // was".
            Logger.essential(lineSep + (fileNamesList.size() - errorCount) + " asset" + (noErrorCount == 1 ? " was" : "s were") + " validated successfully" + (warningCount > 0 ? " (with warnings):" : ":"));
            for ( String filename : fileNamesList ) {
                if ( errorsMap.get(filename).isEmpty() ) {
                    Logger.essential("\t" + filename);
                    // Show the warnings
                    for ( Object warning : warningsMap.get(filename) ) {
                        Logger.essential("\t\t" + warning);
                    }
                }
            }
        }

        if ( errorCount > 0 ) {
            Logger.essential(lineSep + errorCount + " asset" + (errorCount == 1 ? " was" : "s were") + " not validated successfully because " + (errorCount == 1 ? "it" : "they") + " had problems:");
            for ( String filename : fileNamesList ) {
                if ( !errorsMap.get(filename).isEmpty() ) {
                    Logger.essential("\t" + filename);
                    // Show the errors
                    for ( Object error : errorsMap.get(filename) ) {
                        Logger.essential("\t\t" + error);
                    }
                }
            }
        }

        Logger.essential(lineSep);
        // Warnings never fail the run; only assets with errors make this false.
        return (errorCount == 0);
    }

    /**
     * An explicit asset file wins over the folder, but it must still pass the filter or the list
     * is empty; listFiles returns null when the folder is not a directory, which also yields an
     * empty list.
     */
    private List<File> scanAssets() {
        try {
            RegexFileFilter fileFilter = new RegexFileFilter();
            File[] result = null;

            File assetFile = assetFile();
            if ( assetFile != null ) {
                if (fileFilter.accept(assetFile)) {
                    result = new File[] { assetFile };
                } else {
                    Logger.error("The specified file '" + assetFile.getPath() + "' is not supported for asset validation.");
                }
            } else {
                File assetFolder = assetFolder();
                result = assetFolder.listFiles(fileFilter);
            }

            if ( result == null ) {
                return new ArrayList<File>();
            }

            return Arrays.asList(result);
        } catch (IOException e) {
            Logger.error("Failed to scan asset folder", e);
        }
        return new ArrayList<File>();
    }

    /**
     * Returns null when the "assetFile" property is unset, which makes scanAssets fall back to the
     * folder.
     */
    private File assetFile() throws IOException {
        String path = System.getProperty("assetFile");
        if ( path != null ) {
            File assetFile = new File(FileUtil.absolutePathForPath(path));
            return assetFile;
        }
        return null;
    }

    /**
     * The "assetFolder" property wins; without it, the folder is the parent directory of the asset
     * file.
     */
    private File assetFolder() throws IOException {
        String path = System.getProperty("assetFolder");
        if ( path != null ) {
            return new File(FileUtil.absolutePathForPath(path));
        }

        return assetFile().getParentFile();
    }

    /**
     * The required OptionGroup makes the asset folder and asset file options mutually exclusive,
     * with exactly one needed; the success and failure options are optional.
     */
    public Options getOptions(boolean includeHidden, String modeValue) {
        Options options = new Options();
        OptionHelper.addAuthenticationOptions(options, false, includeHidden);

        OptionGroup assetGroup = new OptionGroup();
        assetGroup.setRequired(true);
        AssetFolderOption assetFolderOption = new AssetFolderOption(AssetFolderOption.Variant.Generic);
        assetGroup.addOption(assetFolderOption);
        AssetFileOption assetFileOption = new AssetFileOption(AssetFileOption.Variant.Generic);
        assetGroup.addOption(assetFileOption);
        options.addOptionGroup(assetGroup);

        options.addOption(new SuccessOption("The -success option specifies where to copy successfully validated assets."));
        options.addOption(new FailureOption("The -failure option specifies where to copy unsuccessfully validated assets."));
        return options;
    }

    /**
     * The regex is read from the system property when the filter is created and must match the
     * whole path, since String.matches is used; for example ".*\.mov" accepts "/in/a.mov". With no
     * property set, every regular file passes, and directories are always rejected.
     */
    static class RegexFileFilter implements FileFilter {
        final String regex = System.getProperty("validateRawAssetsFilenameFilter");
        public boolean accept(File pathname) {
            return pathname.isFile() && (regex == null || pathname.getPath().matches(regex));
        }
    }
}
