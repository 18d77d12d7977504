/*
 * Lists encoding house users and writes the result as XML, and defines the options this mode
 * accepts. execute readies the shared error collector and asks the web service for the list
 * through the retrying invoker. It then takes a base64, gzipped string out of the reply, unpacks
 * it and hands it to the XML writer. A null reply, a SOAP error, or an I/O failure while unpacking
 * or writing counts as failure and shows the error summary; on success nothing extra is logged.
 */
package com.apple.transporter.operation.ehusercrud;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.Operation;
import com.apple.transporter.operation.option.BaseOption;
import com.apple.transporter.operation.option.DSTokenOption;
import com.apple.transporter.operation.option.Hsa2HeadersOption;
import com.apple.transporter.operation.option.PasswordOption;
import com.apple.transporter.operation.option.TrueFalseOption;
import com.apple.transporter.operation.option.UsernameOption;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.cli.Options;

public class EncodingHouseUserList extends Operation {
    public static final String MODE_VALUE = "encodingHouseUserList";

    public EncodingHouseUserList(final WebService service) {
        super(service);
    }

    @Override
    public boolean execute() {
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();

        final Map returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
            public void setNetworkIsReachable(boolean isReachable) {
            }

            @Override
            public Map invoke() {
                // Boolean.getBoolean is true only when the includeInactive system property equals
                // "true", ignoring case; an unset or different value means active users only.
                return service.listEncodingHouseUsers(Boolean.getBoolean("includeInactive"));
            }
        });

        boolean success = true;
        if (returnValue != null) {
            if (WebServiceUtil.doesContainSOAPError(returnValue)) {
                WebServiceUtil.displaySOAPErrorMessages(returnValue);
                success = false;
            } else {
                try {
                    // The key under which the list sits is itself read from the
                    // encodingHouseUsersKey system property rather than fixed in this class.
                    String base64GzippedResults = (String) returnValue.get(System.getProperty("encodingHouseUsersKey"));

                    // A reply with no value under that key writes nothing but still counts as
                    // success.
                    if (base64GzippedResults != null) {
                        String unzippedResults = StreamUtil.base64GzipToString(base64GzippedResults);
                        XMLUtil.writeXML(unzippedResults);
                    }
                } catch (IOException e) {
                    // Problems while decoding or writing surface as IOException; they are logged
                    // and turn the run into a failure.
                    Logger.error("Failure extracting encoding house user list results", e);
                    success = false;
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
    public Options getOptions(final boolean includeHidden, final String modeValue) {
        Options options = new Options();

        options.addOption(new UsernameOption());
        options.addOption(new PasswordOption());

        // The dstoken and hsa2headers options are only offered when hidden options are included
        if (includeHidden) {
            options.addOption(new DSTokenOption());
            options.addOption(new Hsa2HeadersOption());
        }

        final BaseOption includeInactiveOption = new TrueFalseOption("includeInactive", "If true the list of encoding house users will include " +
                "inactive users as well as active users.");
        options.addOption(includeInactiveOption);

        return options;
    }
}
