// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

/**
 * A path given to a transfer location is not usable.
 */
public class ValidationException extends FaspManagerException {
    public ValidationException(String message) {
        super(message);
    }
}
