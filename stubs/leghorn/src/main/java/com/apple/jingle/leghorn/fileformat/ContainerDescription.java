// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.fileformat;

/**
 * The description of a file: its serialized text and the document it was made from.
 */
public class ContainerDescription {
    private final String serialized;
    private final Object descriptionDocument;

    public ContainerDescription(String serialized, Object descriptionDocument) {
        this.serialized = serialized;
        this.descriptionDocument = descriptionDocument;
    }

    public String serializeToString() {
        return serialized;
    }

    public Object getDescriptionDocument() {
        return descriptionDocument;
    }
}
