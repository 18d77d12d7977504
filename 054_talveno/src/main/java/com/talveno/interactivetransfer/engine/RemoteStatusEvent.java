/*
 * A StatusEvent that also carries a command source string; that string is null until
 * setCommandSource is called.
 */
package com.talveno.interactivetransfer.engine;

public class RemoteStatusEvent extends StatusEvent
{
    private static final long serialVersionUID = 5426513162537602560L;
    private String commandSource;

    public RemoteStatusEvent(TransferEngine source, String status)
    {
        super(source, status);
    }

    public String getCommandSource()
    {
        return commandSource;
    }

    public void setCommandSource(String commandSource)
    {
        this.commandSource = commandSource;
    }
}
