package com.apple.transporter.iris.session.model;

/**
 * The error source given as a JSON pointer into the request document.
 */
public class ErrorSourcePointer {
    /**
     * This class has no fields; Jackson creates it through this constructor.
     */
    public ErrorSourcePointer() {
    }

}
