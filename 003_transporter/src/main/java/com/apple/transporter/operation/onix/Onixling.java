/*
 * Holds one record reference with its content string, both set only by the package-private
 * constructor and never changed afterwards; equality and hashing use both values together.
 */
package com.apple.transporter.operation.onix;

import java.util.HashMap;
import java.util.Map;

public class Onixling {

    private String recordReference;
    private String content;

    /**
     * Rejecting null for either argument lets equals and hashCode use both fields without null
     * checks.
     */
    Onixling(String inRecordReference, String inContent) {
        super();

        // Validations
        if (inRecordReference == null) {
            throw new IllegalArgumentException("Parameter recordReference cannot be null.");
        }
        if (inContent == null) {
            throw new IllegalArgumentException("Parameter content cannot be null.");
        }

        // Assignments
        recordReference = inRecordReference;
        content = inContent;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Onixling)) {
            return false;
        }
        Onixling other = (Onixling) obj;
        return recordReference.equals(other.recordReference)
                && content.equals(other.content);
    }

    @Override
    public int hashCode() {
        // Equal instances build equal maps, and a map's hash depends only on its entries, so
        // hashCode stays consistent with equals.
        Map<String, String> toCode = new HashMap<String, String>();
        toCode.put("identifier", recordReference);
        toCode.put("content", content);
        return toCode.hashCode();
    }

    public String getContent() {
        return content;
    }

    public String getRecordReference() {
        return recordReference;
    }
}
