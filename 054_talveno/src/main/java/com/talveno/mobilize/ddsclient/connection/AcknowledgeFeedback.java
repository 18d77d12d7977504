/*
 * Callback given to Port.writeImpl that exposes a send number and an acknowledged notification.
 */
package com.talveno.mobilize.ddsclient.connection;

public interface AcknowledgeFeedback
{
    public int getSendNumber();
    public void acknowledged(int sendNum, int ack);    
}
