package com.apple.transporter.core.net;

/**
* Network Reachability
*/
public enum NetworkReachability {
    /** Host is reachable */
    REACHABLE,
    /** Host is not reachable */
    UNREACHABLE;

    /**
     * Returns true if the network is reachable.
     */
    public boolean isReachable() { return this == NetworkReachability.REACHABLE; }

    /**
     * Returns true if the network is unreachable.
     */
    public boolean isUnreachable() { return this == NetworkReachability.UNREACHABLE; }
}
