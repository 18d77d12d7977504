/*
 * Fetches status for the status and statusAll modes, which share this class and differ only in the
 * flag passed to StatusFetcher.createFetcher. The fetcher runs fetchStatus and is then finished
 * with complete. The combined outcome decides whether the non-package error summary is shown.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OutputFormatOption;
import com.apple.transporter.operation.option.VendorIdOption;
import com.apple.transporter.operation.status.StatusFetcher;

import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class Status extends Operation
{

    public static final String STATUS_MODE_VALUE = "status";
    public static final String STATUS_ALL_MODE_VALUE = "statusAll";

    /**
     * True for statusAll; it is fixed at construction, and the one-argument constructor gives
     * false.
     */
    private boolean _statusAll;

    public Status(WebService webService)
    {
        this(webService, false);
    }

    public Status(WebService webService, boolean statusAll)
    {
        super(webService);
        _statusAll = statusAll;
    }

    @Override
    public boolean requiresAuthentication()
    {
        return true;
    }

    @Override
    public void preExecuteHook()
    {
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
    }

    @Override
    public boolean execute()
    {
        boolean isStatusAllRequest = _statusAll;
        if (isStatusAllRequest)
        {
            Logger.info("StatusAll mode selected.");
        }
        else
        {
            Logger.info("Status mode selected.");
        }

        boolean wasSuccessful = true;
        StatusFetcher statusFetcher = null;

        try
        {
            // If createFetcher throws, statusFetcher stays null; the finally block then skips
            // complete and, with wasSuccessful still true, shows no summary while the exception
            // propagates.
            statusFetcher = StatusFetcher.createFetcher(isStatusAllRequest, service);
            wasSuccessful = statusFetcher.fetchStatus();
        }
        finally
        {
            if (statusFetcher != null)
            {
                // The && short-circuits, so complete runs only while wasSuccessful is true: after
                // fetchStatus returned true, or when fetchStatus threw before assigning.
                wasSuccessful = wasSuccessful && statusFetcher.complete();
            }

            if (!wasSuccessful)
            {
                Application.showNonPackageBasedErrorSummary();
            }
        }

        return wasSuccessful;
    }

    @Override
    public Options getOptions(boolean showHidden, String modeValue)
    {
        Options options = new Options();

        OptionHelper.addAuthenticationOptions(options, false, showHidden);
        options.addOption(new OutputFormatOption());

        // Options to identify the user
        OptionGroup mustContainIdentifiers = OptionHelper.appleIdOrVendorIdOptionGroup(AppleIdOption.Variant.Status,
                                                                                       VendorIdOption.Variant.Status);

        // Hidden options
        if (showHidden)
        {
            // With hidden options shown, a hidden VendorIdOption of the VendorIdentifier variant
            // joins the same group, so it stays exclusive with the other identifier options.
            VendorIdOption backwardsCompatibleOption = new VendorIdOption(VendorIdOption.Variant.VendorIdentifier);
            backwardsCompatibleOption.setHidden(true);
            mustContainIdentifiers.addOption(backwardsCompatibleOption);
        }

        options.addOptionGroup(mustContainIdentifiers);

        return options;
    }
}
