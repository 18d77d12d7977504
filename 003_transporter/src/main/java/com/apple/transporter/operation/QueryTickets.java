/*
 * Runs the ticket query through the retrying invoker and writes the decoded result as XML.
 * preExecuteHook sets up error collection for non-package-based modes, and postExecuteHook shows
 * the collected summary when execute reports failure, so the two hooks bracket execute.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.VendorIdOption;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.cli.Options;

public class QueryTickets
  extends Operation
{
  public static final String MODE_VALUE = "queryTickets";

  public QueryTickets(WebService service)
  {
    super(service);
  }

  public boolean requiresAuthentication()
  {
    return true;
  }

  public void preExecuteHook()
  {
    ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
  }

  public boolean execute()
  {
    // There is no catch around this call; only the IOException from decoding below is handled.
    Map results = (Map)WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>()
    {
      public void setNetworkIsReachable(boolean isReachable)
      {
      }

      public Map invoke()
      {
	return QueryTickets.this.service.queryTickets();
      }
    });
    // Becomes false on a null reply, a SOAP error or a decode failure. A reply without the tickets
    // entry still counts as success and writes nothing.
    boolean success = true;
    if (results != null)
    {
      if (WebServiceUtil.doesContainSOAPError(results))
      {
	WebServiceUtil.displaySOAPErrorMessages(results);
	success = false;
      }
      else
	try
	{
	  // The key comes from the contentTicketsKey system property. The value is base64 of gzip data
	  // and is decoded to a string before being written.
	  String base64Tickets = (String)results.get(System.getProperty("contentTicketsKey"));
	  if (base64Tickets != null)
	  {
	    String ticketsXml = StreamUtil.base64GzipToString(base64Tickets);
	    XMLUtil.writeXML(ticketsXml);
	  }
	}
	catch (IOException e)
	{
	  Logger.error("Failure extracting ticket query results", e);
	  success = false;
	}
    }
    else {
      success = false;
    }
    return success;
  }

  public void postExecuteHook(boolean wasSuccessful, Optional<Exception> optException, boolean exceptionAlreadyLogged)
  {
    if (!wasSuccessful) {
      Application.showNonPackageBasedErrorSummary();
    }
  }

  public Options getOptions(boolean includeHidden, String modeValue)
  {
    Options options = new Options();
    OptionHelper.addAuthenticationOptions(options, false, includeHidden);
    options.addOptionGroup(OptionHelper.appleIdOrVendorIdOptionGroup(false, AppleIdOption.Variant.QueryTickets, VendorIdOption.Variant.QueryTickets));
    return options;
  }
}
