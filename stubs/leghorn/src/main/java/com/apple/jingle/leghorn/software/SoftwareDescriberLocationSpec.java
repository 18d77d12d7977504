// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.software;

/**
 * Where a software describer finds its tools and the software file it describes.
 */
public interface SoftwareDescriberLocationSpec {
    SoftwareSupportService getToolSupport();

    String getSoftwareFilePath();
}
