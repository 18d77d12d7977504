// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.software;

/**
 * The service that locates the software describing tools.
 */
public interface SoftwareSupportService {

    /**
     * The describing tools; the constant names are the tools' property keys.
     */
    enum Tool {
        SWINFO, ProductUtil
    }

    /**
     * The absolute path of the tool, or null where the tool is not available.
     */
    String getToolPath(Tool tool);
}
