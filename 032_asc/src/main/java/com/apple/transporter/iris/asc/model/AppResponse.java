package com.apple.transporter.iris.asc.model;

/**
 * A single app resource with its included resources.
 */
public class AppResponse {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public AppResponse() {
    }

}
