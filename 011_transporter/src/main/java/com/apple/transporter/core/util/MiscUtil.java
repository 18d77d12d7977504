package com.apple.transporter.core.util;

import com.apple.transporter.core.log.Logger;

/**
 * Miscellaneous operations that are common during the implementation of Transporter components.
 */
public class MiscUtil {

    /**
     * Cannot instantiate this class
     */
    private MiscUtil() {
        throw new UnsupportedOperationException(getClass().getName() + " is designed to be used statically");
    }

    /**
     * Introduce a short internally-planned delay after a successful operation.
     *
     * @param sleepDuration the number of milliseconds to sleep
     * @param message a message to log, or <code>null</code> to log no additional messages
     */
    public static void needToSleep(long sleepDuration, String message) {
        needToSleep(sleepDuration, message, false);
    }

    /**
     * Introduce a short internally-planned delay after a successful operation.
     *
     * @param sleepDuration the number of milliseconds to sleep
     * @param message a message to log, or <code>null</code> to log no additional messages
     * @param isQuiet <code>true</code> to avoid logging additional "helpful" messages
     */
    public static void needToSleep(long sleepDuration, String message, boolean isQuiet) {
        try {
            if(! isQuiet)
                Logger.extreme("Sleeping for "+sleepDuration+" ms");

            Thread.sleep(sleepDuration);

            if(! isQuiet) {
                Logger.extreme("Done sleeping");

                if(null != message)
                    Logger.debug(message);
            }
        } catch (Throwable t) {
            Logger.extreme("Sleep operation failed.",  t);
        }
    }

    public static void needToWait(Object toWaitOn, long sleepDuration, String message, boolean isQuiet) {
        try {
            if(! isQuiet)
                Logger.extreme("Waiting for "+sleepDuration+" ms");

            // The caller must hold toWaitOn's monitor; otherwise Object.wait throws
            // IllegalMonitorStateException, which is not caught here.
            toWaitOn.wait(sleepDuration);

            if(! isQuiet) {
                Logger.extreme("Done waiting");
                // Unlike needToSleep, the message is passed to the logger even when it is null.
                Logger.debug(message);
            }
        } catch (InterruptedException t) {
            Logger.extreme("Wait operation interrupted.", t);
        }
	}
}
