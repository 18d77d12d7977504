/*
 * Requests reports from the remote web service for a report type and date read from system
 * properties. It saves every returned report into the destination directory and lists the outcome
 * either as XML or as log lines. A report arrives either inline, as gzip content encoded in base64
 * with an MD5 checksum, or as a download URL. Both save paths confine the file to the destination
 * through isInsideDirectory. Every key used to read the response maps is itself looked up from a
 * system property.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.DSTokenOption;
import com.apple.transporter.operation.option.DestinationOption;
import com.apple.transporter.operation.option.Hsa2HeadersOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OutputFormatOption;
import com.apple.transporter.operation.option.PasswordOption;
import com.apple.transporter.operation.option.ReportDateOption;
import com.apple.transporter.operation.option.ReportTypeOption;
import com.apple.transporter.operation.option.UsernameOption;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.cli.Options;

public class RequestReport extends Operation {
	public static final String MODE_VALUE = "requestReport";

	public RequestReport(WebService service) {
		super(service);
	}

	/**
	 * The mode talks to the service, so the caller must authenticate before execute runs.
	 */
	public boolean requiresAuthentication() {
		return true;
	}

	public void preExecuteHook() {
		ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
	}

	public boolean execute() {

		final String type = System.getProperty("type");
		String localReportDate = System.getProperty("reportDate");
		Date parsedReportDate = null;
		// Locale.US fixes the parsing rules no matter what the machine locale is. The value "all",
		// in any case, skips parsing.
		DateFormat requestDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		if (localReportDate != null && !"all".equalsIgnoreCase(localReportDate)) {
			// Parse date in default local time
			requestDateFormat.setTimeZone(TimeZone.getDefault());
			try {
				parsedReportDate = requestDateFormat.parse(localReportDate);
			} catch (ParseException e) {
				Logger.error("Unable to parse request date.", e);
				return false;
			}
		}

		// The date is sent either as epoch milliseconds for local midnight of the given day, or as
		// the raw string when it is absent or "all".
		final Object reportDate;
		if (parsedReportDate != null) {
			reportDate = Long.valueOf(parsedReportDate.getTime());
		} else {
			reportDate = localReportDate;
		}

		// Send the web request
		WebServiceInvoker.Invocation<Map<String, Object>> invocation = new WebServiceInvoker.Invocation<Map<String, Object>>() {
			public void setNetworkIsReachable(boolean isReachable) {
			}

			@Override
			public Map<String, Object> invoke() {
				return service.requestReport(type, reportDate);
			}
		};

		// A null result means the call gave up after retrying, and is treated as failure.
		Map<String, Object> results = WebServiceInvokerSupplier.get().invokeWithRetry(invocation);
		boolean success = true;

		// Handle the results
		if (results != null) {
			if (WebServiceUtil.doesContainSOAPError(results)) {
				WebServiceUtil.displaySOAPErrorMessages(results);
				success = false;
			} else {
				// The response maps each report type to an array of report-info maps.
				Map<String, Object[]> reportsByType = (Map<String, Object[]>) results.get(System.getProperty("reportsByTypeKey"));
				String destDirPath = null;
				try {
					// A bad destination aborts before any report is written, and the method
					// returns false without printing the error summary.
					destDirPath = TransportUtil.destinationPathFromProperty();
				} catch (Throwable t) {
					Logger.error("The specified destination path is not valid.", t);
					return false;
				}
				// Both branches save the reports the same way; the XML branch also records the
				// request date, the requester and the status.
				if (XMLUtil.shouldGenerateXML()) {
					XMLUtil.XMLTag reportsTag = new XMLUtil.XMLTag("reports", 1);
					if (reportsByType != null && !reportsByType.isEmpty()) {
						// Format dates in default local time
						DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm z", Locale.US);
						dateFormat.setTimeZone(TimeZone.getDefault());
						for (String reportType : reportsByType.keySet()) {
							XMLUtil.XMLTag reportTypeTag = reportsTag.addChildTag("type");
							reportTypeTag.addAttribute("name", reportType);

							Object[] reportsForType = reportsByType.get(reportType);
							for (Object reportInfoObj : reportsForType) {
								Map<String, ?> reportInfo = (Map<String, ?>) reportInfoObj;

								Number gmtDateRequested = (Number) reportInfo.get(System.getProperty("dateRequestedKey"));
								String requestedBy = (String) reportInfo.get(System.getProperty("requestedByKey"));
								String status = (String) reportInfo.get(System.getProperty("reportStatusKey"));
								String downloadUrl = (String) reportInfo.get(System.getProperty("downloadUrlKey"));
								Map<String, String> reportFile = (Map<String, String>) reportInfo.get(System.getProperty("reportFileKey"));
								String responseMessage = (String) reportInfo.get(System.getProperty("responseMessageKey"));

								// Format date in default local time
								String localDateRequested = dateFormat.format(new Date(gmtDateRequested.longValue()));

								XMLUtil.XMLTag reportTag = reportTypeTag.addChildTag("report");
								reportTag.addAttribute("dateRequested", localDateRequested);
								reportTag.addAttribute("requestedBy", requestedBy);
								reportTag.addAttribute("status", status);

								// Inline content takes priority over a URL; when neither is
								// present, the server's message is shown instead.
								if (reportFile != null) {
									String filePath = extractReportToFile(destDirPath, reportFile);
									if (filePath != null) {
										reportTag.addAttribute("downloadedFile", filePath);
									}
								} else if (downloadUrl != null) {
									String filePath = downloadReportToFile(destDirPath, downloadUrl);
									if (filePath != null) {
										reportTag.addAttribute("downloadedFile", filePath);
									}
								} else {
									reportTag.addAttribute("message", responseMessage);
								}
							}
						}
					} else {
						Logger.info("There are no available reports from the remote Apple server.");
					}
					// The reports element is printed even when it has no children.
					Application.XMLStream.print(reportsTag.marshall());
				} else {
					Logger.essential(" ");
					if (reportsByType == null || reportsByType.isEmpty()) {
						Logger.essential("There are no available reports from the remote Apple server.");
					} else {
						for (String reportType : reportsByType.keySet()) {

							Object[] reportsForType = reportsByType.get(reportType);
							for (Object reportInfoObj : reportsForType) {
								Map<String, ?> reportInfo = (Map<String, ?>) reportInfoObj;

								String downloadUrl = (String) reportInfo.get(System.getProperty("downloadUrlKey"));
								Map<String, String> reportFile = (Map<String, String>) reportInfo.get(System.getProperty("reportFileKey"));
								String responseMessage = (String) reportInfo.get(System.getProperty("responseMessageKey"));

								if (reportFile != null) {
									String filePath = extractReportToFile(destDirPath, reportFile);
									if (filePath != null) {
										Logger.essential("Report download success: " + filePath);
									}
								} else if (downloadUrl != null) {
									String filePath = downloadReportToFile(destDirPath, downloadUrl);
									if (filePath != null) {
										Logger.essential("Report download success: " + filePath);
									}
								} else {
									Logger.essential(responseMessage);
								}
							}
						}
					}
				}
			}
		} else {
			success = false;
		}

		if (!success) {
			Application.showNonPackageBasedErrorSummary();
		}

		return success;
	}

	/**
	 * Saves inline report content to the destination and returns its absolute path, or null on any
	 * failure. The file is checked against the expected MD5, and a file that fails the check is
	 * deleted.
	 */
	private String extractReportToFile(String destDirPath, Map<String, String> reportFile) {
		String reportName = reportFile.get(System.getProperty("fileNameKey"));
		String destDirPathPlusReportName = NSPathUtilities.stringByAppendingPathComponent(destDirPath, reportName);
		File reportDestination = new File(destDirPathPlusReportName);
		try {
			// Rejects names such as "../x" whose resolved path falls outside the destination
			// directory.
			if (!isInsideDirectory(destDirPath, reportDestination)) {
				Logger.error("The report name " + reportName + " is not a valid file name.");
				return null;
			}
		} catch (IOException e) {
			Logger.error("An error occurred while saving the report named " + reportName, e);
			return null;
		}
		String expectedChecksum = reportFile.get(System.getProperty("checksummedBlobChecksumKey"));
		String gzipContent = reportFile.get(System.getProperty("checksummedBlobGzipContentKey"));
		if (reportDestination.exists()) {
			Logger.info("The report " + reportName + " already exists in " + destDirPath + ".  It will be deleted before downloading the new one.");
			// If deletion fails, the error is only logged; the FileOutputStream below then
			// truncates the existing file anyway.
			boolean deleted = reportDestination.delete();
			if (!deleted) {
				Logger.error("An error occurred deleting the report " + reportDestination.getPath());
			}
		}
		try {
			FileOutputStream reportFileOut = new FileOutputStream(reportDestination);
			try {
				boolean result = StreamUtil.base64GzipToStream(gzipContent, reportFileOut);
				if (!result) {
					Logger.error("An error occurred while saving the report named " + reportName);
					return null;
				}
			} finally {
				reportFileOut.close();
			}
			byte[] hash = CoreFileUtil.md5(reportDestination);
			String actualChecksum = StringUtil.byteArrayToHexString(hash);
			// Compared ignoring case, since hex digits may come back in either case.
			if (!actualChecksum.equalsIgnoreCase(expectedChecksum)) {
				Logger.error("Checksum of report returned by Apple's web service operation does not match expected checksum.");
				reportDestination.delete();
				return null;
			}
			return reportDestination.getAbsolutePath();
		} catch (FileNotFoundException fnf) {
			Logger.error("An error occurred while saving the report named " + reportName, fnf);
		} catch (NoSuchAlgorithmException e) {
			Logger.error("An error occurred while saving the report named " + reportName, e);
		} catch (IOException e) {
			Logger.error("An error occurred while saving the report named " + reportName, e);
		}
		return null;
	}

	/**
	 * Takes the file name from the last component of the URL path, then applies the same
	 * containment check and delete-before-save steps as extractReportToFile.
	 */
	private String downloadReportToFile(String destDirPath, String downloadUrl) {
		String reportName;
		try {
			URL reportUrl = new URL(downloadUrl);
			String downloadPathFromURL = reportUrl.getPath();
			reportName = NSPathUtilities.lastPathComponent(downloadPathFromURL);
		} catch (MalformedURLException e) {
			Logger.error("The server returned an invalid report download URL: " + downloadUrl, e);
			return null;
		}
		try {
			String destDirPathPlusReportName = NSPathUtilities.stringByAppendingPathComponent(destDirPath, reportName);
			File reportDestination = new File(destDirPathPlusReportName);
			if (!isInsideDirectory(destDirPath, reportDestination)) {
				Logger.error("The report name " + reportName + " is not a valid file name.");
				return null;
			}
			if (reportDestination.exists()) {
				boolean deleted = reportDestination.delete();
				if (!deleted) {
					Logger.error("An error occurred deleting the report " + reportDestination.getPath());
				}
			}
			boolean didSave = FileUtil.saveFileAtURLToDestination(downloadUrl, reportDestination, false);
			if (!didSave) {
				Logger.error("An error occurred while downloading the report named " + reportName);
				return null;
			}
			return reportDestination.getAbsolutePath();
		} catch (FileNotFoundException fnf) {
			Logger.error("An error occurred.  The report named " + reportName + " could not be found.", fnf);
		} catch (IOException ioe) {
			Logger.error("An I/O error occurred while downloading the report named " + reportName, ioe);
		}
		return null;
	}

	/**
	 * Canonicalizes both paths, then walks up from the file's parent to the root. Example: dir
	 * /out with the name ../etc/x resolves to /etc/x, whose parents /etc and / never equal /out,
	 * so the result is false. A null dirPath resolves to the working directory.
	 */
	private static boolean isInsideDirectory(String dirPath, File file) throws IOException {
		File dir = new File(dirPath == null ? "" : dirPath).getCanonicalFile();
		File candidate = file.getCanonicalFile().getParentFile();
		while (candidate != null) {
			// Starting at the parent means a path equal to the directory itself, such as the name
			// ".", is rejected.
			if (candidate.equals(dir)) {
				return true;
			}
			candidate = candidate.getParentFile();
		}
		return false;
	}

	@Override
	public Options getOptions(boolean includeHidden, String modeValue) {
		Options options = new Options();
		options.addOption(new UsernameOption());
		options.addOption(new PasswordOption());
		// The token and header options exist only when hidden options are requested.
		if (includeHidden) {
			options.addOption(new DSTokenOption());
			options.addOption(new Hsa2HeadersOption());
		}
		options.addOptionGroup(OptionHelper.iTCProviderNameVariantsGroup(false));
		options.addOption(new OutputFormatOption());
		options.addOption(new ReportTypeOption());
		options.addOption(new ReportDateOption());
		options.addOption(new DestinationOption(DestinationOption.Variant.Generic));
		return options;
	}
}
