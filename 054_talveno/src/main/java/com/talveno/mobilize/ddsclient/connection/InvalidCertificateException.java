/*
 * Access-denied failure for a rejected certificate; the two-argument form also records the
 * underlying cause.
 */
package com.talveno.mobilize.ddsclient.connection;

public class InvalidCertificateException extends AccessDenyException
{
    public InvalidCertificateException(String msg)
    {
        super(msg);
    }
    
    public InvalidCertificateException(String msg, Throwable cause)
    {
        super(msg);
        initCause(cause);
    }
}
