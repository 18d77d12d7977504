/*
 * A RemoteStatusEvent that carries a throttle setting: one of the THROTTLE_TYPE kinds and a Long
 * value. Both are set after construction and stay null until then, so a listener may receive the
 * event without either one.
 */
package com.talveno.interactivetransfer.engine;

public class TransferBandwidthStatusEvent extends RemoteStatusEvent
{
    private static final long serialVersionUID = -130554168149293982L;

    public static enum THROTTLE_TYPE {CEILING, FLOOR, THROTTLE} ; 
    
    protected THROTTLE_TYPE type;
    
    /*
     * The value the throttle is being set to.
     */
    protected Long throttleValue;
    
    public TransferBandwidthStatusEvent(TransferEngine source, String status)
    {
        super(source, status);        
    }

    public THROTTLE_TYPE getType()
    {
        return type;
    }

    public void setType(THROTTLE_TYPE type)
    {
        this.type = type;
    }

    public Long getThrottleValue()
    {
        return throttleValue;
    }

    public void setThrottleValue(Long throttleValue)
    {
        this.throttleValue = throttleValue;
    }
}
