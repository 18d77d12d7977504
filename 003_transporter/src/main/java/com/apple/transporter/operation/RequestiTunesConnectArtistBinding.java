/*
 * Sends an artist binding request to the web service and prints a short summary of the reply. The
 * request is the UTF-8 text of the file named by the requestXML option.
 * ArtistActivationRequestXMLOption registers that option and, during validation, checks that the
 * path names an existing regular file. execute later reads the same path back from the system
 * property with the option's name. The reply map is checked for SOAP errors, and any failure,
 * including an unreadable file, ends with the non-package error summary prepared in
 * preExecuteHook.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.BaseOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OptionValidationException;
import com.apple.transporter.operation.option.Validatable;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;

/**
 * RequestiTunesConnectArtistBinding, the mode that sends an artist binding request to iTunes Connect.
 *
 * The request is read from the UTF-8 encoded XML file given with the requestXML option.
 */
public class RequestiTunesConnectArtistBinding extends Operation
{
    /**
     * Mode name under which this operation is selected.
     */
    public static final String MODE_VALUE = "pingArtistRequest";

    // Return dict keys.
    protected static final String RETURN_DICT__ARTIST_ACTIVATION_STATUS   = "ActivationStatus";
    /**
     * Keys looked up in the map the service returns; RequestedBy and EmailTo are printed only when
     * present, while ActivationStatus is always printed on success.
     */
    protected static final String RETURN_DICT__ARTIST_ACTIVATION_REQUESTED_BY = "RequestedBy";
    protected static final String RETURN_DICT__ARTIST_ACTIVATION_EMAIL_TO = "EmailTo";

    public RequestiTunesConnectArtistBinding(WebService webService)
    {
        super(webService);
    }

    @Override
    public boolean requiresAuthentication()
    {
        return true;
    }

    @Override
    public void preExecuteHook()
    {
        // Prepares the shared collector for non-package modes, the same kind of summary that
        // execute shows through showNonPackageBasedErrorSummary on failure.
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
    }

    @Override
    public boolean execute()
    {
        // The file is opened and read inside invoke, so every call the invoker makes to invoke
        // reads it afresh; the resulting map, or null, decides success below.
        Map<String, Object> resultsMap =
                WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>()
                {
                    public void setNetworkIsReachable(boolean isReachable)
                    {}

                    @Override
                    public Map<String, Object> invoke()
                    {
                        FileInputStream fis = null;
                        try
                        {
                            // Reads the path from the requestXML system property, which has the
                            // same name as the option validated earlier, and resolves it with the
                            // same FileUtil call that validate uses.
                            fis = new FileInputStream(FileUtil.absolutePathForPath(System.getProperty("requestXML")));
                            String requestXmlString = IOUtils.toString(fis, StandardCharsets.UTF_8);
                            return service.requestiTunesConnectArtistBinding(requestXmlString);
                        }
                        catch (IOException e)
                        {
                            // Returning null instead of throwing makes execute treat an unreadable
                            // file like a missing reply: didSucceed becomes false and the error
                            // summary is shown.
                            Logger.error("Failed to open XML file", e);
                            return null;
                        }
                        finally
                        {
                            // fis stays null when the constructor throws, so only a stream that
                            // was opened is closed; an exception while closing is ignored because
                            // the result is already decided.
                            if (fis != null)
                            {
                                try
                                {
                                    fis.close();
                                }
                                catch (IOException x)
                                {}
                            }
                        }
                    }
                });
        // didSucceed ends false when the map is null or carries a SOAP error; only the remaining
        // case reaches the summary below, so resultsMap is non-null there.
        boolean didSucceed = true;
        if (resultsMap != null)
        {
            // Be sure to show a descriptive error when SOAP errors come back from the server
            if (WebServiceUtil.doesContainSOAPError(resultsMap))
            {
                WebServiceUtil.displaySOAPErrorMessages(resultsMap);
                didSucceed = false;
            }
        }
        else
        {
            didSucceed = false;
        }

        if (!didSucceed)
        {
            Application.showNonPackageBasedErrorSummary();
        }
        else
        {
            Logger.essential("\n\nRequest Summary\n");
            // If the status key is absent, string concatenation prints the word null rather than
            // failing.
            Logger.essential("Request status: " + resultsMap.get(RETURN_DICT__ARTIST_ACTIVATION_STATUS));
            String requestedBy = (String) resultsMap.get(RETURN_DICT__ARTIST_ACTIVATION_REQUESTED_BY);
            if (requestedBy != null)
            {
                Logger.essential("Requested by  : " + requestedBy);
            }

            String requestEmailTo = (String) resultsMap.get(RETURN_DICT__ARTIST_ACTIVATION_EMAIL_TO);
            if (requestEmailTo != null)
            {
                Logger.essential("Request email : " + requestEmailTo);
            }
        }

        return didSucceed;
    }

    @Override
    public Options getOptions(boolean showClientSideSCSpecificOptions, String modeValue)
    {
        Options options = new Options();
        OptionHelper.addAuthenticationOptions(options, false, showClientSideSCSpecificOptions);

        // The option calls setRequired(true), so commons-cli reports it as missing when a command
        // line omits it.
        options.addOption(new ArtistActivationRequestXMLOption());

        return options;
    }

    public static class ArtistActivationRequestXMLOption extends BaseOption implements Validatable
    {
        private static final long serialVersionUID = -8092491658590421827L;

        public static final String NAME = "requestXML";

        public ArtistActivationRequestXMLOption() throws IllegalArgumentException
        {
            super(NAME,
                  true,
                  "Specifies a path to the XML file describing the artist activation request. The file must be encoded in UTF-8.");
            setRequired(true);
        }

        @Override
        public void validate(CommandLine commandLine) throws OptionValidationException
        {
            try
            {
                // FileUtil.absolutePathForPath can throw IOException while resolving the path;
                // that exception is rethrown as an OptionValidationException carrying the same
                // message.
                String absolutePath = FileUtil.absolutePathForPath(commandLine.getOptionValue(getOpt()));
                File file = new File(absolutePath);
                // Both checks are needed: a directory exists but is not a file, so it is rejected
                // as well.
                if (!(file.exists() && file.isFile()))
                {
                    throw new OptionValidationException(getOpt() + " parameter must specify an existing XML file.");
                }
            }
            catch (IOException ioe)
            {
                throw new OptionValidationException(ioe.getMessage());
            }
        }
    }
}
