/*
 * Deletes an encoding house user through the web service, reports whether it worked, and lists the
 * options the delete mode takes. execute readies the shared error collector and runs the delete
 * call under the retrying invoker. A null reply, or a reply with a SOAP error, counts as failure
 * and prints the error summary; a clean reply logs a success line.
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
import com.apple.transporter.operation.option.PasswordOption;
import com.apple.transporter.operation.option.UsernameOption;

import java.util.Map;

import org.apache.commons.cli.Options;

public class EncodingHouseUserDelete extends Operation {
    public static final String MODE_VALUE = "encodingHouseUserDelete";

    public EncodingHouseUserDelete(final WebService service) {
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
                // The address comes from the email system property, read inside invoke so each
                // retry reads it again; if the property is unset, null is passed.
                return service.deleteEncodingHouseUser(System.getProperty("email"));
            }
        });

        // Failure has two causes here: no reply, or a reply flagged with a SOAP error, whose
        // messages are displayed before the summary.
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
            Logger.essential("\n\nEncoding house user was successfully deleted.");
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

        // Unlike the add mode, username and password are plain options here, and only the email is
        // marked required.
        final BaseOption emailOption = new BaseOption("email", true, "The email address of the user to delete.");
        emailOption.setRequired(true);
        options.addOption(emailOption);

        return options;
    }
}
