// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

/**
 * One transfer: the local files to the remote location with the given settings.
 */
public class TransferOrder {
    private final LocalLocation source;
    private final RemoteLocation server;
    private final XferParams params;

    public TransferOrder(LocalLocation source, RemoteLocation server, XferParams params) {
        this.source = source;
        this.server = server;
        this.params = params;
    }

    public LocalLocation getSource() {
        return source;
    }

    public RemoteLocation getServer() {
        return server;
    }

    public XferParams getParams() {
        return params;
    }
}
