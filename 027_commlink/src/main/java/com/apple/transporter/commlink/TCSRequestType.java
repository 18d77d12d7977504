package com.apple.transporter.commlink;

/**
 *
 * The command is an enumeration of values that the server understands to be valid client-side
 * commands.
 *
 */
public enum TCSRequestType {
    /**
     * The decoder uses valueOf, so the command line must match a name exactly, case included.
     */
    CONNECT, // 0. The client sends this on a new connection
    DISCONNECT, // 1. explicit disconnect of an existing connection
    PERFORM  // 2. All functions other than connect and disconnect are performed with this command
}
