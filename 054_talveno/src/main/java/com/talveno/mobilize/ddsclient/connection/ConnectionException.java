/*
 * IOException for connection failures that keeps its own message, an optional host:port:type
 * target and an optional list of nested failures, which getMessage joins into one text.
 */
package com.talveno.mobilize.ddsclient.connection;

import java.io.IOException;
import java.util.List;

public class ConnectionException extends IOException
{
    private String message;
    private String target = null;
    private List<ConnectionException> failures;
        
    public ConnectionException(String msg)
    {
        this.message = msg;
    }
    
    ConnectionException(String msg, Throwable cause)
    {
        this.message = msg;
        initCause(cause);
    }
        
    @Override
    public String getMessage()
    {
        // Starts from this exception's message and adds one line per nested failure as target,
        // then message; a nested failure whose setTarget was never called shows null as its
        // target, and a null message prints as null.
        StringBuffer sb = new StringBuffer();
        sb.append(message);
        
        if(failures != null)
        {
            int size = failures.size();
            
            for(int i=0; i<size; i++)
            {
                ConnectionException ce = failures.get(i);
                
                sb.append("\n" + ce.getTarget() + ": " + ce.getMessage());
            }
        }
        
        return sb.toString();
    }
    
    public void setTarget(String host, int port, Port.Type portocol)
    {
        target = host + ":" + port + ":" + portocol;
    }
        
    private String getTarget()
    {
        return target;
    }
        
    /**
     * The list is kept by reference, so later changes to it show up in getMessage.
     */
    public void setFailures(List<ConnectionException> failures)
    {
        this.failures = failures;
    }
}
