/*
 * Asks the web service to reset a software application and reports whether the reply carried an
 * error. execute sets up the shared error collector, runs the request and shows the non-package
 * error summary when the request returns false. The request picks either the vendor_id or the
 * apple_id system property and uses it only in its log messages. The service call itself receives
 * only the hide-password flag. getOptions declares the authentication options plus one option
 * group for the two identifiers.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.VendorIdOption;

import java.util.Map;

import org.apache.commons.cli.Options;

@SuppressWarnings("unchecked")
public class ResetSoftwareApplication extends Operation {

	
	public ResetSoftwareApplication(WebService service) {
		super(service);
	}



	public boolean requiresAuthentication() {
		return true;
	}
	
	
	
	public boolean execute() {
		boolean wasSuccessful = false;
		Logger.info("ResetSoftwareApplication mode selected.");
		// The collector is set up before the request so that errors logged during the call are
		// available to the summary.
		ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
		wasSuccessful = performResetSoftwareApplicationRequest();
		if (!wasSuccessful) Application.showNonPackageBasedErrorSummary();
		return wasSuccessful;
	}
	

	
	@Override
	public Options getOptions(boolean includeHidden, String modeValue) {
	    Options options = new Options();
	    OptionHelper.addAuthenticationOptions(options, false, includeHidden);
		options.addOptionGroup(
				OptionHelper.appleIdOrVendorIdOptionGroup(true,
						AppleIdOption.Variant.Generic,
						VendorIdOption.Variant.Generic));
		return options;
	}
	
	
	
	private boolean performResetSoftwareApplicationRequest() {
		Logger.info("Performing resetSoftwareApplication request ...");

		// Determine whether to search with the vendor ID or the apple ID
		String vendorId = System.getProperty("vendor_id");
		String appleId = System.getProperty("apple_id");
		String searchId;
		String searchType;
		// A non-blank vendor_id wins. A blank or whitespace-only value falls back to apple_id,
		// which may be null. For example, vendor_id "  " with apple_id "123" gives searchType
		// "apple_id" and searchId "123".
		if (vendorId != null && vendorId.trim().length() > 0) {
			searchId = vendorId;
			searchType = "vendor_id";
		}
		else {
			searchId = appleId;
			searchType = "apple_id";
		}
	
		try {
			// The chosen identifier appears only in log text here and in the catch below.
			Logger.info("Resetting the software application with the " + searchType + " '" + searchId + "' ...");
			
			Map<String, Object> returnValue = (Map<String, Object>) WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
				@Override
				public void setNetworkIsReachable(boolean isReachable) {
					// This request does not use the reachability flag.
				}
				@Override
				public Map<String, Object> invoke() {
					// Only the shouldHidePassword flag is passed. Which application gets reset is
					// not passed at this call site.
					return (Map<String, Object>) ResetSoftwareApplication.this.service.resetSoftwareApplicationOperation(Application.shouldHidePassword());
				};
			});

			// A null reply counts as failure. A reply carrying a SOAP error is reported through
			// WebServiceUtil before returning false.
			if (returnValue == null) {
				Logger.logUnnecessaryError("Unable to reset the software application.");
				return false;
			}
				
			if (WebServiceUtil.doesContainSOAPError(returnValue)) {
				Logger.logUnnecessaryError("An error occurred while resetting the software application.");
				WebServiceUtil.displaySOAPErrorMessages(returnValue);				
				return false;
			}
			
			Logger.essential("\n\nSuccessfully performed the reset software application operation.");
			return true;
		} catch (Throwable t) {
			// Any throwable, including one from the invoker, is logged with the search type and
			// ID, and the method returns false.
			Logger.error("Error occurred while resetting the software application with " + searchType + " '" + searchId + "'.", t);
			return false;
		}
	}
	
}
