/*
 * Fetches a list of metadata guide URLs from the web service for the signed-in user and saves each
 * guide into a destination directory. performDownloadMetadataGuidesRequest does the work in order:
 * it makes the service call through the supplied invoker, stops on a null or SOAP-error reply,
 * resolves the destination directory, then downloads the guides one at a time. A guide that fails
 * to download is recorded and the loop moves on, so one bad guide does not stop the rest. execute
 * shows the non-package error summary whenever the request returns false, and preExecuteHook
 * prepares the shared ErrorMessageCollector that feeds that summary.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.DestinationOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.UsernameOption;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Options;

@SuppressWarnings("unchecked")
public class DownloadMetadataGuides extends Operation {

	
	/**
	 * This class never reads this public mode string itself.
	 */
	public static final String MODE_VALUE = "downloadMetadataGuides";

	// Constants - Keys for looking up Map values from the return value of the downloadMetadataGuides method
	protected static final String RETURN_DICT__METADATA_GUIDE_URLS_KEY = "MetadataGuideURLs";


	
	public DownloadMetadataGuides(WebService service) {
		super(service);
	}



	public boolean requiresAuthentication() {
		return true;
	}



	public void preExecuteHook() {
		Logger.info("DownloadMetadataGuides mode selected.");
		// Sets up the shared collector so that errors logged later by this non-package mode can
		// appear in the summary that execute shows on failure.
		ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
	}
	
	
	
	public boolean execute() {
		boolean wasSuccessful = false;
		wasSuccessful = performDownloadMetadataGuidesRequest();
		// A reply with no guides returns true, so no summary is shown in that case.
		if (!wasSuccessful) Application.showNonPackageBasedErrorSummary();
		return wasSuccessful;
	}
	
	
	
	private boolean performDownloadMetadataGuidesRequest() {
		Logger.info("Performing downloadMetadataGuides request ...");
		Logger.info("The request for the documents was made by " + UsernameOption.username());

		try {
			// The anonymous Invocation reads the service field of the enclosing instance, and its
			// reply gets an unchecked cast to a map, which the class-level SuppressWarnings
			// covers.
			Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
				@Override
				public void setNetworkIsReachable(boolean isReachable) {
					// This request does not use the reachability flag.
				}
				@Override
				public Map<String, Object> invoke() {
					return (Map<String, Object>) DownloadMetadataGuides.this.service.metadataGuidesForDownloadWithArgumentsOperation(Application.shouldHidePassword());
				};
			});

			// A null reply is treated as a failed request before any keys are read.
			if (returnValue == null) {
				Logger.logUnnecessaryError("Unable to download the metadata guides.");
				return false;
			}
			if (WebServiceUtil.doesContainSOAPError(returnValue)) {
				Logger.logUnnecessaryError("An error occurred while downloading the metadata guides.");
				WebServiceUtil.displaySOAPErrorMessages(returnValue);				
				return false;
			}
			
			// Download the metadata guides
			Object[] guideURLs = (Object[])returnValue.get(RETURN_DICT__METADATA_GUIDE_URLS_KEY);
			// A missing or empty URL array is logged as an error, but the method still returns
			// true, so the run counts as successful.
			if (guideURLs == null || guideURLs.length == 0) {
				Logger.error("Apple did not return any metadata guides to download.");
				return true;
			}
			
			// Determine the destination
			String destDirPath = null;
			try {
				// Any throwable from resolving the destination, including runtime ones, is
				// reported as an invalid path, and the method returns before any guide is fetched.
				destDirPath = TransportUtil.destinationPathFromProperty();
			} catch (Throwable t) {
				Logger.error("The specified destination path is not valid.", t);
				return false;
			}
			
			// Download each guide ...
			List<String> guidesWithDownloadErrors = new ArrayList<String>();
			
			for (int i = 0; i < guideURLs.length; i++) {
				String aGuideURL = (String)guideURLs[i];
				// URL parsing sits outside the per-guide try, so a malformed entry goes to the
				// outer catch and ends the whole run with false. The guide name is the last path
				// component, so the path "/docs/Guide.pdf" gives "Guide.pdf".
				URL tempURL = new URL(aGuideURL);
				String aGuidePathFromURL = tempURL.getPath();
				String aGuideName = NSPathUtilities.lastPathComponent(aGuidePathFromURL);

				try {
					Logger.info("Downloading the metadata guide: " + aGuideName);

                    // Check if a file with the same name already exists in the destination directory
                    String destDirPathPlusGuideName = NSPathUtilities.stringByAppendingPathComponent(destDirPath, aGuideName);
                    File guideDestination = new File(destDirPathPlusGuideName);
                    // An existing file of the same name is removed first. If the delete fails,
                    // that is only logged and the download is still attempted.
                    if (guideDestination.exists()) {
                    	Logger.info("The metadata guide " + aGuideName + " already exists in " + destDirPath + ".  It will be deleted before downloading the new one.");
                        if (!guideDestination.delete()) {
                        	Logger.error("An error occurred deleting the metadata guide " + guideDestination.getPath());
                        }
                    }

                    // Now download the guide
					boolean didSave = FileUtil.saveFileAtURLToDestination(aGuideURL, guideDestination, false);
					// A false result from the save is recorded like a thrown error, and the loop
					// goes on to the next guide.
					if (!didSave) {
						Logger.error("An error occurred while downloading the metadata guide named " + aGuideName);
						guidesWithDownloadErrors.add(aGuideName);
					}
				} catch (FileNotFoundException fnfe) {
					Logger.error("An error occurred.  The metadata guide named " + aGuideName + " could not be found.", fnfe);
					guidesWithDownloadErrors.add(aGuideName);
				} catch (IOException ioe) {
					Logger.error("An I/O error occurred while downloading the metadata guide named " + aGuideName, ioe);
					guidesWithDownloadErrors.add(aGuideName);
				} catch (RuntimeException re) { // Unchecked exceptions are recorded as download errors too
					Logger.error("An error occurred while downloading the metadata guide named " + aGuideName, re);
					guidesWithDownloadErrors.add(aGuideName);
				}
			}
			
			// Builds a comma-separated list of the failed names. For failures [A.pdf, B.pdf] the
			// text is "A.pdf, B.pdf"; no comma is added after the entry that equals the last name.
			if (guidesWithDownloadErrors != null && guidesWithDownloadErrors.size() > 0) {
				String lastGuideName = guidesWithDownloadErrors.get(guidesWithDownloadErrors.size() - 1);
				String guideNamesForLogMessage = "";
				for (String aGuideName : guidesWithDownloadErrors) {
					guideNamesForLogMessage = guideNamesForLogMessage + aGuideName;
					if (!(aGuideName.equals(lastGuideName))) guideNamesForLogMessage = guideNamesForLogMessage + ", ";
				}
				Logger.error("These metadata guides had errors during download: " + guideNamesForLogMessage);
				// One failed guide makes the whole run return false, even though the other guides
				// were saved.
				return false;
			}
			
			Logger.essential("\n\nDownloading the metadata guides has completed.");
			return true;

        } catch (Throwable t) {
        	Logger.error("Error occurred while downloading the metadata guides.", t);
        	return false;
        }	        	
	}

	
	
	public Options getOptions(boolean includeHidden, String modeValue) {
	    Options options = new Options();
	    // The caller's includeHidden flag is passed through, and the generic destination option is
	    // added next to the authentication options.
	    OptionHelper.addAuthenticationOptions(options, false, includeHidden);
		options.addOption(new DestinationOption(DestinationOption.Variant.Generic));
		return options;
	}

}
