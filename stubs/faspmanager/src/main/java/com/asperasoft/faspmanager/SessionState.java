// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

public enum SessionState {
    CONNECTING, TRANSFERRING, FINISHED, FAILED, CANCELLED
}
