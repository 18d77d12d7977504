/*
 * Flag option defaulting to false whose process always writes "true" or "false" to a system
 * property, even when the flag is absent.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.params.api.ParamCheck;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.apache.commons.cli.CommandLine;

public class IncludeCoverArtOption extends FlagOption {

    public IncludeCoverArtOption() {
        super("includeCoverArt","Download cover art files if set otherwise it defaults to false.", false);
    }

    public boolean getValue(@Nonnull final CommandLine commandLine) {
        ParamCheck.requireNonNull(commandLine, "commandLine");
        // Presence of the flag alone makes the result true; there is no value to parse.
        if (commandLine.hasOption(this.getOpt())) {
            return true;
        }
        return this.getDefaultValue();
    }

    @Override
    public void process(final CommandLine commandLine) {

        // Writes under the configured property name when one was set, otherwise under the option
        // name; for example, an omitted flag with no property name sets "includeCoverArt" to
        // "false".
        Consumer<String> propertySetter = (s) -> {
            if ( StringUtil.stringIsNotNullAndNotEmpty(propertyName) ) {
                System.setProperty(propertyName, s);
            } else {
                System.setProperty(this.getOpt(), s);
            }
        };

        propertySetter.accept(String.valueOf(getValue(commandLine)));
    }

}
