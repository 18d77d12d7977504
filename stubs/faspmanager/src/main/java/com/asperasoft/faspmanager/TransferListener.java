// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

/**
 * Receives the events of a session, on the session's own thread; fileInfo is null for session events.
 */
public interface TransferListener {
    void fileSessionEvent(TransferEvent event, SessionStats sessionStats, FileInfo fileInfo);
}
