/*
 * Reports that the network is reachable by passing the configured message to a
 * VerifyProgressReporter as one more verify step; an unreachable state, or a missing reporter,
 * produces no output. The two private helpers render the same state as a JSON message or a plain
 * info line, and use the paused text when the network is unreachable.
 */
package com.apple.transporter.log;

import com.apple.transporter.core.log.JSONMessageLogger;
import com.apple.transporter.core.log.LogMessageType;
import com.apple.transporter.core.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Report the network status
 */
public class NetworkStatusReporter {
    /**
     * Text shown in place of the reachable message when the network is not reachable.
     */
    public final String PAUSED_DESCRIPTION = "Operation Paused.";
    private final String reachableMessage;
    private final VerifyProgressReporter vpr;

    public NetworkStatusReporter(String reachableMessage, VerifyProgressReporter vpr) {
        this.reachableMessage = reachableMessage;
        this.vpr = vpr;
    }

    public NetworkStatusReporter(String reachableMessage) {
        this.reachableMessage = reachableMessage;
        this.vpr = null;
    }
    
    /**
     * Each reachable call advances the verify step index through logVerifyProgress.
     */
    public void logReachability(boolean isReachable) {
        if (null == vpr || !isReachable) {
           return; 
        }
        vpr.logVerifyProgress(reachableMessage);
    }
    

    @SuppressWarnings("unused")
    private void logJSON(boolean isReachable) {
        Map<String, Object> map = new HashMap<String, Object>();
        
        if (isReachable) {
            map.put("description", reachableMessage);
            map.put("paused", Boolean.FALSE); 
        } else {
            map.put("description", PAUSED_DESCRIPTION);
            // Keeps the reachable message under "original", so the paused JSON message still
            // carries it.
            map.put("original", reachableMessage);
            map.put("paused", Boolean.TRUE);
        }        
        
        JSONMessageLogger.info(LogMessageType.NETWORK_STATUS, map);        
    }
    
    @SuppressWarnings("unused")
    private void logText(boolean isReachable) {
        if (isReachable) {
            Logger.info(reachableMessage);
        } else {
            Logger.info(PAUSED_DESCRIPTION);
        }        
    }
}
