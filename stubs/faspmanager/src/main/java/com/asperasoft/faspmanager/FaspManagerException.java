// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

/**
 * A failure of the FASP manager: no transfer tool, or a transfer that cannot be started or controlled.
 */
public class FaspManagerException extends Exception {
    public FaspManagerException(String message) {
        super(message);
    }
}
