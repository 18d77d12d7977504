// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.fileformat;

import java.io.File;

/**
 * Reads one kind of container; the tool methods may throw UnsupportedOperationException.
 */
public interface ContainerDescriber {
    String getToolName();

    String getToolVersion();

    ContainerDescription describe(File file) throws Exception;
}
