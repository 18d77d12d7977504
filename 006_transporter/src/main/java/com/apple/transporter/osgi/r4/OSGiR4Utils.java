package com.apple.transporter.osgi.r4;

/**
 * A class for OSGi R4 utilities.
 */
public class OSGiR4Utils {

    /**
     * Private so this utility class is never instantiated.
     */
    private OSGiR4Utils() {
    }
}
