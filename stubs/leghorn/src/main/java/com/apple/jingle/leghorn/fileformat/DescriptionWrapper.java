// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.fileformat;

/**
 * A description document wrapped by its producer.
 */
public interface DescriptionWrapper {
    /**
     * The description document as text.
     */
    String serializeToString();
}
