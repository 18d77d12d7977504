package com.apple.transporter.core.mode;

/**
 * Common phases that all ModeOperations can use
 */
public enum CommonPhases implements PhaseName {
    /** The operation is starting */
    Starting,
    /** The operation is authenticating */
    Authenticating
}
