/*
 * Thrown as a SAXException, so it stops parsing, when an element name cannot be normalized; it
 * keeps the raw name so callers can report it.
 */
package com.apple.transporter.operation.onix;

import org.xml.sax.SAXException;

public class OnixlingUnsupportedElementException extends SAXException {

    /**
     * The name of the unsupported element.
     */
    private String elementName;

    public OnixlingUnsupportedElementException(String inElementName) {
        super("Unsupported element name: " + inElementName + ".  Perhaps the document is a missing CDATA section?");
        elementName = inElementName;
    }

    public String getElementName() {
        return elementName;
    }
}
