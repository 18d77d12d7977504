package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.operation.lookupmetadata.MetadataFetcher;
import com.apple.transporter.operation.option.AppPlatformOption;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.DestinationOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OutputTypeOption;
import com.apple.transporter.operation.option.SubitemIDsOption;
import com.apple.transporter.operation.option.SubitemTypeOption;
import com.apple.transporter.operation.option.UMCCatalogIdOption;
import com.apple.transporter.operation.option.UMCContentIdOption;
import com.apple.transporter.operation.option.UMCVariantIdOption;
import com.apple.transporter.operation.option.VendorIdOption;

import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * Class which defines an operation which retrieves metadata for an item.
 */
public class LookupMetadata extends Operation {
    /**
     * The value which identifies the operation mode we can handle.
     */
    public static final String MODE_VALUE = "lookupMetadata";

    /**
     * Instantiate an operation object that provides functionality for that mode.
     *
     * @param service The web service object which handles raw web service interaction.
     */
    public LookupMetadata(WebService service) {
        // Passes the shared web service through to Operation, which provides the service field
        // used below.
        super(service);
    }

    /**
     * The lookupMetadata webservice command method requires authentication.
     */
    @Override public boolean requiresAuthentication() {
        return true;
    }

    /**
     * Do any tasks that are necessary prior to execution.
     */
    @Override public void preExecuteHook() {
        // Display a message that this mode was selected.
        Logger.info("LookupMetadata mode selected.");
        // Turns on error collection for modes that do not work on packages, so
        // showNonPackageBasedErrorSummary can report errors collected during the fetch.
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
    }

    /**
     * Perform the operation associated with this mode.
     *
     * @return If true, the operation completed successfully, or false upon error.
     */
    @Override public boolean execute() {
        // It starts as true so that if the fetch throws, the finally block skips the summary and
        // the exception is passed on unchanged.
        boolean wasSuccessful = true;

        try {
            wasSuccessful = performLookupMetadataRequest();
        } finally {
            if (!wasSuccessful) {
                Application.showNonPackageBasedErrorSummary();
            }
        }
        return wasSuccessful;
    }

    /**
     * Perform the lookupMetadata request and return whether the request was successfully performed or not.
     *
     * @return Returns an indicator detailing whether or not the request was successful.
     */
    private boolean performLookupMetadataRequest() {
        Logger.info("Performing lookupMetadata request ...");
        // The fetcher created depends on MetadataFetcher.createFetcher, which receives the
        // service; all metadata lookup work happens there.
        MetadataFetcher fetcher = MetadataFetcher.createFetcher(service);
        return fetcher.fetchMetadata();
    }

    /**
     * Get the permissible options for this operation.
     *
     * @param includeHidden If true, hidden options should be included.
     * @param modeValue The mode associated with this object.
     * @return Returns a set of the permissible options.
     */
    @Override public Options getOptions(boolean includeHidden, String modeValue) {
        Options options = new Options();
        // add the authentication options
        OptionHelper.addAuthenticationOptions(options, false /* required */, includeHidden);
        // add the destination option
        options.addOption(new DestinationOption(DestinationOption.Variant.LookupMetadata));
        // add the options for how to identify the item
        OptionGroup group = OptionHelper.appleIdOrVendorIdOptionGroup(AppleIdOption.Variant.LookupMetadata, VendorIdOption.Variant.LookupMetadata);
        group.addOption(new UMCCatalogIdOption());
        options.addOptionGroup(group);

        options.addOption(new UMCContentIdOption());
        options.addOption(new UMCVariantIdOption());

        options.addOption(new SubitemTypeOption());
        options.addOption(new SubitemIDsOption());

        // add the output type option
        options.addOption(new OutputTypeOption());

        // add the optional app platform option
        options.addOption(new AppPlatformOption().setRequiredFluently(false));

        return options;
    }
}
