/*
 * Checks the -summaryFile path and, when every check passes, opens the file for writing and hands
 * the writer to Application, so validation itself creates the file. The checks run in order: the
 * path must not be a directory, must not already exist, its parent directory must exist, and that
 * directory must be writable. Any failed check throws OptionValidationException with its own
 * message.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.Application;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.commons.cli.CommandLine;

public class SummaryFileOption extends BaseOption implements Validatable {
    private static final long serialVersionUID = 4990296413420819476L;

    public SummaryFileOption() {
        super("summaryFile", true /*hasArg*/);
    }

    @Override
    public void validate(final CommandLine commandLine) throws OptionValidationException {
        try {
            final String summaryFileWritePath = commandLine.getOptionValue(this.getOpt());
            // The raw value is resolved to an absolute path through FileUtil before any File
            // checks are made.
            final File writePathFile = new File(FileUtil.absolutePathForPath(summaryFileWritePath));

            if (writePathFile.exists() && writePathFile.isDirectory()) {
                throw new OptionValidationException("Please specify a valid filename for the summary file.");
            }

            if (writePathFile.exists()) {
                throw new OptionValidationException(
                    "The specified summary file path already exists.  Please specify a filename that does not already exist."
                );
            }

            // Taking the parent of the absolute path means a bare filename resolves to its
            // containing directory rather than to null.
            final File writePathDir = new File(writePathFile.getAbsolutePath()).getParentFile();

            if (!writePathDir.exists()) {
                throw new OptionValidationException("Path does not exist.  Please specify a valid path for the summary file.");
            }

            if (writePathDir.canWrite() && (!writePathFile.exists() || writePathFile.canWrite())) {
                // We can write, success
                Application.setShouldWriteSummaryToFile(true);
                // FileOutputStream creates the file at this point, and the writer encodes in
                // UTF-8; both settings are stored through Application's static setters.
                Application.setSummaryFileWriter(new OutputStreamWriter(new FileOutputStream(writePathFile), "UTF-8"));
            } else {
                throw new OptionValidationException("Cannot create summary file; permission denied.");
            }
        } catch (final IOException e) {
            // An IOException while opening the file is logged and not rethrown, so validation
            // returns without an error.
            Logger.error("Error configuring summary file.", e);
        }
    }
}
