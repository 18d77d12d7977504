package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.lookupmetadata.MetadataFetcher;
import com.apple.transporter.operation.option.DestinationOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.VendorIdOption;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.cli.Options;

/**
 * Creates a stub package from the metadata that Apple's web service returns for a video.
 */
public class CreateAssetOnlyStubPackage extends Operation {

	public static final String MODE_VALUE = "createAssetOnlyStubPackage"; // Do not localize

	/**
	 * Constructs an instance of {@code CreateAssetOnlyStubPackage}.
	 * 
	 * @param newService
	 *            The service to use for invocations.
	 */
	public CreateAssetOnlyStubPackage(WebService newService) {
		super(newService);
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}

	@Override
	public boolean execute() {
		Logger.info("Performing createAssetOnlyStubPackage request ..."); // Do not localize

		// The vendor id comes from the system property set by the required vendor id option, and
		// is used only for messages and the stub package name.
		String vendorId = System.getProperty("vendor_identifier");
		try {
			Logger.info("Looking up the metadata for the video with vendor id " + vendorId + " ..."); // Do not localize

			@SuppressWarnings("unchecked")
			Map<String, Object> returnValue = WebServiceInvokerSupplier.get()
					.invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
						public void setNetworkIsReachable(boolean isReachable) {
							// ignore
						}

						@Override
						public Map invoke() {
							return service.lookupVideoMetadataOperation(Application.shouldHidePassword());
						}
					});
			if (returnValue == null) {
				Logger.logUnnecessaryError("Unable to retrieve video's metadata."); // do not localize
				return false;
			} else if (WebServiceUtil.doesContainSOAPError(returnValue)) {
				Logger.logUnnecessaryError("An error occurred while looking up the video's metadata."); // do not localize
				WebServiceUtil.displaySOAPErrorMessages(returnValue);
				return false;
			}
			// the key of the generated metadata is taken from a system property
			String xml = (String) returnValue.get(System.getProperty("generatedMetadataKey"));

			// Blank XML is rejected, as a stub package without metadata would be useless.
			if (xml == null || xml.trim().length() == 0) {
				Logger.error("No metadata xml was returned by Apple's web service operation."); // do not localize
				return false;
			}

			String destDirPath = null;
			boolean didCreateStubPkg = false;
			// Destination problems are reported separately so the user sees a path error rather
			// than a generic failure.
			try {
				destDirPath = TransportUtil.destinationPathFromProperty();
			} catch (Throwable t) {
				Logger.error("The specified destination path is not valid.", t); // do not localize
				return false;
			}

			try {
				didCreateStubPkg = MetadataFetcher.createStubPackageForMetadata(xml, vendorId, destDirPath);
			} catch (IOException ioe) {
				Logger.error("An error occurred while creating the stub package for the generated metadata.", ioe); // do not localize
				didCreateStubPkg = false;
			}
			if (!didCreateStubPkg) {
				return false;
			}
			// Leading newline intentional for formatting.
			Logger.essential("\n\nThe stub package for video vendor id " + vendorId + " has been created."); // do not localize
			return true;
		} catch (Throwable t) {
			Logger.error("Error occurred while creating a stub package for a video with vendor id " + vendorId + ".", t); // do not localize
			return false;
		}
	}

	@Override
	public Options getOptions(boolean includeHidden, String modeValue) {
		Options options = new Options();
		OptionHelper.addAuthenticationOptions(options, true, includeHidden);

		VendorIdOption vendorIdOption = new VendorIdOption(VendorIdOption.Variant.VendorIdentifier);
		// The vendor id is made required here because the lookup and stub package both depend on
		// it.
		vendorIdOption.setRequired(true);
		options.addOption(vendorIdOption);

		options.addOption(new DestinationOption(DestinationOption.Variant.CreateAssetOnlyStubPackage));

		return options;
	}
}
