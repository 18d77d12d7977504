/*
 * Defines the -apple_id option, whose help text depends on the operation it is used for.
 * appleIdentifier and value both read the system property named apple_id. The first returns it as
 * a plain string that may be null, the second as an Optional obtained through SysProps.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

public class AppleIdOption extends NumericOption {

    private static final long serialVersionUID = 3653136541574286744L;

    /**
     * Each constant carries the help text for one operation. The constructor passes that text on
     * as the option description, while the option name stays apple_id for every variant.
     */
    public enum Variant {
        Generic("The -apple_id option value specifies the Apple identifier to use."),
        LookupMetadata("The -apple_id option value specifies the Apple identifier used when " +
                "generating the metadata XML for the content known by Apple.  You cannot use this " +
                "option with -vendor_id, -vendor_ids, or -apple_ids option."),
        QueryTickets("The -apple_id option value specifies the apple identifier used when " +
                "generating the tickets XML for the content known by Apple.  You cannot use this " +
                "option with -vendor_id, -vendor_ids, or -apple_ids option."),
        Status("The -apple_id option value is used to get the status information for the content " +
                "known by Apple. You cannot use this option with -vendor_id, -vendor_ids, " +
                "or -apple_ids option."),
        QCDownload("The -apple_id option value is used to specify the QC to download."),
        BackgroundAssetPack("The -apple_id option value specifies the Apple identifier of the " +
                "application that the background asset pack is associated with.");

        String description;
        Variant(String description) { this.description = description; }
    }

    public AppleIdOption(Variant variant) {
        super("apple_id", variant.description);
    }

    /**
     * @return the value of the `-apple_id` option (may be `null`).
     */
    public static String appleIdentifier() {
        return System.getProperty("apple_id");
    }

    public static Optional<String> value() {
        return SysProps.getString("apple_id");
    }
}
