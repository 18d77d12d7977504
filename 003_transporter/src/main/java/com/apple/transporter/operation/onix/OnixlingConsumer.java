package com.apple.transporter.operation.onix;

/**
 * Receives events from an <code>OnixlingProducer</code>, and creates <code>Onixling</code> instances.
 * 
 */
public interface OnixlingConsumer {
    
    /**
     * Called once for each completed Product element, in document order.
     */
    public void onixlingCreated(Onixling onixling);
}
