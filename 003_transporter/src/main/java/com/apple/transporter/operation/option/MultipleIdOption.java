/*
 * Declares the -vendor_ids and -apple_ids options from the two Variant constants, each supplying
 * the option name and help text. The static accessors read the system properties named after those
 * options and return null when unset, independent of any MultipleIdOption instance.
 */
package com.apple.transporter.operation.option;

public class MultipleIdOption extends BaseOption {
    private static final long serialVersionUID = -2088899379316882567L;

    public static enum Variant {
        VendorIdentifiers ("vendor_ids",
            "The -vendor_ids option value is used to get the status information for packages uploaded with the given vendor identifiers. " +
                    "You cannot use this option with -vendor_id, -apple_id, -apple_ids, or -umc_catalog_id option."),
        AppleIdentifiers ("apple_ids",
            "The -apple_ids option value is used to get the status information for packages uploaded with the given apple identifiers. " +
                    "You cannot use this option with -vendor_id, -apple_id, -vendor_ids option, or -umc_catalog_id ."),
        ;
        /**
         * Used both as the command-line option name and as the system property key read by the
         * static accessors.
         */
        final String opt;
        final String description;
        Variant (String opt, String description) {
            this.opt = opt;
            this.description = description;
        }
    }

    public MultipleIdOption (final Variant variant) {
        super(variant.opt, true, variant.description);
    }

    public static String vendorIdentifiers() {
        return System.getProperty(Variant.VendorIdentifiers.opt);
    }

    public static String appleIdentifiers() {
        return System.getProperty(Variant.AppleIdentifiers.opt);
    }
}
