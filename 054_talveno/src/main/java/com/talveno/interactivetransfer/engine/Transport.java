/*
 * Lists transports; TransferInstance treats UDP_THEN_TCP as UDP until fallback, then as TCP.
 */
package com.talveno.interactivetransfer.engine;

public enum Transport {
    NONE, TCP, UDP, UDP_THEN_TCP
}
