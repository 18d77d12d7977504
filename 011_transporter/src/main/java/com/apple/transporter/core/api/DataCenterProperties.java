/*
 * Reads the dc.prefix system property and normalises it into a data-center prefix that ends in a
 * hyphen, or an empty string when the property is unset.
 */
package com.apple.transporter.core.api;

import com.apple.transporter.core.util.SysProps;

import java.util.Locale;

public class DataCenterProperties {

    /**
     * Only static access is intended, so no instance can be made.
     */
    private DataCenterProperties() {
    }

    public static String getPrefix() {
        String prefix = SysProps.getString("dc.prefix").orElse("");
        boolean addPrefix = false;

        // Matching ignores case but the result keeps the property's own case: ITMS6 becomes
        // ITMS6-, itms6- is returned unchanged, an empty value stays empty, and anything else
        // throws.
        switch (prefix.toLowerCase(Locale.ROOT)) {
            case "":
            case "itms5-":
            case "itms6-":
            case "itms7-":
            case "itms8-":
            case "itms11-":
                break;

            case "itms5":
            case "itms6":
            case "itms7":
            case "itms8":
            case "itms11":
                addPrefix = true;
                break;

            default:
                throw new IllegalStateException("Invalid data center prefix: " + prefix);
        }

        return addPrefix ? prefix + "-" : prefix;
    }
}
