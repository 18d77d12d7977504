/*
 * Declares four operations a transport handler provides: connection attempt, transfer, close and
 * shutdown. close declares both IOException and TransferException, while shutdown declares none.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.TransferException;

import java.io.IOException;

public interface TransportProtocol {

    public void close () throws IOException, TransferException;

    public void attemptConnection() throws Exception;

    public void transfer() throws IOException;

    public void shutdown();
}
