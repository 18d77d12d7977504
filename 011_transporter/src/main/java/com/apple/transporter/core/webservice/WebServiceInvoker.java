package com.apple.transporter.core.webservice;

/**
 * Runs an invocation, retrying according to the implementation's policy.
 */
public interface WebServiceInvoker {
    <T> T invokeWithRetry(Invocation<T> method);

    /**
     * A common representation for invocations of a WebService.
     */
    interface Invocation<T> {
        T invoke();

        /**
         * No-op by default; invocations that care about reachability override it.
         */
        default void setNetworkIsReachable(boolean networkIsReachable) {
        }
    }
}
