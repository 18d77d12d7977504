/*
 * Runs an authenticated asset-listing mode by reading its settings back from system properties,
 * packing them into a GetAssetListRequest and handing that request to a GetAssetListService looked
 * up in the main bundle's OSGi service registry. preExecuteHook arms the shared error collector
 * for non-package-based modes, and execute prints the collected error summary when the service
 * reports failure or anything throws. getOptions declares the command-line options whose short
 * names execute uses as the system property keys, so the two methods must agree on option names.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.corella.api.AssetType;
import com.apple.transporter.corella.api.GetAssetListRequest;
import com.apple.transporter.corella.api.GetAssetListService;
import com.apple.transporter.operation.option.AssetTypeOption;
import com.apple.transporter.operation.option.DateOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OutputFileOption;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Optional;

import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class GetAssetList extends Operation {
	public static final String MODE_VALUE = "getAssetList";

	public GetAssetList(final WebService webService) {
		super(webService);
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
		AssetTypeOption assetTypeOption = new AssetTypeOption();
		// The property key is the option's short name. A missing property and a raw value for
		// which fromRawValue yields empty both leave this empty, and request.assetType then
		// becomes null.
		Optional<AssetType> assetType = SysProps.getString(assetTypeOption.getOpt()).flatMap(AssetType::fromRawValue);

		Optional<OffsetDateTime> startDate = DateOption.getOffsetDateTime(DateOption.Variant.StartDateTime);
		Optional<OffsetDateTime> endDate = DateOption.getOffsetDateTime(DateOption.Variant.EndDateTime);

		OutputFileOption jsonFileOption = OutputFileOption.Variant.JsonFile.makeOption();
		// The path is built as given; nothing here checks that it exists or can be written.
		Optional<Path> jsonFile = SysProps.getString(jsonFileOption.getOpt()).map(Path::of);

		GetAssetListRequest request = new GetAssetListRequest();
		// Any value not supplied reaches the service as a null field rather than as an empty
		// Optional.
		request.assetType = assetType.orElse(null);
		request.startDate = startDate.orElse(null);
		request.endDate = endDate.orElse(null);
		request.jsonFile = jsonFile.orElse(null);

		boolean success = true;
		try {
			BundleContext bundleContext = TransporterGlobalValues.getMainBundle().getBundleContext();
			// Exceptions from the lookup, from getService or from the service itself all reach the
			// outer catch, where they are logged and turn the result into false.
			ServiceReference<GetAssetListService> serviceReference = bundleContext.getServiceReference(GetAssetListService.class);
			try {
				GetAssetListService service = bundleContext.getService(serviceReference);
				success = service.execute(request);
			} finally {
				// Releasing in finally balances the getService call even when execute throws, so
				// the bundle's use count for the service does not leak.
				bundleContext.ungetService(serviceReference);
			}
		} catch (Exception ex) {
			Logger.error("An unexpected exception occurred.", ex);
			success = false;
		}

		if (!success) {
			Application.showNonPackageBasedErrorSummary();
		}

		return success;
	}

	@Override
	public Options getOptions(final boolean includeHidden, final String modeValue) {
		Options options = new Options();
		OptionHelper.addUsernameAndPasswordAuthenticationOptions(options, true, true);

		OptionGroup providerOptionsGroup =
				OptionHelper.allProviderOptionsGroup(true, true, true);
		options.addOptionGroup(providerOptionsGroup);

		// Only asset type and start date are marked required here; execute itself still runs with
		// nulls for anything absent.
		options.addOption(new AssetTypeOption().setRequiredFluently(true));

		options.addOption(DateOption.Variant.StartDateTime.makeOption().setRequiredFluently(true));
		options.addOption(DateOption.Variant.EndDateTime.makeOption().setRequiredFluently(false));

		options.addOption(OutputFileOption.Variant.JsonFile.makeOption().setRequiredFluently(false));

		return options;
	}
}
