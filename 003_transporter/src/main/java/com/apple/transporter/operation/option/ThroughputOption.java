/*
 * Defines the flag-only -throughput option, which when present turns on throughput display in
 * Application and sets up the shared upload progress reporter.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.Application;
import com.apple.transporter.core.transport.log.UploadProgressReporter;

import org.apache.commons.cli.CommandLine;

public class ThroughputOption extends BaseOption {
    private static final long serialVersionUID = -1635177552256315701L;

    public ThroughputOption() {
        super("throughput", false /*hasArg*/,
            "The -throughput option specifies that you want Transporter to display the total transmission time for successfully uploaded packages.");
    }

    @Override
    public void process(final CommandLine commandLine) {
        // Base processing runs first; the extra setup happens only if the flag appears on the
        // command line, and both settings are left untouched otherwise.
        super.process(commandLine);

        if (commandLine.hasOption(this.getOpt())) {
            Application.shouldDisplayThroughput = true;
            UploadProgressReporter.sharedInstance().setupToLogUploadProgress();
        }
    }
}
