/*
 * Defines the -outputFormat option, whose only allowed value is xml. Processing it switches global
 * XML generation on, and validation rejects it in one mode.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.XMLUtil;

import org.apache.commons.cli.CommandLine;

public class OutputFormatOption extends EnumeratedValueOption implements Validatable
{
    private static final long serialVersionUID = 4767230771429696844L;

    public OutputFormatOption()
    {
        super("outputFormat", new String[] { "xml" },
                "The -outputFormat option's only valid value is 'xml'. If this option is not "
                        + "specified then the status information will be displayed textually.");
    }

    @Override
    public void process(CommandLine commandLine)
    {
        super.process(commandLine);

        if (commandLine.hasOption(getOpt()))
        {
            // Sets a process-wide flag in XMLUtil, so later output code produces the XML, not this
            // option.
            XMLUtil.setGenerateXML(true);
        }
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException
    {
        super.validate(commandLine);

        // Reads the mode from the "m" system property, so that property must be set before
        // validation runs.
        if (commandLine.hasOption(getOpt()) && System.getProperty("m").equals("queryTickets"))
        {
            throw new OptionValidationException("XML output is not supported for queryTickets mode.");
        }
    }
}
