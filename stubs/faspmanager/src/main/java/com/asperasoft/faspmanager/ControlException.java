// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

/**
 * A running session could not be controlled (cancelled, terminated).
 */
public class ControlException extends FaspManagerException {
    public ControlException(String message) {
        super(message);
    }
}
