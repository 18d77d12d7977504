/*
 * Defines the eventFile option, which takes a path, and points its propertyName at the event
 * logger's file key. Validation runs the writability check only when the option was given, and
 * turns an IOException into a validation error carrying its message.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.api.EventLogger;
import com.apple.transporter.core.api.WritableFileOption;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;

public class EventFileOption extends AbstractFileOption implements Validatable, WritableFileOption {

    private static final long serialVersionUID = 8576905858688621917L;

    public EventFileOption() throws IllegalArgumentException {
        super("eventFile",
              true,
              "The -eventFile option specifies either the full path to the xml event file.",
              false);
        this.propertyName = EventLogger.EVENT_LOGGER_FILE_KEY;
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        if (commandLine.hasOption(getOpt())) {
            try {
                requireWritable();
            } catch (IOException iox) {
                throw new OptionValidationException(iox.getMessage());
            }
        }
    }
}
