/*
 * Defines file options that name where output is written. Each Variant supplies the option name
 * and help text and builds the option through makeOption.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.api.WritableFileOption;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;

public class OutputFileOption extends AbstractFileOption implements Validatable, WritableFileOption
{
    public enum Variant
    {
        JsonFile("jsonFile", "Specifies the output file, that the JSON will be written to.");
        
        final String opt;
        final String description;

        Variant(String opt, String description)
        {
            this.opt = opt;
            this.description = description;
        }

        public OutputFileOption makeOption()
        {
            return new OutputFileOption(this);
        }
    }
    
    OutputFileOption(Variant variant) throws IllegalArgumentException
    {
        super(variant.opt, true, variant.description, false);
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException
    {
        // Writability is checked only when the option was given. If the check fails, its
        // IOException message becomes the validation message.
        if (commandLine.hasOption(getOpt()))
        {
            try
            {
                requireWritable();
            }
            catch (IOException iox)
            {
                throw new OptionValidationException(iox.getMessage());
            }
        }
    }
}
