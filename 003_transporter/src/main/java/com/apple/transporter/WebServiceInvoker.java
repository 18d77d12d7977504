/*
 * Calls a caller-supplied web-service operation repeatedly until it yields a usable result or a
 * retry cap is reached. Each pass first waits on NetworkReachabilityMonitor, passes any
 * reachability change to the Invocation, and then calls invoke. A thrown exception, or a result
 * map that carries a server exception, counts as a failure and triggers a jittered exponential
 * back-off sleep. If every attempt fails, the collected server messages are logged.
 */
package com.apple.transporter;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.MiscUtil;
import com.apple.transporter.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.ExponentialBackOff;

public class WebServiceInvoker
{
    /**
     * setNetworkIsReachable is called once before the first attempt and again whenever
     * reachability changes; a null result from invoke means failure.
     */
    public interface Invocation<T> {
        public void setNetworkIsReachable(boolean value);
        public T invoke();
    };
    
    public static <T> T invokeWithRetry(Invocation<T> invocation)
    {
        // The numberOfRetries system property must hold an integer; it caps both counters in the
        // loop condition.
        Integer maxNumOfTries = new Integer(System.getProperty("numberOfRetries")); 
                
        BackOffExecution backOff = new ExponentialBackOff().start();
        Random randomizer = new Random();
            
        int numOfTriesPerformed = 0;
        int failureCount = 0;
        
        T returnValue = null;
        
        Logger.extreme(SystemUtil.memoryStatsString());
        
        NetworkReachability lastReachability = NetworkReachabilityMonitor.reachability();
        invocation.setNetworkIsReachable(lastReachability.isReachable());

        List<Exception> serverExceptions = new ArrayList<Exception>();
        
        // Two limits apply: numOfTriesPerformed counts unreachable waits and throttled retries,
        // and failureCount counts failed calls. With the network reachable throughout and
        // numberOfRetries 3, tries stays 0, so three failed calls end the loop with no 30-second
        // delays.
        while( null == returnValue && numOfTriesPerformed < maxNumOfTries && failureCount < maxNumOfTries )
        {
            NetworkReachabilityMonitor.WaitResult waitResult = NetworkReachabilityMonitor.waitForReachabilityWithTimeout(30 * 1000);
            if (waitResult.didWait) {
                ++numOfTriesPerformed;
            }
            if (lastReachability != waitResult.reachability) {
                invocation.setNetworkIsReachable(waitResult.reachability.isReachable());
                lastReachability = waitResult.reachability;
            }
            
            // An unreachable pass always comes from a wait, so it has already cost one try but no
            // failure.
            if (waitResult.reachability.isUnreachable()) {
                continue;
            }
            
            // This throttle applies only after a try has been counted, that is, after the network
            // was seen as unreachable at least once.
            if (!waitResult.didWait && numOfTriesPerformed > 0) {
                // delay a little in case we didn't wait for the connection to come back, just to not overload the server
                MiscUtil.needToSleep( 30 * 1000, null, true );
                ++numOfTriesPerformed;
            }
            
            try
            {
                returnValue = invocation.invoke();
            }
            catch (Exception e)
            {
                Application.logUnnecessaryError("Error invoking web-service", e);
            }

            // A map result is checked for a $SERVER_EXCEPTION$ entry; if one is present, the call
            // counts as failed and the exception is kept for the final report.
            if (returnValue != null && returnValue instanceof Map)
            {
                Map mapValue = (Map)returnValue;
                @SuppressWarnings("unchecked")
                Exception he = (Exception)mapValue.get("$SERVER_EXCEPTION$");
                if (he != null)
                {
                    serverExceptions.add(he);
                    returnValue = null;
                }
            }
            
            if( null == returnValue )
            {
                failureCount++;
                long milisecondsToWaitRange = backOff.nextBackOff();
                if (milisecondsToWaitRange > 0)
                {
                    // Adds up to 20 percent jitter, so a 2000 ms back-off becomes 2000 to 2399 ms;
                    // a non-positive value from nextBackOff skips the sleep.
                    double randomnessInRange = randomizer.nextDouble()*0.2;
                    milisecondsToWaitRange += (long)(milisecondsToWaitRange * randomnessInRange);
                    
                    MiscUtil.needToSleep( milisecondsToWaitRange, null, false );
                }
            }
        }
                     
        if (returnValue == null)
        {
            Logger.error("Could not connect to Apple's web service.");
            String lastMessge = null;
            // Only consecutive duplicates are skipped; a message that comes back after a different
            // one is logged again.
            for (Exception e : serverExceptions)
            {
                if( e.getMessage().equals(lastMessge) )
                {
                    continue;  // toss a repeat message
                }
                lastMessge = e.getMessage();
                Logger.error(lastMessge);
            } 
        }

        return returnValue;        
    }
    
}
