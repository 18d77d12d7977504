/*
 * A true/false command-line option named chaptersXMLValidation; after base processing, its value
 * is parsed and stored as the application-wide chapters XML validation setting.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.Application;

import org.apache.commons.cli.CommandLine;

public class ChaptersXMLValidationOption extends TrueFalseOption {
    private static final long serialVersionUID = 8551944556422236640L;

    public ChaptersXMLValidationOption() {
        super("chaptersXMLValidation");
    }

    @Override
    public void process(CommandLine commandLine) {
        super.process(commandLine);
        // Boolean.parseBoolean gives false for anything but "true" (any case), including a null
        // value.
        Application.setShouldValidateChaptersXML(Boolean.parseBoolean(commandLine.getOptionValue(this.getOpt())));
    }
}
