package com.apple.transporter.log;

/**
 * Types of messages that are logged to the log file in a defined format.
 **/
public enum LogMessageType {
    /**
     * The string values are the type tags written into formatted log entries.
     */
    CONNECTION_SERVICE_PORT("ConnectionServicePort"),
    NETWORK_STATUS("NetworkStatus"),
    VERIFY_PROGRESS("VerifyProgress");

    public final String type;
    private LogMessageType(String type) {
        this.type = type;
    }
}
