/*
 * Defines the required -assetFolder option, with help text picked by variant, and validates that
 * its argument resolves to an existing directory. Resolution goes through
 * FileUtil.absolutePathForPath, and an IOException there becomes a generic invalid-value error.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;

public class AssetFolderOption extends BaseOption implements Validatable {

    private static final long serialVersionUID = -4674733838771686080L;

    public static final String NAME = "assetFolder";

    public enum Variant {
        Generic("The -assetFolder option specifies the directory where the source assets are located."),
        GeneratePublicationPackage("The -assetFolder option specifies the directory where the source assets (publications, cover art, etc.) are located."),
        RepairEpubAssets("The -assetFolder option specifies a directory where publication asset files are located.");

        String description;

        Variant(String description) {
            this.description = description;
        }
    }

    public AssetFolderOption(Variant variant) {
        super(NAME, true, variant.description);
        // Marked required, so the Commons CLI parser reports the option as missing when it is
        // absent from the command line.
        setRequired(true);
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        try {
            String path = FileUtil.absolutePathForPath(commandLine.getOptionValue(getOpt()));
            File file = new File(path);
            // isDirectory() is false both for paths that do not exist and for regular files, so
            // this one check rejects both cases with the same message.
            if (!file.isDirectory()) {
                throw new OptionValidationException("The '-" + getOpt() + "' option must specify an existing folder.");
            }
        } catch (IOException ioe) {
            throw new OptionValidationException("Please specify a valid value for the '-" + getOpt() + "' option.");
        }
    }
}
