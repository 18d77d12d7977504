package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OutputFormatOption;

import java.io.PrintStream;
import java.util.Map;

import org.apache.commons.cli.Options;

/**
 * Asks the web service which provider is the purple provider for the logged-in user and prints its
 * short name as text or XML.
 */
public class AuthenticatePurpleProvider extends Operation {
	public static final String MODE_VALUE = "authenticatePurpleProvider"; // Do not localize.

	/* Key in the web service's return value */
	private static final String ARGUMENT_DICT__PROVIDER_NAME_KEY = "ProviderName";

	// *****************************************************************************************
	// Public - Methods
	// *****************************************************************************************

	/**
	 * Constructs an instance of {@code AuthenticatePurpleProvider}.
	 * 
	 * @param newService
	 *            The service to use for invocations.
	 */
	public AuthenticatePurpleProvider(WebService newService) {
		super(newService);
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}

	@Override
	public boolean execute() {
		Logger.info("Performing purple authentication ...");
		// Every failure, including unchecked ones from the invocation, is logged and reported as
		// false so the caller only sees a boolean.
		try {
			Map<String, Object> returnValue = WebServiceInvokerSupplier.get()
					.invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
						// Network reachability changes are ignored; retries are left entirely to
						// invokeWithRetry.
						public void setNetworkIsReachable(boolean isReachable) {
							// ignore
						}

						@Override
						public Map<String, Object> invoke() {
							return service.authenticatePurpleProvider(Application.shouldHidePassword());
						}
					});
			// A null result and a SOAP error are distinct failures; only the latter carries server
			// messages to display.
			if (returnValue == null) {
				Logger.logUnnecessaryError("Unable to authenticate purple provider.");
				return false;
			} else if (WebServiceUtil.doesContainSOAPError(returnValue)) {
				Logger.logUnnecessaryError("An error occurred while authenticating purple provider.");
				WebServiceUtil.displaySOAPErrorMessages(returnValue);
				return false;
			}
			displayReturnValue(returnValue, Application.XMLStream);
			return true;
		} catch (Throwable t) {
			Logger.error("Error occurred while authenticating purple provider.", t);
			return false;
		}
	}

	// *****************************************************************************************
	// Private - Methods
	// *****************************************************************************************

	/**
	 * Displays the result returned from Apple's web services.
	 * 
	 * @param returnValue
	 *            a map containing data that was returned from Apple's web services.
	 * @param printStream
	 *            The stream to print results to.
	 */
	private void displayReturnValue(Map<String, ? extends Object> returnValue, PrintStream printStream) {
		// The provider name may be absent from the map, in which case null is printed.
		String providerShortName = (String) returnValue.get(ARGUMENT_DICT__PROVIDER_NAME_KEY);
		if (XMLUtil.shouldGenerateXML()) {
			generateXML(providerShortName, printStream);
		} else {
			generateRegularOutput(providerShortName, printStream);
		}
	}

	/**
	 * Displays the result in a human-readable form.
	 * 
	 * @param providerShortName
	 *            the short name of the provider that Apple's web services has identified as being the purple provider.
	 * @param printStream
	 *            The stream to print results to.
	 */
	private void generateRegularOutput(String providerShortName, PrintStream printStream) {
		printStream.println("Provider short name: " + providerShortName);
	}

	/**
	 * Displays the result in an XML form for purple authentication.
	 * 
	 * @param providerShortName
	 *            the short name of the provider that Apple's web services has identified as being the purple provider.
	 * @param printStream
	 *            The stream to print results to.
	 */
	private void generateXML(String providerShortName, PrintStream printStream) {
		// The second argument is the tag's nesting level used when marshalling.
		XMLUtil.XMLTag tag = new XMLUtil.XMLTag("authenticate_purple_provider", 1);
		tag.addChildTag("short_name").setText(providerShortName);
		printStream.print(tag.marshall());
	}

	@Override
	public Options getOptions(boolean includeHidden, String modeValue) {
		Options options = new Options();
		OptionHelper.addAuthenticationOptions(options, false, includeHidden);
		// Output format is only offered as a hidden option.
		if (includeHidden) {
			options.addOption(new OutputFormatOption());
		}
		return options;
	}
}
