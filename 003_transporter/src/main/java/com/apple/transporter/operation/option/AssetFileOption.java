/*
 * Defines the -assetFile option, with help text chosen by variant, and validates it. The argument
 * must resolve through FileUtil.absolutePathForPath to an existing regular file. A missing path or
 * a directory fails validation, and an IOException during resolution is reported as an invalid
 * value.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;

public class AssetFileOption extends BaseOption implements Validatable {

    private static final long serialVersionUID = -872943966279928677L;

    public static final String NAME = "assetFile";

    public enum Variant {
        Generic("The -assetFile option specifies a single source asset file."),
        RepairEpubAssets("The -assetFile option specifies a single source publication asset file to be repaired.");

        final String description;

        Variant(String description) {
            this.description = description;
        }
    }

    public AssetFileOption(Variant variant) throws IllegalArgumentException {
        super(NAME, true, variant.description);
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        try {
            String path = FileUtil.absolutePathForPath(commandLine.getOptionValue(getOpt()));
            File file = new File(path);
            if (!file.exists() || !file.isFile()) {
                throw new OptionValidationException("The '-" + getOpt() + "' option must specify an existing file.");
            }
        } catch (IOException ioe) {
            // Path-resolution errors produce a generic "valid value" message rather than the
            // existing-file message.
            throw new OptionValidationException("Please specify a valid value for the '-" + getOpt() + "' option.");
        }
    }
}
