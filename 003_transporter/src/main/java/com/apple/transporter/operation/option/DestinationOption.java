/*
 * Defines the destination directory option in several variants that share the name destination but
 * differ in help text and in whether the option is required. validate checks the directory taken
 * from the destination property rather than from the CommandLine argument. A static helper
 * resolves that same property to an absolute Path or falls back to the working directory.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.SysProps;

import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;

public class DestinationOption extends BaseOption implements Validatable {

    /**
     * Only Installer is optional; every other variant makes the option required through
     * setRequired in the constructor.
     */
    public static enum Variant {
        CreateAssetOnlyStubPackage(true, "The -destination option specifies the directory where the stub package should be created."),
        LookupMetadata(true, "The -destination option specifies the directory where the metadata should be placed."),
        RepairEpubAssets(true, "The -destination option specifies the directory where the repaired publication asset should be placed."),
        Generic(true, "The -destination option specifies the directory where the results should be placed."),
        RetrieveAsset(true, "The -destination option specifies the directory where the downloaded assets should be placed."),
        Installer(false, "The -destination option specifies the directory where the installer is downloaded to, defaults to current directory.");

        final boolean required;
        final String description;

        private Variant(boolean required, String description) {
            this.required = required;
            this.description = description;
        }

        public DestinationOption makeOpt() {
            return new DestinationOption(this);
        }
    }

    private static final long serialVersionUID = -3988424564059516667L;

    public static final String NAME = "destination";

    protected Variant variant;

    public DestinationOption(Variant variant) {
        super(
                DestinationOption.NAME,
                true,
                variant.description
        );
        this.setRequired(variant.required);
        this.variant = variant;
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        String destPath;
        try {
            // Any exception while reading the path is reported with the same message as a path
            // that fails the directory check, so the user sees one error for both.
            destPath = TransportUtil.destinationPathFromProperty();
        } catch (Exception e) {
            throw new OptionValidationException("The specified destination directory is not valid.");
        }

        boolean isValidDir = TransportUtil.validateDirectoryPath(destPath, true);
        if (!isValidDir) {
            throw new OptionValidationException("The specified destination directory is not valid.");
        }
    }

    /**
     * A set destination property is turned into an absolute Path; without it the current working
     * directory is returned. The orElse argument is evaluated on every call, whether or not the
     * property is set.
     */
    public static Path absolutPathOrCurrentWorkingDir() {
        return SysProps.getString(DestinationOption.NAME)
                .map(text -> Path.of(text))
                .map(CoreFileUtil::absolutePathForPath)
                .orElse(CoreFileUtil.getCurrentWorkingDir());
    }
}
