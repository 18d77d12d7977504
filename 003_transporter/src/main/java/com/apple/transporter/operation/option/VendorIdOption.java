/*
 * Declares the command-line options that carry vendor identifiers and reads their values back from
 * system properties. Each Variant pairs an option name with its help text, and several variants
 * share the name vendor_id, differing only in description. makeOptionGroup puts the single, list
 * and file forms into one mutually exclusive group, and vendorIdentifiers later turns whichever of
 * those three properties SysProps.get reports into a list of identifiers.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.SysProps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.cli.OptionGroup;

public class VendorIdOption extends BaseOption {
    private static final long serialVersionUID = -4878697729324545557L;

    /**
     * Variant enumeration for VendorIdOption.
     *
     */
    public enum Variant {
        /**
         * Generic, LookupMetadata, QueryTickets, Status and QCDownload all use the option name
         * vendor_id, so they read the same system property.
         */
        Generic("vendor_id", "The -vendor_id option value specifies the vendor identifier to use."), //
                Many("vendor_ids", "The -vendor_ids option value specifies the vendor identifiers to use specified as a comma separated list."), //
                File("vendor_id_file", "The -vendor_id_file option value specifies the path to a file with a list of vendor identifiers (one per line) to use."), //
                LookupMetadata("vendor_id", "The -vendor_id option value specifies the vendor identifier used when generating the metadata XML for the content known by Apple. You cannot use this option with -apple_id, -apple_ids, or -vendor_ids option."), //
                QueryTickets("vendor_id", "The -vendor_id option value specifies the vendor identifier used when generating the tickets XML for the content known by Apple. You cannot use this option with -apple_id, -apple_ids, or -vendor_ids option."), //
                Status("vendor_id", "The -vendor_id option value is used to get the status information for packages uploaded with that vendor identifier. You cannot use this option with -apple_id, -apple_ids, or -vendor_ids option."), //
                QCDownload("vendor_id", "The -vendor_id option value is used to specify the QC to download."), //
                VendorIdentifier("vendor_identifier","The -vendor_identifier option value specifies the vendor identifier to use.");//
        final String opt;
        final String description;

        private Variant(String opt, String description) {
            this.opt = opt;
            this.description = description;
        }
    }

    public VendorIdOption(Variant variant) throws IllegalArgumentException {
        super(variant.opt, true, variant.description);
    }

    /**
     * Returns the vendor identifier used in the current upload.
     *
     * @return vendor identifier
     */
    public static String vendorIdentifier() {
        // The vendor_identifier property wins. vendor_id is read only when it is unset or empty,
        // and the result is null when neither is set.
        String vendorID = System.getProperty(Variant.VendorIdentifier.opt);
        if(vendorID == null || vendorID.length() == 0){
            vendorID = System.getProperty(Variant.Generic.opt);
        }
        return vendorID;
    }

    /**
     * Returns mutually exclusive Option group including the VendorIdOption.
     *
     * @return mutually exclusive Option group including this instance's option
     */
    public static OptionGroup makeOptionGroup() {
        return new OptionGroup().addOption(new VendorIdOption(Variant.Generic)) //
                .addOption(new VendorIdOption(Variant.Many)) //
                .addOption(new VendorIdOption(Variant.File));
    }

    /**
     * Returns all vendor identifiers used.
     * <p>
     * Assumes that only one of {@link VendorIdOption.Variant#Generic}, {@link VendorIdOption.Variant#Many}
     * , or {@link VendorIdOption.Variant#File} is present.
     * </p>
     *
     * @return all vendor identifiers used
     * @throws IOException error while reading file
     */
    public static List<String> vendorIdentifiers() throws IOException {
        // The pair's left side is the matched option name and its right side is the raw value. The
        // name picks the branch below.
        Optional<Pair<String, String>> result = SysProps.get(new String[] { Variant.Generic.opt, Variant.Many.opt, Variant.File.opt });
        // When none of the three properties is set, the result is an empty list rather than an
        // exception.
        if (result.isEmpty()) {
            return List.of();
        }

        Pair<String, String> pair = result.get();
        if (Variant.Generic.opt.equals(pair.left)) {
            return List.of(pair.right);
        }
        if (Variant.Many.opt.equals(pair.left)) {
            // Entries are trimmed and blanks are dropped. For example, "a, ,b," gives [a, b].
            return Arrays.stream(pair.right.split(",")) //
                    .map(String::trim) //
                    .filter(Predicate.not(String::isEmpty)) //
                    .collect(Collectors.toList());
        }
        if (Variant.File.opt.equals(pair.left)) {
            String fileName = pair.right;
            // The whole file is read as UTF-8. A missing or unreadable file throws IOException to
            // the caller, and blank lines are dropped below just as blank entries are in the comma
            // list.
            List<String> lines = Files.readAllLines(java.nio.file.Path.of(fileName), StandardCharsets.UTF_8);
            return lines.stream() //
                    .map(String::trim) //
                    .filter(Predicate.not(String::isEmpty)) //
                    .collect(Collectors.toList());
        }

        // Reached only if the returned name matches none of the three option names.
        throw new IllegalStateException("Reached unreachable code");
    }
}
