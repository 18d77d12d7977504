/*
 * Declares the message language option, whose name comes from OptionName.MessageLanguage; optValue
 * reads its value from the system property of that name.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

import org.apache.commons.cli.CommandLine;

public class MessageLanguageOption extends BaseOption implements Validatable {
    private static final long serialVersionUID = -7925636459531102544L;

    public static final String NAME = OptionName.MessageLanguage.getPropertyKey();

    public MessageLanguageOption() {
        super(NAME, true,
             "The language or locale code for the language that you would like to receive messages in.");
    }

    public static Optional<String> optValue() {
        return SysProps.getString(NAME);
    }

    @Override
    public void validate(final CommandLine commandLine) throws OptionValidationException {
        // Only presence is enforced, and only when the option is required; the value is not
        // checked against known languages or locales.
        if (isRequired() && !commandLine.hasOption(getOpt())) {
            throw new OptionValidationException(getOpt() + " is required.");
        }
    }
}
