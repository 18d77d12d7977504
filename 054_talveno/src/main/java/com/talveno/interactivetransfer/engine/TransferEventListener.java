/*
 * Extends TransferListener with two extra callbacks, one for a queued-component event and one for
 * bandwidth status.
 */
package com.talveno.interactivetransfer.engine;

public interface TransferEventListener extends TransferListener {
    public void connectionStatusComponentQueued ( ComponentQueuedStatusEvent event );
    public void connectionStatusSetBandwidth ( TransferBandwidthStatusEvent event );
}
