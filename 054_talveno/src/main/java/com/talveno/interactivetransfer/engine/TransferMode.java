/*
 * Lists the transfer directions SEND and RECEIVE, plus NONE.
 */
package com.talveno.interactivetransfer.engine;

public enum TransferMode {
    NONE, SEND, RECEIVE
}
