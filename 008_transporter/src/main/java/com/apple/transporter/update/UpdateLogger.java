/*
 * Console LaunchLogger for the updater. Every overload funnels into log(msg, t, isError), which
 * does nothing when logging is disabled. Otherwise it prints a line to standard error with a
 * timestamp, the thread name and the level, followed by the stack trace when one is given.
 */
package com.apple.transporter.update;

import com.apple.transporter.launcher.api.LaunchLogger;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateLogger implements LaunchLogger {

    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
    private static final String outputFormat = "[%s] <%s> %s: %s";

    private final boolean isLoggingEnabled;

    public UpdateLogger(boolean isLoggingEnabled) {
        this.isLoggingEnabled = isLoggingEnabled;
    }

    @Override
    public boolean isLoggingEnabled() {
        return isLoggingEnabled;
    }

    @Override
    public void log(String msg) {
        log(msg, null, false);
    }

    public void log(String msg, Throwable t, boolean isError) {
        if (!isLoggingEnabled) {
            return;
        }

        PrintStream output = System.err;
        Date date = new Date();
        String threadName = Thread.currentThread().getName();
        // INFO is padded with a leading space so both levels are five characters wide and the
        // messages line up.
        String level = isError ? "ERROR" : " INFO";
        output.println(String.format(outputFormat, dateFormat.format(date), threadName, level, msg));
        if (null != t){
            t.printStackTrace(output);
        }
    }

    @Override
    public void log(String msg, Throwable t) {
        log(msg, t, false);
    }

    @Override
    public void logError(String msg, Throwable t) {
        log(msg, t, true);
    }
}
