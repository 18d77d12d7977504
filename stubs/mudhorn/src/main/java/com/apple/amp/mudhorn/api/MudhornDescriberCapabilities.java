// Stand-in for the maker's mudhorn media describer library (com.apple.amp.mudhorn), which cannot be
// had: only the members the transporter calls.
package com.apple.amp.mudhorn.api;

/**
 * The OSGi service that tells which file types the installed mudhorn describers handle.
 */
public interface MudhornDescriberCapabilities {
    boolean canDescribeUti(String uti);
}
