/*
 * Defines the errorLogs directory option. Validation reads the path from the logger's property,
 * checks that it is a usable directory and then stores it as the error logs path.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.util.TransportUtil;

import org.apache.commons.cli.CommandLine;

public class ErrorLogDestinationOption extends BaseOption implements Validatable {

    private static final long serialVersionUID = -3121134703727099363L;

    public static final String NAME = "errorLogs";

    public ErrorLogDestinationOption() throws IllegalArgumentException {
        super(
                ErrorLogDestinationOption.NAME,
                true,
                "The -errorLogs option specifies the directory where log files for failed uploads should be created."
        );
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        String destPath;
        try {
            destPath = Logger.errorLogsPathFromProperty();
        } catch (Exception e) {
            // A failure to read the path and a path that fails the directory check give the same
            // message.
            throw new OptionValidationException("The specified error logs directory is not valid.");
        }

        boolean isValidDir = TransportUtil.validateDirectoryPath(destPath, true);
        if (!isValidDir) {
            throw new OptionValidationException("The specified error logs directory is not valid.");
        }

        // Only reached once the directory check has passed, so the logger never gets a rejected
        // path; validation must run for the setting to take effect.
        Logger.setErrorLogsPath(destPath);
    }
}
