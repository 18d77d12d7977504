package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.AccountTypeOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OutputFormatOption;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Options;

/**
 * Class which defines an operation which retrieves the long and short names of each available provider and returns
 * them as a list.
 */
public class LookupProvider extends Operation {
    /**
     * The value which identifies the mode we can handle.
     */
    public static final String MODE_VALUE = "provider";

    /**
     * Instantiate an operation object that provides functionality for the {@code provider} mode.
     *
     * @param service The web service object which handles raw web service interaction.
     */
    public LookupProvider(WebService service) {
        super(service);
    }

    /**
     * The {@code providers} webservice command method requires authentication.
     */
    @Override public boolean requiresAuthentication() {
        return true;
    }

    /**
     * Do any tasks that are necessary prior to execution.
     */
    @Override public void preExecuteHook() {
        // Display a message that this mode was selected.
        Logger.info("Provider mode selected.");
    }

    /**
     * Perform the operation associated with this mode.
     *
     * @return If true, the operation completed successfully, or false upon error.
     */
    @Override public boolean execute() {
        Logger.info("Performing providers request ...");

        try {

            // The providers call runs through the retry invoker, so it may be sent more than once
            // for a single execute().
            @SuppressWarnings("unchecked") Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
                // This method is not part of the Invocation interface shown here and nothing calls
                // it.
                public void setNetworkIsReachable(boolean isReachable) {
                    // ignored
                }

                @Override public Map<String, Object> invoke() {
                    return service.providersOperation(Application.shouldHidePassword());
                }
            });

            if (returnValue == null) {
                Logger.logUnnecessaryError("Unable to retrieve providers list.");
                return false;
            }

            if (WebServiceUtil.doesContainSOAPError(returnValue)) {
                Logger.logUnnecessaryError("An error occurred while retrieving the providers list.");
                WebServiceUtil.displaySOAPErrorMessages(returnValue);
                return false;
            }

            // Sort the list of provider long names in alphabetical order.
            String [] providerList = returnValue.keySet().toArray(new String [0]);
            // Arrays.asList wraps the array without copying, so sorting the list already sorts
            // providerList in place; the copy back writes the same order again.
            List<String> providerListAsListObj = Arrays.asList(providerList);
            Collections.sort(providerListAsListObj);
            Object[] temp = providerListAsListObj.toArray();
            System.arraycopy(temp, 0, providerList, 0, temp.length);

            // Determine if we should spit out regular output or output that is in XML format.
            if (providerList == null) {
                Logger.error("No provider names were received from the remote Apple server.");
                return false;
            } else {
                if (XMLUtil.shouldGenerateXML()) {

                    XMLUtil.XMLTag tag = new XMLUtil.XMLTag("provider_list", 1);
                    for (int i = 0; i < providerList.length; i++) {
                        String aProviderName = providerList[i];
                        String aProviderShortName = (String)returnValue.get(providerList[i]);
                        XMLUtil.XMLTag providerTag = tag.addChildTag("provider");
                        // Numbers start at 1 and follow the sorted long-name order.
                        providerTag.addChildTag("number").setText(String.valueOf(i + 1));
                        providerTag.addChildTag("long_name").setText(aProviderName);
                        providerTag.addChildTag("short_name").setText(aProviderShortName);
                    }
                    Application.XMLStream.print(tag.marshall());
                } else {
                    // Display the list of providers in Sort-Long-Name order.
                    Logger.essential(" ");
                    Logger.essential("Provider listing:");
                    String longNameHeader = "- Long Name -";
                    String shortNameHeader = "- Short Name -";
                    // The long-name column width is the longest name, but at least the header
                    // width, so the header always fits.
                    int longestProviderNameLength = longNameHeader.length(); // init with length of "- Long Name -"
                    for (int i = 0; i < providerList.length; i++) {
                        int tempLength = providerList[i].length();
                        if (tempLength > longestProviderNameLength) {
                            longestProviderNameLength = tempLength;
                        }
                    }
                    // The index column is as wide as the largest index plus two spaces; for
                    // example 120 providers give 3 digits plus 2, so a width of 5.
                    String numberAsString = String.valueOf(providerList.length);
                    int numberLength = numberAsString.length();
                    int numberLengthPlusTwoSpaces = numberLength + 2;
                    int longestProviderNameLengthPlusTwoSpaces = longestProviderNameLength + 2;
                    // A null string is padded into a blank header cell with the same width as the
                    // index column.
                    String blankNumberHeader = TransportUtil.appendSpacesToStringToReachLength(null, numberLengthPlusTwoSpaces);
                    String longNameHeaderWithSpaces = TransportUtil.appendSpacesToStringToReachLength(longNameHeader, longestProviderNameLengthPlusTwoSpaces);
                    String headerOutput = blankNumberHeader + longNameHeaderWithSpaces + shortNameHeader;
                    Logger.essential(headerOutput);
                    for (int i = 0; i < providerList.length; i++) {
                        String indexAsString = String.valueOf(i + 1);
                        String indexWithSpaces = TransportUtil.appendSpacesToStringToReachLength(indexAsString, numberLengthPlusTwoSpaces);
                        String longNameWithSpaces = TransportUtil.appendSpacesToStringToReachLength(providerList[i], longestProviderNameLengthPlusTwoSpaces);
                        String shortName = (String)returnValue.get(providerList[i]);
                        String lineOutput = indexWithSpaces + longNameWithSpaces + shortName;
                        Logger.essential(lineOutput);
                    }
                }
                return true;
            }
        } catch (Throwable t) {
            Logger.error("Error occurred while retrieving the provider shortnames.", t);
            return false;
        }
    }

    /**
     * Get the permissible options for this operation.
     *
     * @param includeHidden If true, hidden options should be included.
     * @param modeValue The mode associated with this object.
     * @return Returns a set of the permissible options.
     */
    @Override public Options getOptions(boolean includeHidden, String modeValue) {
        Options options = new Options();

        // Add all of the options for a valid username/password authentication.
        OptionHelper.addUsernameAndPasswordAuthenticationOptions(options, true, includeHidden);

        // Add the -type option.
        options.addOption(new AccountTypeOption(false));

        // If hidden options should be included, then add the ones that are supported.
        if (includeHidden) {
            options.addOption(new OutputFormatOption()); // -outputFormat option
        }

        return options;
    }
}
