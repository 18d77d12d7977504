// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.software;

/**
 * Names the system property that holds the class name of the SoftwareDescriberLocationSpecFactory
 * the software describers use.
 */
public final class SoftwareDescriberLocationSpecFactoryUtil {
    public static final String SOFTWARE_DESCRIPTION_LOCATION_SPEC_FACTORY_PROPERTY =
            "com.apple.jingle.leghorn.software.SoftwareDescriberLocationSpecFactory";

    private SoftwareDescriberLocationSpecFactoryUtil() {
    }
}
