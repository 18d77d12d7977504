package com.apple.transporter.operation.option;

import com.apple.transporter.core.transport.log.UploadProgressReporter;

import org.apache.commons.cli.CommandLine;

public class IndicatorOption extends TrueFalseOption {
    private static final long serialVersionUID = 1607748110940574424L;

    public IndicatorOption() {
        super("indicator","The -indicator option takes 'true' or 'false' values to show or supress upload progress.");
    }

    @Override
    public void process(final CommandLine commandLine) {
        super.process(commandLine);
        // Only an explicit value that is not "true" hides progress; an absent option shows it.
        if (commandLine.hasOption(this.getOpt()) && ! Boolean.parseBoolean(commandLine.getOptionValue(this.getOpt()))) {
            UploadProgressReporter.setShouldDisplayProgress(false);
        } else {

            // if the option is omitted or set to true then progress is displayed,
            // so this must explicitly set the value of the update progress interval.
            UploadProgressReporter.sharedInstance().setupToLogUploadProgress();

            UploadProgressReporter.setShouldDisplayProgress(true);
        }
    }
}
