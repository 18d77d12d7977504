/*
 * Adds a record reference built by appending text fragments; the getter returns everything
 * appended so far, untrimmed.
 */
package com.apple.transporter.operation.onix;

public class OnixlingSAXProductScope extends OnixlingSAXScope {

    private StringBuilder recordReference = new StringBuilder();

    public String getRecordReference() {
        return recordReference.toString();
    }

    public void appendToRecordReference(String value) {
        recordReference.append(value);
    }
}
