/*
 * Downloads a QC package of one of two kinds, Extra or LP, fixed at construction. execute arms the
 * shared error collector and calls performITunesQCDownloadRequest, which runs the matching SOAP
 * call through the retrying web service invoker, rejects null or SOAP-error results, logs any
 * returned messages and then saves the file at the returned URL into the destination directory,
 * replacing a file of the same name. Every failure along that path is logged and returned as
 * false, after which execute prints the non-package-based error summary. The class is marked
 * deprecated.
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
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.DestinationOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.QualityOption;
import com.apple.transporter.operation.option.StateOption;
import com.apple.transporter.operation.option.UsernameOption;
import com.apple.transporter.operation.option.VendorIdOption;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.cli.Options;

@Deprecated
public class ITunesQCDownload extends Operation
{
	// class constants

	public static final String EXTRA_QC_MODE_VALUE = "iTunesExtraQCDownload";
	public static final String LP_QC_MODE_VALUE = "iTunesLPQCDownload";

	/**
	 * Keys looked up in the map returned by the SOAP call: the download URL and an optional array
	 * of messages to log.
	 */
	public static final String QC_URL_KEY = "QCUrl";
	public static final String MESSAGES_KEY = "Messages";

	// instance variables

	private QCDownloadType type;

	// constructors

	/**
	 * @param webService the web service used by this operation
	 * @param value the kind of QC package to download (Extra or LP)
	 */
	public ITunesQCDownload(final WebService webService, final QCDownloadType value)
	{
		super(webService);
		// Must be non-null, because the type checks call type.equals on it and would throw
		// NullPointerException.
		type = value;
	}

	// instance methods

	@Override
	public boolean execute()
	{
		// modeName is evaluated before any try block, so an unrecognised type throws out of
		// execute instead of returning false.
		Logger.info(modeName() + " mode selected.");
		ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
		boolean wasSuccessful = performITunesQCDownloadRequest();
		if (!wasSuccessful) {
			Application.showNonPackageBasedErrorSummary();
		}
		return wasSuccessful;
	}

	/**
	 * Returns false when the request fails or when a received URL cannot be downloaded; errors
	 * are logged.
	 */
	private boolean performITunesQCDownloadRequest()
	{
		try {
			Logger.info("Performing " + modeName() + " request ...");
			Logger.info("The request for the QC package was made by " + UsernameOption.username());
			// A null map from the invoker is treated as failure without further detail.
			Map returnValue = invokeCorrectSoapOperation();
			if (returnValue == null) {
				Logger.logUnnecessaryError("Unable to process the QC package request.");
				return false;
			}
			if (WebServiceUtil.doesContainSOAPError(returnValue)) {
				Logger.logUnnecessaryError("An error occurred while processing the QC package request.");
				WebServiceUtil.displaySOAPErrorMessages(returnValue);
				return false;
			}
			// Messages are logged before the URL checks, so they appear even when nothing is
			// downloaded.
			Object[] messages = (Object[])returnValue.get(MESSAGES_KEY);
			if (messages != null && messages.length > 0) {
				for (Object aMessage : messages) {
					Logger.info(aMessage.toString());
				}
			}
			String qcURL = (String)returnValue.get(QC_URL_KEY);
			// Key present but null or empty is an error; key absent is success with nothing to
			// download. For example {QCUrl: ""} returns false here, while a map holding only
			// Messages falls through to the next check and returns true.
			if (returnValue.containsKey(QC_URL_KEY) && (qcURL == null || qcURL.length() == 0)) {
				Logger.error("The QC package could not be download because a URL was not specified by the web service.");
				return false;
			}
			if (qcURL == null || qcURL.length() == 0) {
				return true;
			}
			String destDirPath = null;
			try {
				// Any Throwable from resolving the destination, including errors, is reported as
				// an invalid destination and returns false.
				destDirPath = TransportUtil.destinationPathFromProperty();
			} catch (Throwable t) {
				Logger.error("The specified destination path is not valid.", t);
				return false;
			}

			// A malformed URL throws here, outside the inner try, so the outer catch-all logs it
			// and returns false.
			URL tempURL = new URL(qcURL);
			String pathFromURL = tempURL.getPath();
			// The saved file takes the last component of the URL's path, e.g. a path of
			// /a/b/pkg.zip gives pkg.zip; a query string is not part of getPath.
			String filename = NSPathUtilities.lastPathComponent(pathFromURL);
			try {
				Logger.info("Downloading the QC package: " + filename);
				String destDirPathPlusfilename = NSPathUtilities.stringByAppendingPathComponent(destDirPath, filename);
				File destination = new File(destDirPathPlusfilename);
				if (destination.exists()) {
					Logger.info("A QC package named " + filename + " already exists in " + destDirPath + ".  It will be deleted before downloading the new one.");
					// A failed delete is only logged; the download is still attempted onto the
					// same destination.
					if (! destination.delete()) {
						Logger.error("An error occurred deleting the QC package " + destination.getPath());
					}
				}
				boolean didSave = FileUtil.saveFileAtURLToDestination(qcURL, destination, true);
				// A false result from the save is treated as a failed download even though no
				// exception was thrown.
				if (didSave == false) {
					Logger.error("An error occurred while downloading the QC package named " + filename);
					return false;
				} else {
					Logger.essential("\n\nDownloading the QC package has completed.");
				}
			}
			catch(FileNotFoundException fnfe) {
				// FileNotFoundException must stay before IOException, its superclass, or the
				// broader clause would make this one unreachable and compilation would fail.
				Logger.error("An error occurred.  The QC package named " + filename + " could not be found.", fnfe);
				return false;
			} catch(IOException ioe) {
				Logger.error("An I/O error occurred while downloading the QC package named " + filename, ioe);
				return false;
			} catch(RuntimeException re) {
				Logger.error("An error occurred while downloading the QC package named " + filename, re);
				return false;
			}
			// Reached only when the download completed.
			return true;
		} catch (Throwable t) {
			Logger.error("Error occurred while processing the QC package request.", t);
			return false;
		}
	}

	private boolean isExtraQCDownloadType()
	{
		if (type.equals(QCDownloadType.Extra)) {
			return true;
		}
		return false;
	}

	private boolean isLpQcDownloadType()
	{
		if (type.equals(QCDownloadType.LP)) {
			return true;
		}
		return false;
	}

	private String modeName()
	{
		if (isExtraQCDownloadType()) {
			return EXTRA_QC_MODE_VALUE;
		} else if (isLpQcDownloadType()) {
			return LP_QC_MODE_VALUE;
		}
		// Both current constants return above, so this is reached only for a constant other than
		// Extra or LP.
		throw new RuntimeException("QC download type is unknown.");
	}

	private Map invokeCorrectSoapOperation()
	{
		if (isExtraQCDownloadType()) {
			// Each branch wraps a different call on the inherited service in an Invocation for
			// invokeWithRetry; the empty setNetworkIsReachable ignores reachability changes, and
			// both calls receive Application.shouldHidePassword().
			return (Map)WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
				public void setNetworkIsReachable(boolean isReachable)
				{
				}
				@Override
				public Map invoke()
				{
					return service.iTunesExtraQCForDownloadOperation(Application.shouldHidePassword());
				}
			});
		} else if (isLpQcDownloadType()) {
			return (Map)WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
				public void setNetworkIsReachable(boolean isReachable)
				{
				}
				@Override
				public Map invoke()
				{
					return service.iTunesLpQcForDownloadOperation(Application.shouldHidePassword());
				}
			});
		}
		// Like modeName, this throws for any type other than Extra or LP; the outer catch in
		// performITunesQCDownloadRequest turns that into false.
		throw new RuntimeException("QC download type is unknown.");
	}

	@Override
	public Options getOptions(final boolean includeHidden, final String modeValue)
	{
		Options options = new Options();
		OptionHelper.addAuthenticationOptions(options, false, includeHidden);
		options.addOption(new DestinationOption(DestinationOption.Variant.Generic));
		options.addOption(new StateOption());
		options.addOption(new QualityOption());
		options.addOptionGroup(OptionHelper.appleIdOrVendorIdOptionGroup(true, AppleIdOption.Variant.QCDownload, VendorIdOption.Variant.QCDownload));
		return options;
	}

	// enums

	public enum QCDownloadType
	{
		Extra, LP
	}
}
