/*
 * Declares the delete switch, which takes no argument, and records it in a static flag on
 * Application when the option is processed.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.Application;

import org.apache.commons.cli.CommandLine;

public class DeleteOption extends BaseOption {

    private static final long serialVersionUID = 4089471094490176118L;

    public DeleteOption() {
        super(
                "delete",
                false,
                "The -delete option specifies that you want to remove successfully uploaded packages from the source directory after Transporter completes the upload process.  You cannot use this option with the -success option."
        );
    }

    @Override
    public void process(CommandLine commandLine) {
        super.process(commandLine);
        // The flag is only ever set to true here, so an absent switch leaves whatever value it
        // already had.
        if (commandLine.hasOption(this.getOpt())) {
            Application.shouldDeleteSuccessfulPackages = true;
        }
    }
}
