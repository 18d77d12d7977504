/*
 * Connection failure for refused access; it just passes its message upward.
 */
package com.talveno.mobilize.ddsclient.connection;

public class AccessDenyException extends ConnectionException
{
    public AccessDenyException(String errorMsg)
    {
        super(errorMsg);
    }
}
