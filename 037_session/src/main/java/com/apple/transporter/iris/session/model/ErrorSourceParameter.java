package com.apple.transporter.iris.session.model;

/**
 * The error source given as the name of a query parameter.
 */
public class ErrorSourceParameter {
    /**
     * This class has no fields; Jackson creates it through this constructor.
     */
    public ErrorSourceParameter() {
    }

}
