// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

/**
 * No session has the given id.
 */
public class SessionNotFoundException extends ControlException {
    public SessionNotFoundException(String sessionId) {
        super("No FASP session with the id " + sessionId);
    }
}
