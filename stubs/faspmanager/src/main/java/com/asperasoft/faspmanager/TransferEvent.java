// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

/**
 * What a listener is told about: the session's connection, start, each file's start, progress and end,
 * and the session's end.
 */
public enum TransferEvent {
    CONNECTING, SESSION_START, FILE_START, PROGRESS, FILE_STOP, FILE_ERROR, RATE_MODIFICATION, SESSION_ERROR, SESSION_STOP
}
