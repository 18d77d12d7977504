/*
 * Builds a create-artist request from option values and system properties, sends it through the
 * retrying web service invoker, and reports either the artist the service created or the existing
 * artists it returned instead. execute assembles the argument map, calls
 * service.createArtistOperation, then picks XML or columnar output, reusing the formatter and
 * columns from LookupArtist. preExecuteHook prepares the shared error collector, and execute's
 * finally block shows the error summary on any unsuccessful outcome. getOptions declares the
 * options whose values execute later reads.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.log.ColumnarOutputFormatter;
import com.apple.transporter.operation.option.ArtistNameOption;
import com.apple.transporter.operation.option.ArtistTypeOption;
import com.apple.transporter.operation.option.BaseOption;
import com.apple.transporter.operation.option.EscapeXMLOption;
import com.apple.transporter.operation.option.ExtendedOptions;
import com.apple.transporter.operation.option.ForceCreateTokenOption;
import com.apple.transporter.operation.option.LocaleOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OutputFormatOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.cli.Options;

public class CreateArtistOperation extends Operation {
	public static final String MODE_VALUE = "createArtist"; // Do not localize.

	/*
	 * Keys for Invocation data
	 */
	private static final String ARGUMENT__ARTIST_NAME_KEY = "ArtistName";
	private static final String ARGUMENT__ARTIST_TYPE_KEY = "ArtistType";
	private static final String ARGUMENT__NAME_FOR_SORTING_KEY = "NameForSorting";
	private static final String ARGUMENT__NATIVE_LOCALE_KEY = "NativeLocale";
	/**
	 * Request and result keys hold the same string but are kept apart: one is sent to the service,
	 * the other is read from its reply.
	 */
	private static final String ARGUMENT__FORCE_OPERATION_TOKEN_KEY = "ForceOperationToken";
	private static final String RESULT__FORCE_OPERATION_TOKEN_KEY = "ForceOperationToken";

	/**
	 * Constructs an instance of {@code CreateArtistOperation}.
	 * 
	 * @param newService
	 *            The service to use for invocations.
	 */
	public CreateArtistOperation(WebService newService) {
		super(newService);
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}

	/**
	 * Runs before execute; it logs the mode and sets up the shared ErrorMessageCollector for
	 * non-package modes, which the summary shown in execute's finally block reports from.
	 */
	@Override
	public void preExecuteHook() {
		Logger.info("CreateArtist mode selected."); // do not localize
		ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
	}

	@Override
	public boolean execute() {
		@SuppressWarnings("unchecked")
		final Map<String, Object> args = new HashMap<String, Object>();
		Optional<String> optArtistName = ArtistNameOption.value();
		if (optArtistName.isPresent()) {
			args.put(ARGUMENT__ARTIST_NAME_KEY, optArtistName.get());
		}

		// The artist type is always sent: when the option is absent the request falls back to the
		// ARTIST type name.
		Optional<String> optArtistTypeName = ArtistTypeOption.typeNameValue();
		if (optArtistTypeName.isPresent()) {
			args.put(ARGUMENT__ARTIST_TYPE_KEY, optArtistTypeName.get());
		} else {
			args.put(ARGUMENT__ARTIST_TYPE_KEY, ArtistTypeOption.ArtistType.ARTIST.typeName());
		}

		// nameForSorting and nativeLocale are read straight from system properties under the same
		// names getOptions registers, and are only added when present.
		Optional<String> optNameForSorting = SysProps.getString("nameForSorting");
		if (optNameForSorting.isPresent()) {
			args.put(ARGUMENT__NAME_FOR_SORTING_KEY, optNameForSorting.get());
		}

		Optional<String> optNativeLocale = SysProps.getString("nativeLocale");
		if (optNativeLocale.isPresent()) {
			args.put(ARGUMENT__NATIVE_LOCALE_KEY, optNativeLocale.get());
		}

		Optional<String> optForceCreateToken = ForceCreateTokenOption.value();
		if (optForceCreateToken.isPresent()) {
			args.put(ARGUMENT__FORCE_OPERATION_TOKEN_KEY, optForceCreateToken.get());
		}

		// The invocation sits outside the try, so an exception thrown here leaves execute without
		// running the finally block's error summary.
		final Map<String, Object> returnValue = (Map<String, Object>) WebServiceInvokerSupplier.get()
				.invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
					public void setNetworkIsReachable(boolean isReachable) {
						// ignore
					}

					@Override
					public Map<String, Object> invoke() {
						return service.createArtistOperation(Application.shouldHidePassword(), args);
					}
				});
		// Starts false so that every early return below reports failure and triggers the summary
		// in the finally block.
		boolean wasSuccessful = false;
		try {
			if (null == returnValue) {
				Logger.logUnnecessaryError("Unable to create the artist."); // do not localize
				return wasSuccessful;
			}

			if (WebServiceUtil.doesContainSOAPError(returnValue)) {
				Logger.logUnnecessaryError("An error occurred while creating the artist."); // do not localize
				WebServiceUtil.displaySOAPErrorMessages(returnValue);
				return wasSuccessful;
			}

			String forceOperationToken = (String) returnValue.get(RESULT__FORCE_OPERATION_TOKEN_KEY);
			boolean artistCreated = false;
			// A present ArtistCreationResult means the artist was made and becomes a one-element
			// list; otherwise the SearchResults array is listed, and when both are missing execute
			// returns false.
			Map<String, Object> artist = (Map<String, Object>) returnValue.get("ArtistCreationResult");
			List<Map<String, Object>> artists;
			if (null != artist) {
				artistCreated = true;
				artists = new ArrayList<>();
				artists.add(artist);
			} else {
				Object[] results = (Object[]) returnValue.get("SearchResults");
				if (null == results) {
					return wasSuccessful;
				}
				List<?> resultsList = Arrays.asList(results);
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> wtp = ((List<Map<String, Object>>) (Object) resultsList);
				artists = wtp;
			}

			Logger.essential(" ");
			List<String> infoMessages = new ArrayList<>();
			List<String> errorMessages = new ArrayList<>();
			// Example: no artist created and token "abc" returned gives the error telling the user
			// to pass -forceCreateToken "abc" plus the info line before the listing; a null or
			// empty token gives just the single error.
			if (artistCreated) {
				infoMessages.add("Artist created:");
			} else if (null != forceOperationToken && forceOperationToken.length() > 0) {
				errorMessages.add(String.format("Artist not created, to force the artist to be created use the option -forceCreateToken \"%s\"",
						forceOperationToken));
				infoMessages.add("Listing existing artists: ");
			} else {
				errorMessages.add("Artist not created listing existing artists:");
			}

			if (XMLUtil.shouldGenerateXML()) {
				// The global non-ASCII escape flag is saved, set from EscapeXMLOption for this
				// output only, and restored in finally even if processing throws.
				boolean savedShouldEscapeNonASCII = XMLUtil.shouldEscapeNonASCII();
				try {
					XMLUtil.setEscapeNonAscii(EscapeXMLOption.isEnabled());
					wasSuccessful = LookupArtist.ArtistXMLOutputFormatter.processArtists(artists, infoMessages, errorMessages);
				} finally {
					XMLUtil.setEscapeNonAscii(savedShouldEscapeNonASCII);
				}
			} else {
				ColumnarOutputFormatter formatter = new ColumnarOutputFormatter(LookupArtist.getColumns(), 5);
				// Error lines are logged before info lines, and both precede the artist rows.
				errorMessages.forEach(aMsg -> Logger.error(aMsg));
				infoMessages.forEach(aMsg -> Logger.essential(aMsg));
				wasSuccessful = formatter.processRows(artists);
				if (artists.isEmpty()) {
					Logger.essential("zero results found");
				}
				Logger.essential(" ");
			}

			// Listing existing artists counts as failure even when the rows printed fine, so the
			// caller sees false and the error summary is shown.
			if (!artistCreated) {
				wasSuccessful = false;
			}

			return wasSuccessful;
		} finally {
			// Runs for every return in the try, including the early ones, so any failed outcome
			// ends with the non-package error summary.
			if (!wasSuccessful) {
				Application.showNonPackageBasedErrorSummary();
			}
		}
	}

	@Override
	public Options getOptions(boolean includeHidden, String modeValue) {
		ExtendedOptions options = new ExtendedOptions("", getHelpTextFooter());
		OptionHelper.addUsernameAndPasswordAuthenticationOptions(options, true, includeHidden);
		options.addOptionGroup(OptionHelper.allProviderOptionsGroup(false, true, false));
		options.addOption(new ArtistNameOption().setMaxArgumentValues(1));
		options.addOption(new ArtistTypeOption(MODE_VALUE).setRequiredFluently(false).setMaxArgumentValues(1));
		// nativeLocale is the one option here marked required; nameForSorting, artist type and the
		// output format are explicitly optional.
		options.addOption(new LocaleOption("nativeLocale",
				"The artist's native locale.").setRequiredFluently(true).setMaxArgumentValues(1));
		options.addOption(
				new BaseOption(
						"nameForSorting",
						true,
						"The artist's name for sorting purposes.").setRequiredFluently(false).setMaxArgumentValues(1));
		options.addOption(new ForceCreateTokenOption().setMaxArgumentValues(1));
		options.addOption(new EscapeXMLOption());

		if (includeHidden) {
			options.addOption(new OutputFormatOption().setRequiredFluently(false));
		}
		return options;
	}

	/**
	 * Joins the required and optional parameter notes with the platform line separator, starting
	 * with one so the footer begins on a fresh line.
	 */
	private String getHelpTextFooter() {
		return System.getProperty("line.separator")
				+
				"The following parameters must be supplied in this mode: n and nativeLocale."
				+
				System.getProperty("line.separator")
				+
				"The following parameters are optional for this mode: forceCreateToken, and artistType, and nameForSorting.";
	}

	/**
	 * Returning true makes the mode exit when an option it does not support is given.
	 */
	@Override
	public boolean shouldExitIfUnsupportedOptionFound() {
		return true;
	}

	@Override
	public boolean shouldExitIfLeftoverArgumentsExist() {
		return true;
	}
}
