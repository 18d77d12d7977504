/*
 * Runs an Invocation repeatedly until it yields a usable non-null value or a limit read from the
 * numberOfRetries property is reached. Between attempts it waits for network reachability and
 * sleeps with exponential backoff plus jitter. A Map result counts as a failure when it carries a
 * server exception or a data-center failover flag. Two exception types abort at once; all others
 * are logged and retried. The single instance is created lazily by sharedInstance.
 */
package com.apple.transporter.core.ws.impl;

import com.apple.transporter.core.api.DataCentersExhaustedException;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.api.UnrecoverableOperationException;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.net.NetworkReachability;
import com.apple.transporter.core.net.NetworkReachabilityMonitor;
import com.apple.transporter.core.util.MapUtil;
import com.apple.transporter.core.util.MiscUtil;
import com.apple.transporter.core.util.SystemUtil;
import com.apple.transporter.core.util.UncheckedConversion;
import com.apple.transporter.core.webservice.WebServiceInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.ExponentialBackOff;

public class WebServiceInvokerDefaultImpl implements WebServiceInvoker {
    /**
     * Guards the lazy creation of SHARED_INSTANCE.
     */
    private static final Object lock = new Object();
    private static WebServiceInvokerDefaultImpl SHARED_INSTANCE = null;

    /**
     * Private, so the only way to get an instance is sharedInstance.
     */
    private WebServiceInvokerDefaultImpl() {}

    /**
     * Invoke a web-service with a retry loop.
     */
    @Override
    public <T> T invokeWithRetry(final Invocation<T> invocation) {
        // Read on every call, so a change to the property applies to the next invocation.
        final Integer maxNumOfTries = Integer.getInteger("numberOfRetries");
        // With Spring's default settings, successive delays start at 2000 ms and grow by a factor
        // of 1.5, giving 2000, 3000, then 4500 ms.
        final BackOffExecution expBackoff = new ExponentialBackOff().start();
        final Random random = new Random();

        int numOfTriesPerformed = 0;
        int failureCount = 0;

        //We have to cheat with types below.
        T returnValue = null;

        Logger.extreme(SystemUtil.memoryStatsString());

        // Get the initial network reachability status
        NetworkReachability lastReachability = NetworkReachabilityMonitor.reachability();
        // The invocation learns the starting reachability before any attempt is made.
        invocation.setNetworkIsReachable(lastReachability.isReachable());

        List<Exception> serverExceptions = new ArrayList<>();

        // A null returnValue means not yet successful, so a genuinely null result is retried like
        // a failure. The loop ends when either the try counter or the failure counter reaches the
        // limit.
        while (returnValue == null && numOfTriesPerformed < maxNumOfTries && failureCount < maxNumOfTries) {
            // Wait for reachability status
            final NetworkReachabilityMonitor.WaitResult waitResult =
                    NetworkReachabilityMonitor.waitForReachabilityWithTimeout(TransporterGlobalValues
                            .sleepDuration());
            // Only a real wait for reachability counts as a try here.
            if (waitResult.didWait) numOfTriesPerformed++;

            // Set the status (sync) if it has changed
            if (lastReachability != waitResult.reachability) {
                invocation.setNetworkIsReachable(waitResult.reachability.isReachable());
                lastReachability = waitResult.reachability;
            }

            // Check if things are still unreachable
            if (waitResult.reachability.isUnreachable()) {
                // While unreachable, no attempt is made, and the loop advances only when a wait
                // happened.
                continue;
            }

            //Wait (if necessary)
            if (!waitResult.didWait && numOfTriesPerformed > 0) {
                // Sleeps before an attempt when no reachability wait occurred this pass. On the
                // first pass with no wait the counter is 0, so the attempt runs at once and, if no
                // wait ever happens, only failureCount bounds the loop.
                MiscUtil.needToSleep(TransporterGlobalValues.sleepDuration(), null, true);
                numOfTriesPerformed++;
            }

            try {
                returnValue = invocation.invoke();
            } catch (UnrecoverableOperationException | DataCentersExhaustedException uox) {
                Logger.error(uox.getMessage());
                // These exceptions end the retry loop at once and propagate to the caller.
                throw uox;
            } catch (Exception e) {
                // Any other exception is logged and leaves returnValue null, so it counts as a
                // failure.
                Logger.logUnnecessaryError("Error invoking web-service", e);
            }

            if (null != returnValue && returnValue instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked") final Map<String, Object> returnValueMap =
                        UncheckedConversion.castAsObjectMap((Map<?, ?>) returnValue);
                // The $DataCenterFailover$ key marks a result that must be retried, presumably
                // against another data center.
                final boolean dataCenterFailover = MapUtil.booleanValueForKey(returnValueMap, "$DataCenterFailover$");

                // The server exception is kept for the final report, and the map is discarded as a
                // failed result.
                final Exception serverException = (Exception) ((Map) returnValue).get("$SERVER_EXCEPTION$");
                if (null != serverException) {
                    serverExceptions.add(serverException);
                    returnValue = null;
                }

                if (dataCenterFailover) {
                    returnValue = null;
                }
            }

            // Each failure adds 0 to 20 percent jitter to the backoff delay. For example, a 3000
            // ms delay with random 0.5 gives multiplier 0.1 and a sleep of 3300 ms.
            if (null == returnValue) {
                failureCount++;
                long nextSleep = expBackoff.nextBackOff();
                // A non-positive value means the backoff has stopped, so the next attempt follows
                // without this extra sleep.
                if (nextSleep > 0) {
                    double multiplier = random.nextDouble() * 0.2; //0 to 20%
                    nextSleep += (long) (nextSleep * multiplier); //Always add 0 to 20% of the timeout
                    MiscUtil.needToSleep(nextSleep, null, false);
                }
            }
        }

        // Repeated server messages are logged once only when they are adjacent. For example,
        // messages A, A, B, A log as A, B, A.
        if (returnValue == null) {
            Logger.error("Could not connect to Apple's web service.");
            String lastMessge = null;
            for (Exception exc : serverExceptions) {
                if (Objects.equals(exc.getMessage(), lastMessge)) continue;
                lastMessge = exc.getMessage();
                Logger.error(lastMessge);
            }
        }

        // When all tries are used up, null is returned instead of an exception being thrown.
        return returnValue;
    }

    public static WebServiceInvoker sharedInstance() {
        // Synchronizing on lock makes concurrent first calls create exactly one instance.
        synchronized (lock) {
            if (null == SHARED_INSTANCE) {
                SHARED_INSTANCE = new WebServiceInvokerDefaultImpl();
            }
            return SHARED_INSTANCE;
        }
    }
}
