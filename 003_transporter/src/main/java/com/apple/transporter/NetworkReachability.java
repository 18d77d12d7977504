/*
 * Two-state network reachability, with helpers that test which state a value holds.
 */
package com.apple.transporter;

public enum NetworkReachability {
    REACHABLE,
    UNREACHABLE;

    public boolean isReachable()    { return this == REACHABLE; }
    public boolean isUnreachable()  { return this == UNREACHABLE; }
}
