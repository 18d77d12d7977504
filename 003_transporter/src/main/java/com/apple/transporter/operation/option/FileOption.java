/*
 * Defines command-line options whose value names a file, each built from one constant of the
 * nested Variant enum. A Variant holds the option name, help text, required flag, directory
 * permission and accepted extensions. Variant.option() creates the FileOption. Its validate
 * resolves the value to an absolute path, checks existence and directory status, runs the
 * variant's own distribution rule, then checks the extension. Variant also reads the value back
 * from the system property named after the option through wasGiven, getFile and
 * getRequiredReadableFile, the last of which applies checkFileForReadability.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;

/**
 * This provides an easy way to handle options that refer to a file.
 */
public class FileOption extends BaseOption implements Validatable {
    private static final long serialVersionUID = 3580787862956552606L;

    /**
     * The variations of command line options that can accept a path to a file.
     */
    public enum Variant implements Validatable {
        /**
         * Only this constant has an extra rule in Variant.validate, which ties the allowed
         * extension to the -distribution value.
         */
        DeveloperApiAssetFile("assetFile",
                "The -assetFile option specifies either the full path or filename to the software asset ('.ipa' or '.pkg') that you want to upload.",
                false,
                new String[]{".ipa", ".pkg"}),

        DeveloperApiAssetDescriptionFile("assetDescription",
                "The -assetDescription option specifies either the full path or filename to the software asset " +
                        "description for the software asset that you want to upload ('.plist') or asset pack Manifest.json. " +
                        "This file is normally exported from Xcode as 'AppStoreInfo.plist'.",
                false,
                new String[]{".plist"}),

        /**
         * Shares the "assetFile" name with DeveloperApiAssetFile, so both constants read the same
         * system property in wasGiven and getFile.
         */
        AssetPackAssetFile("assetFile",
            "The -assetFile option specifies either the full path or filename to the asset pack ('.aar') that you want to upload.",
            false,
            new String[]{".aar"}),

        /**
         * Shares the "assetDescription" name with DeveloperApiAssetDescriptionFile, so both read
         * the same system property.
         */
        AssetPackManifestFile("assetDescription",
            "The -assetDescription option specifies either the full path or filename to the asset pack Manifest.json.",
            false,
            new String[]{".json"}),
        ;

        final String option;
        final String description;
        final boolean required;
        /**
         * When false, validate rejects a path that is a directory; every constant here goes
         * through the four-argument constructor, which sets it false.
         */
        final boolean allowDirectory;
        /**
         * Each entry is matched with String.endsWith against the file name, case-sensitively; an
         * empty array makes allowsAnyExtension true and skips the extension check.
         */
        final String[] allowedExtensions;

        Variant(final String option,
                final String description,
                final boolean required,
                final boolean allowDirectory,
                final String[] allowedExtensions) {
            this.option = option;
            this.description = description;
            this.required = required;
            this.allowDirectory = allowDirectory;
            this.allowedExtensions = allowedExtensions;
        }

        /**
         * Delegates with allowDirectory set to false.
         */
        Variant(final String option,
                final String description,
                final boolean required,
                final String[] allowedExtensions) {
            this(option, description, required, false, allowedExtensions);
        }

        public String getOptionName() {
            return option;
        }
        public String getOpt() {
            return "-" + option;
        }
        private boolean allowsAnyExtension() {
            return allowedExtensions.length == 0;
        }

        /**
         * True only when the system property named after the option holds text other than
         * whitespace; it reads the property, not a parsed command line.
         */
        public boolean wasGiven() {
            final String x = System.getProperty(option);
            return (null != x && !x.trim().isEmpty());
        }

        @Override
        public void validate(final CommandLine commandLine) throws OptionValidationException {

            // For any other constant this method does nothing. With -distribution absent or equal
            // to AppStore, the trimmed, lowercased value must end in .ipa or .pkg. With
            // DeveloperId it must not end in .ipa, and any other distribution value passes. For
            // example " App.PKG " becomes "app.pkg" and passes under AppStore.
            if (this == DeveloperApiAssetFile) {

                final String distributionValue = commandLine.getOptionValue("distribution");
                String assetFileValue = commandLine.getOptionValue(option);
                // Lowercasing makes the suffix checks below case-insensitive; a null value skips
                // them all.
                if (null != assetFileValue) {
                    assetFileValue = assetFileValue.trim().toLowerCase();
                }

                // A null distribution falls into the else branch, so an omitted -distribution is
                // checked like AppStore.
                if (null != distributionValue && !distributionValue.equalsIgnoreCase("AppStore")) {
                    if (distributionValue.equalsIgnoreCase("DeveloperId")) {
                        if (null != assetFileValue && assetFileValue.endsWith(".ipa")) {
                            throw new OptionValidationException("The '" + getOpt() + "' option cannot specify a file with an extension of '.ipa' when -distribution is set to 'DeveloperId'.");
                        }
                    }
                } else {
                    if (null != assetFileValue && !assetFileValue.endsWith(".ipa") && !assetFileValue.endsWith(".pkg")) {
                        throw new OptionValidationException("The '" + getOpt() + "' option must specify an existing file that has an extension of either '.ipa' or '.pkg' when -distribution is set to 'AppStore'.");
                    }
                }
            }
        }

