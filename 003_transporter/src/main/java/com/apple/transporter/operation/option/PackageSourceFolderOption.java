/*
 * Declares the required -f option, which names either a package directory or a single package
 * file. Validation checks that its value resolves to a path.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.util.FileUtil;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;

public class PackageSourceFolderOption extends BaseOption implements Validatable
{
    private static final long serialVersionUID = -2988781358860531095L;

    public PackageSourceFolderOption() throws IllegalArgumentException
    {
        super("f", true,
                "The -f option specifies either the source directory containing package(s) (.itmsp) you want to upload or specifies a filename for a single package, including the .itmsp extension, you want to upload.");
        setRequired(true);
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException
    {
        try
        {
            // The resolved path is discarded; only whether FileUtil throws IOException matters,
            // and that failure is reported as a general message about -f.
            FileUtil.absolutePathForPath(commandLine.getOptionValue(getOpt()));
        }
    	catch (IOException ioe)
        {
            throw new OptionValidationException("Please specify a valid value for the '-f' option.");
        }
    }
}
