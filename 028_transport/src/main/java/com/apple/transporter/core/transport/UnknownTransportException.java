/*
 * Checked exception whose message is the transport type text that could not be resolved,
 * optionally wrapping the underlying cause.
 */
package com.apple.transporter.core.transport;

public class UnknownTransportException extends Exception {

    private static final long serialVersionUID = -369467834628683379L;

    public UnknownTransportException(String transportType, Throwable ex) {
        super(transportType, ex);
    }

    public UnknownTransportException(String transportType) {
        super(transportType);
    }
}
