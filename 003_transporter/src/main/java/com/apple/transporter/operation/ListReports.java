/*
 * Lists previously requested reports, grouped by report type, from the web service's listReports
 * call, showing for each report when it was requested, who requested it and its status. XML mode
 * nests report elements under type elements in a reports element; text mode gathers all rows first
 * so that it can size each column and then prints an aligned table. The result map keys come from
 * the system properties reportsByTypeKey, dateRequestedKey, requestedByKey and reportStatusKey.
 * The mode requires authentication, and preExecuteHook arms the shared error collector that
 * execute's failure summary relies on.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.DSTokenOption;
import com.apple.transporter.operation.option.Hsa2HeadersOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OutputFormatOption;
import com.apple.transporter.operation.option.PasswordOption;
import com.apple.transporter.operation.option.UsernameOption;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.cli.Options;

public class ListReports extends Operation
{
	// class constants

	public static final String MODE_VALUE = "listReports";

	// constructors

	public ListReports(final WebService webService)
	{
		super(webService);
	}

	// instance methods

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
		Map<String, Object> results = (Map<String, Object>)WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
			// Network reachability changes are ignored for this call.
			public void setNetworkIsReachable(boolean isReachable)
			{
			}
			@Override
			public Map invoke()
			{
				return service.listReports();
			}
		});
		boolean success = true;
		if (results != null) {
			// A map with SOAP errors has its messages shown and counts as failure; a null result
			// further down also counts as failure.
			if (WebServiceUtil.doesContainSOAPError(results)) {
				WebServiceUtil.displaySOAPErrorMessages(results);
				success = false;
			} else {
				// Expected shape: report type name mapped to an array of per-report maps. Nothing
				// checks this cast, so a different shape fails only when read below.
				final Map<String, Object[]> reportsByType = (Map<String, Object[]>)results.get(System.getProperty("reportsByTypeKey"));
				// Request dates arrive as epoch milliseconds and are shown in the JVM's default
				// zone; for example 0 ms with a UTC default zone formats as 01/01/1970 00:00 UTC.
				DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm z", Locale.US);
				dateFormat.setTimeZone(TimeZone.getDefault());
				if (XMLUtil.shouldGenerateXML()) {
					XMLUtil.XMLTag reportsTag = new XMLUtil.XMLTag("reports", 1);
					if (reportsByType == null || reportsByType.isEmpty()) {
						Logger.info("There are no available reports from the remote Apple server.");
					} else {
						for (String reportType : reportsByType.keySet()) {
							XMLUtil.XMLTag reportTypeTag = reportsTag.addChildTag("type");
							reportTypeTag.addAttribute("name", reportType);
							Object[] reportsForType = reportsByType.get(reportType);
							for (Object reportInfoObj : reportsForType) {
								Map<String, Object> reportInfo = (Map<String, Object>)reportInfoObj;
								// longValue is called with no null check, so every report entry
								// must carry a date.
								Number gmtDateRequested = (Number)reportInfo.get(System.getProperty("dateRequestedKey"));
								String requestedBy = (String)reportInfo.get(System.getProperty("requestedByKey"));
								// Only a missing requester is replaced; status is used as
								// returned.
								if (null == requestedBy) {
									requestedBy = "N/A";
								}
								String status = (String)reportInfo.get(System.getProperty("reportStatusKey"));
								String localDateRequested = dateFormat.format(new Date(gmtDateRequested.longValue()));
								XMLUtil.XMLTag reportTag = reportTypeTag.addChildTag("report");
								reportTag.addAttribute("dateRequested", localDateRequested);
								reportTag.addAttribute("requestedBy", requestedBy);
								reportTag.addAttribute("status", status);
							}
						}
					}
					Application.XMLStream.print(reportsTag.marshall());
				} else {
					Logger.essential(" ");
					if (reportsByType == null || reportsByType.isEmpty()) {
						Logger.essential("There are no available reports from the remote Apple server.");
					} else {
						Logger.essential("Report Listing:");
						String dateRequestedHeader = "Date Requested";
						String requestedByHeader = "Requested By";
						String reportTypeHeader = "Report Type";
						String statusHeader = "Status";
						// Widths start at the header lengths so no header is ever cut. For example
						// "Status" has 6 characters; a status of "Completed" widens that column to
						// 9, and "Status" is then padded with 3 spaces.
						int longestDateRequestedLength = dateRequestedHeader.length();
						int longestRequestedByLength = requestedByHeader.length();
						int longestReportTypeLength = reportTypeHeader.length();
						int longestStatusLength = statusHeader.length();
						// Rows are held until every report has been scanned, because the column
						// widths must be known before the first line is printed.
						List<List<String>> reportRows = new ArrayList<List<String>>();
						for (String reportType : reportsByType.keySet()) {
							Object[] reportsForType = reportsByType.get(reportType);
							for (Object reportInfoObj : reportsForType) {
								Map<String, Object> reportInfo = (Map<String, Object>)reportInfoObj;
								Number gmtDateRequested = (Number)reportInfo.get(System.getProperty("dateRequestedKey"));
								String requestedBy = (String)reportInfo.get(System.getProperty("requestedByKey"));
								if (null == requestedBy) {
									requestedBy = "N/A";
								}
								String status = (String)reportInfo.get(System.getProperty("reportStatusKey"));
								String localDateRequested = dateFormat.format(new Date(gmtDateRequested.longValue()));
								// The order date, requester, type, status must match the header
								// order and the row.get(0..3) indexes used when printing.
								List<String> row = new ArrayList<String>(4);
								row.add(localDateRequested);
								row.add(requestedBy);
								row.add(reportType);
								row.add(status);
								longestDateRequestedLength = Math.max(longestDateRequestedLength, localDateRequested.length());
								longestRequestedByLength = Math.max(longestRequestedByLength, requestedBy.length());
								longestReportTypeLength = Math.max(longestReportTypeLength, reportType.length());
								// status.length() needs a non-null status, so a report missing its
								// status throws here in text mode.
								longestStatusLength = Math.max(longestStatusLength, status.length());
								reportRows.add(row);
							}
						}
						// Columns are padded to the widest value seen and joined with " | ",
						// giving one aligned header line followed by one line per report.
						Logger.essential(
								TransportUtil.appendSpacesToStringToReachLength(dateRequestedHeader, longestDateRequestedLength) + " | " +
								TransportUtil.appendSpacesToStringToReachLength(requestedByHeader, longestRequestedByLength) + " | " +
								TransportUtil.appendSpacesToStringToReachLength(reportTypeHeader, longestReportTypeLength) + " | " +
								TransportUtil.appendSpacesToStringToReachLength(statusHeader, longestStatusLength)
						);
						for (List<String> row : reportRows) {
							Logger.essential(
									TransportUtil.appendSpacesToStringToReachLength(row.get(0), longestDateRequestedLength) + " | " +
									TransportUtil.appendSpacesToStringToReachLength(row.get(1), longestRequestedByLength) + " | " +
									TransportUtil.appendSpacesToStringToReachLength(row.get(2), longestReportTypeLength) + " | " +
									TransportUtil.appendSpacesToStringToReachLength(row.get(3), longestStatusLength)
							);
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

	@Override
	public Options getOptions(final boolean includeHidden, final String modeValue)
	{
		Options options = new Options();
		options.addOption(new UsernameOption());
		options.addOption(new PasswordOption());
		// Provider name variants are offered as a group; the false argument is passed through to
		// OptionHelper.
		options.addOptionGroup(OptionHelper.iTCProviderNameVariantsGroup(false));
		if (includeHidden) {
			// DS token and HSA2 header options are added only when hidden options are requested.
			options.addOption(new DSTokenOption());
			options.addOption(new Hsa2HeadersOption());
		}
		options.addOption(new OutputFormatOption());
		return options;
	}
}
