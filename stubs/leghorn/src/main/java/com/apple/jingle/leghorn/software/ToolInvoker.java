// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.software;

import com.apple.jingle.leghorn.fileformat.DescriptionWrapper;

/**
 * Runs one software describing tool on a target file and gives its description.
 */
public interface ToolInvoker {
    /**
     * Sets the file the tool describes; returns this invoker.
     */
    ToolInvoker addTargetFilePath(String softwareFilePath);

    DescriptionWrapper invoke() throws Exception;
}
