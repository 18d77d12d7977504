/*
 * Names three kinds of log message, each paired with a fixed string held in its public type field.
 */
package com.apple.transporter.core.log;

public enum LogMessageType {

    CONNECTION_SERVICE_PORT("ConnectionServicePort"),
    NETWORK_STATUS("NetworkStatus"),
    VERIFY_PROGRESS("VerifyProgress");

    public final String type;

    LogMessageType(String type) {
        this.type = type;
    }
}
