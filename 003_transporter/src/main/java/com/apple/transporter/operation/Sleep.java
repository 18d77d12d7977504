/*
 * Asks the web service to perform its sleep operation and reports whether the call came back
 * without errors. execute delegates to executeSleep and shows the non-package error summary on
 * failure, using the error collection set up in preExecuteHook.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.NumericOption;
import com.apple.transporter.operation.option.OptionHelper;

import java.util.Map;

import org.apache.commons.cli.Options;

public class Sleep extends Operation
{

    public static final String MODE_VALUE = "sleep";

    public Sleep(WebService webService)
    {
        super(webService);
    }

    /**
     * Returns true only when the invoker yields a non-null map without a SOAP error; a null reply,
     * a SOAP error or any Throwable gives false.
     */
    private boolean executeSleep()
    {
        Logger.info("Performing sleep request ...");

        try
        {
            Logger.info("Asking Apple's web service to sleep ...");
            Map<String, Object> returnValue = WebServiceInvokerSupplier.get()
                    .invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>()
            {
                public void setNetworkIsReachable(boolean isReachable)
                {}

                @Override
                public Map<String, Object> invoke()
                {
                    return service.sleepOperation(Application.shouldHidePassword());
                }
            });

            if (returnValue == null)
            {
                Logger.logUnnecessaryError("Unable to perform the sleep request.");
                return false;
            }
            else if (WebServiceUtil.doesContainSOAPError(returnValue))
            {
                // For a SOAP error, both the generic message and the server's own SOAP messages
                // are logged.
                Logger.logUnnecessaryError("Unable to perform the sleep request.");
                WebServiceUtil.displaySOAPErrorMessages(returnValue);
                return false;
            }
            else
            {
                Logger.essential("\n\nSuccessfully performed the sleep operation.");
                return true;
            }
        }
        catch (Throwable t)
        {
            // Catching Throwable means runtime exceptions and errors from the invocation reach
            // execute as false rather than propagating.
            Logger.error("Error occurred while performing the sleep operation.", t);
            return false;
        }
    }

    @Override
    public boolean requiresAuthentication()
    {
        return true;
    }

    @Override
    public void preExecuteHook()
    {
        Logger.info("Sleep mode selected.");

        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
    }

    @Override
    public boolean execute()
    {
        boolean wasSuccessful = false;

        wasSuccessful = executeSleep();

        if (!wasSuccessful)
        {
            Application.showNonPackageBasedErrorSummary();
        }

        return wasSuccessful;
    }

    @Override
    public Options getOptions(boolean showHidden, String modeValue)
    {
        Options options = new Options();

        OptionHelper.addAuthenticationOptions(options, true, showHidden);

        // Adds a numeric option named seconds through an empty anonymous subclass of
        // NumericOption.
        options.addOption(new NumericOption("seconds")
        {
        });

        return options;
    }
}
