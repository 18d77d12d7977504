/*
 * Declares the callbacks a transfer sends to observers: connection status changes, pre and post
 * transfer events around the whole run, per-file header, start, position, progress, finish and
 * skip events, status updates and exceptions. Two nested enums give the connection states and the
 * final completion outcomes.
 */
package com.talveno.interactivetransfer.engine;

import java.util.EventListener;

public interface TransferListener extends EventListener {
    public void connectionStatusChange ( ConnectionStatus connectionStatus );
    public void preTransfer ();
    public void fileHeader ( FileTransfer fileTransfer );
    public void preFile ( FileTransfer fileTransfer );
    public void filePosition ( FileTransfer fileTransfer, long position );
    public void fileProgress ( FileTransfer fileTransfer, long totalBytesTransferred );
    public void postFile ( FileTransfer fileTransfer );
    public void skipFile ( FileTransfer fileTransfer );
    public void postTransfer ( CompletionStatus completionStatus );
    public void statusUpdate(StatusEvent statusEvent);
    public void exception ( Exception exception );

    public enum ConnectionStatus { DISCONNECTED, CONNECTING, AWAITING_DATA_STREAMS, COMPONENT_QUEUED,
        CONNECTED};
    public enum CompletionStatus {INCOMPLETE, CANCELLED, SUCCESSFUL, WARNING, FAILURE };
}