        /**
         * If the option was not specified in the command line arguments,
         * this will return Optional.empty().  If the option was specified
         * the optional will contain the resolved file.
         *
         * @return the file associated with this option, if any.
         * @throws IOException if there is an issue resolving the file.
         */
        public Optional<File> getFile() throws IOException {
            final String x = System.getProperty(option);
            if (StringUtil.stringIsNullOrEmpty(x)) {
                return Optional.empty();
            }

            // The value is only resolved to an absolute path here, not checked for existence, so
            // the Optional may hold a file that does not exist.
            final String filePath = FileUtil.absolutePathForPath(x);
            final File file = new File(filePath);
            return Optional.of(file);
        }

        public File getRequiredReadableFile() throws IOException {
            final Optional<File> optionalFile = getFile();
            // An unset or empty property becomes an IllegalArgumentException here, not an
            // OptionValidationException.
            if (optionalFile.isEmpty()) {
                throw new IllegalArgumentException("The " + getOpt() + " option was not specified.");
            }
            final File file = optionalFile.get();
            checkFileForReadability(this, file);
            return file;
        }

        /**
         * This constructs the actual command line option
         *
         * @return a FileOption based on the values specified in this enum
         */
        public FileOption option () {
            return new FileOption(this);
        }
    }

    final private Variant variant;

    /**
     * Private, so instances come only from Variant.option(); the description and required flag are
     * copied from the variant onto the base option.
     */
    private FileOption(final Variant variant) throws IllegalArgumentException {
        super(variant.option, true);
        super.setDescription(variant.description);
        super.setRequired(variant.required);
        this.variant = variant;
    }

    @Override
    public void validate(final CommandLine commandLine) throws OptionValidationException {
        // Any IOException from resolving the path is reported as a generic invalid-value error for
        // the option.
        try {

            final String fileOptionValue = commandLine.getOptionValue(this.getOpt());
            final String absolutePathForPath = FileUtil.absolutePathForPath(fileOptionValue);
            final File file = new File(absolutePathForPath);
            if (!file.exists()) {
                throw new OptionValidationException("The '" + this.variant.getOpt() + "' option must specify an existing file.");
            }
            if (!variant.allowDirectory && file.isDirectory()) {
                throw new OptionValidationException("The '" + this.variant.getOpt() + "' option must specify a file, not a directory.");
            }

            // The variant rule runs after the existence and directory checks, so a missing file is
            // reported before any distribution mismatch.
            variant.validate(commandLine);

            final String name = file.getName();
            boolean found = false;
            StringBuilder sb = new StringBuilder();

            // The loop stops at the first matching extension. With no match it has appended every
            // entry, so the message lists them all, for example "[.ipa, .pkg]". Matching is
            // case-sensitive, so "App.IPA" passes Variant.validate, which lowercases, but fails
            // here.
            if (!variant.allowsAnyExtension()) {
                for (String ext : variant.allowedExtensions) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }

                    sb.append(ext);

                    if (name.endsWith(ext)) {
                        found = true;
                        break;
                    }
                }


                if (!found) {
                    throw new OptionValidationException("The '" + this.variant.getOpt() + "' option must specify an existing file that has an extension of [" + sb + "]");
                }
            }
        }
        catch (final IOException ioe) {
            throw new OptionValidationException("Please specify a valid value for the '" + this.variant.getOpt() + "' option.");
        }
    }

    /**
     * Checks existence, then regular-file status, then readability, throwing
     * IllegalArgumentException for the first that fails; the variant only supplies the option name
     * for the message.
     */
    public static void checkFileForReadability(final FileOption.Variant variant, final File file) {

        if (!file.exists()) {
            throw new IllegalArgumentException("The " + variant.getOpt() + " option (" + file.getPath() + ") was specified as an option but it does not exist.");
        }

        if (!file.isFile()) {
            throw new IllegalArgumentException("The " + variant.getOpt() + " option (" + file.getPath() + ") was specified as an option but it is not a file.");
        }

        if (!file.canRead()) {
            throw new IllegalArgumentException("The " + variant.getOpt() + " option (" + file.getPath() + ") was specified as an option but it cannot be read.");
        }
    }
}
