/*
 * Builds a RetrieveAssetRequest from system properties keyed by the option names and hands it to
 * the RetrieveAssetService found through the main bundle's OSGi context. Options parsed earlier
 * are read back through those properties rather than from a CommandLine. Any exception, or a false
 * result from the service, leads to the non-package error summary and a false return.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.corella.api.AssetType;
import com.apple.transporter.corella.api.RetrieveAssetRequest;
import com.apple.transporter.corella.api.RetrieveAssetService;
import com.apple.transporter.operation.option.AssetTypeOption;
import com.apple.transporter.operation.option.DestinationOption;
import com.apple.transporter.operation.option.IncludeCoverArtOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.PublicIdOption;
import com.apple.transporter.operation.option.VendorIdOption;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;

import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class RetrieveAsset extends Operation {

    public static final String MODE_VALUE = "retrieveAsset";

    public RetrieveAsset(WebService ws) {
        super(ws);
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    @Override
    public void preExecuteHook() {
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
    }

    @Override
    public boolean execute() {
        boolean didSucceed = true;

        try {

            var assetTypeOpt = new AssetTypeOption();
            // An absent property, or a raw value that AssetType.fromRawValue does not map, leaves
            // the type empty; the request then receives null.
            Optional<AssetType> assetType =
                    SysProps.getString(assetTypeOpt.getOpt()).flatMap(AssetType::fromRawValue);

            // Copying into HashSets drops any identifier given more than once.
            HashSet<String> publicIdentifiers = new HashSet<>(PublicIdOption.publicIdentifiers());

            HashSet<String> vendorIdentifiers = new HashSet<>(VendorIdOption.vendorIdentifiers());

            var includeCoverArt_opt = new IncludeCoverArtOption();
            // Boolean.getBoolean returns true only when the property exists and equals true,
            // ignoring case, so an absent flag means no cover art.
            boolean includeCoverArt = Boolean.getBoolean(includeCoverArt_opt.getOpt());

            var destination_opt = DestinationOption.Variant.RetrieveAsset.makeOpt();
            Optional<Path> destination = SysProps.getString(destination_opt.getOpt()).map(Path::of);

            var request = new RetrieveAssetRequest();
            request.assetType = assetType.orElse(null);
            request.publicIdentifiers = publicIdentifiers;
            request.vendorIdentifiers = vendorIdentifiers;
            request.includeCoverArt = includeCoverArt;
            request.destinationPath = destination.orElse(null);

            BundleContext bundleContext = TransporterGlobalValues.getMainBundle().getBundleContext();
            // The inner finally calls ungetService whether execute returns or throws, balancing
            // the getService call.
            ServiceReference<RetrieveAssetService> _ref = bundleContext.getServiceReference(RetrieveAssetService.class);
            try {
                RetrieveAssetService service = bundleContext.getService(_ref);
                didSucceed = service.execute(request);
            } finally {
                bundleContext.ungetService(_ref);
            }
        } catch (Exception ex) {
            // Catching Exception here turns lookup failures and service errors alike into a logged
            // error and a false result.
            Logger.error("An unexpected exception occurred.", ex);
            didSucceed = false;
        }

        if (!didSucceed) {
            Application.showNonPackageBasedErrorSummary();
        }

        return didSucceed;
    }

    @Override
    public Options getOptions(boolean showHidden, String modeValue) {
        Options options = new Options();

        OptionHelper.addUsernameAndPasswordAuthenticationOptions(options, true, true);

        OptionGroup provider_ops = OptionHelper.allProviderOptionsGroup(true, true, true);
        options.addOptionGroup(provider_ops);

        options.addOption(new AssetTypeOption().setRequiredFluently(true));

        options.addOption(new IncludeCoverArtOption());

        options.addOption(DestinationOption.Variant.RetrieveAsset.makeOpt().setRequiredFluently(true));

        // Public and vendor identifier options are merged into one OptionGroup, which commons-cli
        // treats as mutually exclusive, so a command line uses one kind of identifier, not both.
        OptionGroup identifiersOptionGroup = PublicIdOption.makeOptionGroup();
        VendorIdOption.makeOptionGroup().getOptions().forEach(identifiersOptionGroup::addOption);
        options.addOptionGroup(identifiersOptionGroup);

        return options;
    }
}
