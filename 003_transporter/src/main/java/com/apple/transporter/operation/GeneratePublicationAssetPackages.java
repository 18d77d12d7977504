/*
 * Builds publication asset packages from the files in an asset folder. It sorts the folder's files
 * by extension and sends the names of the files that are not XML or archives to the web service.
 * The service's answer groups those names by vendor identifier and asset type, and one package
 * with generated metadata is written per vendor. Names the service could not match are copied into
 * a quarantine folder under the destination. Errors and log messages go through the shared
 * collector and the cache set up at the start of execute, and an error summary is shown only when
 * packaging itself fails.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.WebServiceInvoker;
import com.apple.transporter.log.Logger;
import com.apple.transporter.operation.onix.OutputPublicationAssetsMetadataDocument;
import com.apple.transporter.operation.option.AssetFolderOption;
import com.apple.transporter.operation.option.DestinationOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.ProviderNameOption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.jdom.Document;
import org.jdom.output.XMLOutputter;

public class GeneratePublicationAssetPackages extends AbstractPackageGenerationOperation
{
    // ================================================================================================
    //  Class Constants
    // ================================================================================================

    public static final String MODE_VALUE = "generatePublicationAssetPackages";

    /**
     * Keys into the service's reply: the first holds a map from vendor identifier to a map of file
     * name to asset type, the second an array of file names the service could not match.
     */
    protected static final String RETURN_DICT__ONIX_DATA_FILE_NAMES = "OnixDataFileNames";
    protected static final String RETURN_DICT__ONIX_DATA_FILE_NAMES_UNKNOWN = "OnixDataFileNamesUnknown";

    // ================================================================================================
    //  Instance Lifecycle
    // ================================================================================================

    public GeneratePublicationAssetPackages(WebService wsService)
    {
        super(wsService);
    }

    // ================================================================================================
    //  Instance Methods
    // ================================================================================================

    @Override
    public boolean execute()
    {
        // Done before any other step so that every message logged later in this run falls under
        // the collection and caching set up here.
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
        Logger.startCachingLogMessages();

        // == Crawl the asset folder and categorize all of the files
        List<File> xmlFiles = new ArrayList<File>();
        List<File> zipFiles = new ArrayList<File>();
        List<File> dataFiles = new ArrayList<File>();

        try {
            File assetFolder = getAssetFolder();
            File[] assetFiles = assetFolder.listFiles();

            for (File file: assetFiles) {
                String fileName = file.getName();
                // Files whose extension comes back null are skipped; "zip" and "zot" count as
                // archives, and anything else, such as "cover.jpg", is a data file whose name goes
                // to the service.
                String extension = extractExtension(fileName);

                if (extension == null)
                    continue;

                if ("xml".equals(extension))
                    xmlFiles.add(file);
                else if ("zip".equals(extension) || "zot".equals(extension))
                    zipFiles.add(file);
                else
                    dataFiles.add(file);
            }
        } catch (IOException e) {
            // A failure to resolve the asset folder escapes as an unchecked exception instead of
            // making execute return false.
            throw new RuntimeException(e);
        }

        // == Build list of data file names
        final List<String> dataFileNames = new ArrayList<String>();
        for (File file: dataFiles) {
            dataFileNames.add(file.getName());
        }

        // == Invoke the web service
        Map<String, Object> returnValue;
        try {
            // dataFileNames is final so the anonymous invocation can capture it; if the call still
            // fails after the retries, execute returns false without showing the error summary.
            returnValue = WebServiceInvoker.invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
                public Map invoke() {
                    return service.mapOnixDataFiles(dataFileNames);
                }
            });
        } catch(Exception e) {
            Logger.error("Failed to read ONIX source file.  Please verify input parameters.");
            return false;
        }

        // == Check for a SOAP error ...
        if (Application.doesContainSOAPError(returnValue)) {
            Application.displaySOAPErrorMessages(returnValue);
            return false;
        }

        boolean success = true;

        // == Process the data file name -> type map and generate packages
        if (returnValue != null) {
            try {
                Map<String, Object> resultDataFileNames = (Map<String, Object>) returnValue.get(RETURN_DICT__ONIX_DATA_FILE_NAMES);
                Object[] resultUnknownDataFilesNames = (Object[]) returnValue.get(RETURN_DICT__ONIX_DATA_FILE_NAMES_UNKNOWN);

                // Each vendor identifier gets its own package: for {"V1": {"a.pdf": "t"}} the
                // folder's a.pdf is paired with type "t", the metadata is built and serialised
                // with XMLOutputter's default format, and the package holds only that file.
                for (String vendorId: resultDataFileNames.keySet()) {
                    Logger.info("Processing result for vendor identifier: " + vendorId);

                    Map fileNamesToTypes = (Map) resultDataFileNames.get(vendorId);
                    Map<File,String> assetFiles = new HashMap<File,String>();
                    for (Object fileName: fileNamesToTypes.keySet()) {
                        // Names from the service are resolved against the asset folder again, so
                        // only plain file names from that folder map to real files.
                        File file = new File(getAssetFolder(), (String)fileName);
                        assetFiles.put(file, (String)fileNamesToTypes.get(fileName));
                    }

                    Document document = new OutputPublicationAssetsMetadataDocument(getProviderName(), vendorId, assetFiles);

                    XMLOutputter outputter = new XMLOutputter();
                    String metadataString = outputter.outputString(document);
                    makePackage(vendorId, metadataString, assetFiles.keySet());
                }

                // == Handle unknown data files
                if (resultUnknownDataFilesNames == null || resultUnknownDataFilesNames.length == 0) {
                    // nothing
                } else {
                    // Unmatched files are copied, not moved, under their own names; the false
                    // argument to copyFile leaves the copies' modification dates unpreserved.
                    File quarantineFolder = new File(getDestinationFolder(), "unknown-package-files");
                    if (!quarantineFolder.exists())
                        quarantineFolder.mkdir();

                    Logger.info("Copying unknown package files to path: " + quarantineFolder.getPath());

                    for (Object unknownDataFilesName: resultUnknownDataFilesNames) {
                        FileUtils.copyFile(new File(getAssetFolder(), (String)unknownDataFilesName), new File(quarantineFolder, (String)unknownDataFilesName),false);
                    }
                }
            } catch (IOException e) {
                // A failure stops the loop, so later vendors are not packaged and unmatched files
                // are not copied.
                Logger.error("Failed to make packages", e);
                success = false;
            } catch (PackageFolderExistsException e) {
                // Nothing is logged here for an existing package folder; the run is just marked
                // failed.
                success = false;
            }
        } else
            success = false;

        // Reached only after the reply was processed or was null, so earlier returns never show
        // this summary.
        if (!success) {
            Application.showNonPackageBasedErrorSummary();
        }

        return success;
    }

    // ...............................................................................................
    //  Parameters
    // ...............................................................................................

    /**
     * Declares the options and parameters supported in the {@code generatePublicationAssetPackages} mode.
     */
    public Options getOptions(boolean mayIncludeHiddenOptions, String secondaryModeValue)
    {
        Options options = new Options();

        OptionHelper.addAuthenticationOptions(options, false);
        options.addOption(new AssetFolderOption(AssetFolderOption.Variant.GeneratePublicationPackage));
        options.addOption(new DestinationOption(DestinationOption.Variant.Generic));
        options.addOption(new ProviderNameOption(ProviderNameOption.Variant.Long));

        return options;
    }

}
