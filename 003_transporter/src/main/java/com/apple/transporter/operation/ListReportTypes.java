/*
 * Lists the report type names returned by the web service's listReportTypes call, either as a
 * report_types XML element printed to the XML stream or as plain log lines. The call goes through
 * the retrying invoker; a null result or a map carrying SOAP errors counts as failure and triggers
 * the non-package-based error summary. The map key for the type list is read from the
 * reportTypesKey system property at run time, not fixed in code.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.DSTokenOption;
import com.apple.transporter.operation.option.Hsa2HeadersOption;
import com.apple.transporter.operation.option.ItcProviderNameOption;
import com.apple.transporter.operation.option.OutputFormatOption;
import com.apple.transporter.operation.option.PasswordOption;
import com.apple.transporter.operation.option.UsernameOption;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.cli.Options;

public class ListReportTypes extends Operation
{
	public static final String MODE_VALUE = "listReportTypes";

	public ListReportTypes(final WebService webService)
	{
		super(webService);
	}

	@Override
	public boolean execute()
	{
		// The error collector is armed at the start of execute itself, since this class does not
		// override preExecuteHook.
		ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();

		// The result is cast without checking, so any map shape mismatch shows up only when its
		// values are read below.
		Map<String, Object> results = (Map<String, Object>)WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
			@Override
			public Map invoke()
			{
				return service.listReportTypes();
			}
		});
		boolean success = true;
		if (results != null) {
			if (WebServiceUtil.doesContainSOAPError(results)) {
				WebServiceUtil.displaySOAPErrorMessages(results);
				success = false;
			} else {
				// Each element is later cast to String, so a non-String entry throws
				// ClassCastException, which execute does not catch.
				final Object[] reportTypes = (Object[])results.get(System.getProperty("reportTypesKey"));
				DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm z", Locale.US);
				dateFormat.setTimeZone(TimeZone.getDefault());
				if (XMLUtil.shouldGenerateXML()) {
					XMLUtil.XMLTag reportsTag = new XMLUtil.XMLTag("report_types", 1);
					// With no types, XML mode logs the notice at info level but still prints an
					// empty report_types element.
					if (reportTypes == null || reportTypes.length == 0) {
						Logger.info("There are no available report types from the remote Apple server.");
					} else {
						for (Object reportType : reportTypes) {
							XMLUtil.XMLTag reportTypeTag = reportsTag.addChildTag("type");
							reportTypeTag.addAttribute("name", (String)reportType);
						}
					}
					// Printed in every XML case, including the empty one.
					Application.XMLStream.print(reportsTag.marshall());
				} else {
					// A blank line separates the listing from earlier output in text mode.
					Logger.essential(" ");
					if (reportTypes == null || reportTypes.length == 0) {
						Logger.essential("There are no available report types from the remote Apple server.");
					} else {
						Logger.essential("Available Report Types:");
						for (Object reportType : reportTypes) {
							Logger.essential((String)reportType);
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
		// DS token and HSA2 header options are offered only when hidden options are requested.
		if (includeHidden) {
			options.addOption(new DSTokenOption());
			options.addOption(new Hsa2HeadersOption());
		}
		ItcProviderNameOption iTCProviderName = new ItcProviderNameOption();
		// The provider name is made optional for this mode.
		iTCProviderName.setRequired(false);
		options.addOption(iTCProviderName);
		options.addOption(new OutputFormatOption());
		return options;
	}
}
