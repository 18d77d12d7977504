/*
 * Sends a request to add an encoding house user, reports the outcome, and defines the command-line
 * options this mode accepts. execute prepares the shared error collector and calls the web service
 * through the retrying invoker. A null reply, or a reply that carries a SOAP error, counts as
 * failure and shows the error summary; otherwise a success message is logged. getOptions builds a
 * required group in which the username and the encoding house option exclude each other, and adds
 * a password option and a required email option.
 */
package com.apple.transporter.operation.ehusercrud;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.Operation;
import com.apple.transporter.operation.option.BaseOption;
import com.apple.transporter.operation.option.DSTokenOption;
import com.apple.transporter.operation.option.Hsa2HeadersOption;
import com.apple.transporter.operation.option.OptionValidationException;
import com.apple.transporter.operation.option.PasswordOption;
import com.apple.transporter.operation.option.UsernameOption;

import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class EncodingHouseUserAdd extends Operation {
    public static final String MODE_VALUE = "encodingHouseUserAdd";

    public EncodingHouseUserAdd(final WebService service) {
        super(service);
    }

    @Override
    public boolean execute() {
        // This runs before the call so that errors from the request are gathered for the summary
        // shown on failure.
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();

        final Map returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
            public void setNetworkIsReachable(boolean isReachable) {
            }

            @Override
            public Map invoke() {
                return service.createEncodingHouseUserAddRequest();
            }
        });

        // Starts true and is cleared by either failure case: no reply at all, or a reply holding a
        // SOAP error, whose messages are printed first.
        boolean success = true;
        if (returnValue != null) {
            if (WebServiceUtil.doesContainSOAPError(returnValue)) {
                WebServiceUtil.displaySOAPErrorMessages(returnValue);
                success = false;
            }
        } else {
            success = false;
        }

        if (!success) {
            Application.showNonPackageBasedErrorSummary();
        } else {
            Logger.essential("\n\nNew encoding house user request was successful.");
        }

        return success;
    }

    @Override
    public Options getOptions(final boolean includeHidden, final String modeValue) {
        Options options = new Options();

        OptionGroup usernameOptionGroup = new OptionGroup();
        // A required Commons CLI group means exactly one member must appear, so the user gives
        // either the username or the encoding house, never both and never neither.
        usernameOptionGroup.setRequired(true);

        final UsernameOption usernameOption = new UsernameOption() {
            @Override
            public void validate(CommandLine line) throws OptionValidationException {
                if (!line.hasOption("p")) {
                    throw new OptionValidationException("-p must be provided when specifying -u");
                }
            }
        };
        usernameOption.setRequired(false);
        usernameOptionGroup.addOption(usernameOption);

        final PasswordOption passwordOption = new PasswordOption();
        passwordOption.setRequired(false);
        options.addOption(passwordOption);

        // The dstoken and hsa2headers options are only offered when hidden options are included
        if (includeHidden) {
            options.addOption(new DSTokenOption());
            options.addOption(new Hsa2HeadersOption());
        }

        final BaseOption encodingHouseOption = new BaseOption("encodingHouse", true, "The encoding house to which the new user will be added.");
        encodingHouseOption.setRequired(false);
        usernameOptionGroup.addOption(encodingHouseOption);
        options.addOptionGroup(usernameOptionGroup);

        final BaseOption emailOption = new BaseOption("email", true, "The email address of the user to add.");
        emailOption.setRequired(true);
        options.addOption(emailOption);

        return options;
    }
}
