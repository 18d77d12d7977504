/*
 * Writes timestamped, thread-tagged lines to standard error when the enableOSGiLogging property is
 * true. log formats each line, while logError always prints by switching output on for one call
 * and then restoring the flag.
 */
package com.apple.transporter.launcher.util;

import com.apple.transporter.launcher.api.LaunchLogger;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BootstrapLogger implements LaunchLogger {

  private final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
  private final static String outputFormat = "[%s] <%s> %s: %s";
  private final static String outputFormatNoLevel = "[%s] <%s> %s";

  private boolean LOGGING_ENABLED = false;

  public BootstrapLogger() {
    this.LOGGING_ENABLED = Boolean.getBoolean("enableOSGiLogging");
  }

  public boolean isLoggingEnabled() {
    return LOGGING_ENABLED;
  }

  /**
   * The level becomes part of the text, so a level such as WARN makes log use the format without a
   * separate level field.
   */
  public void log(String level, String message) {
    log(level+": "+message, (Throwable) null);
  }
  public void log(String message) {
    log(message, (Throwable) null);
  }

  public void log(String message, Throwable e) {
    if (LOGGING_ENABLED) {
      PrintStream output = System.err;
      Date date = new Date();
      String threadName = Thread.currentThread().getName();
      // Threads whose names contain LogWriter@ are shown simply as OSGi.
      if (threadName.contains("LogWriter@")) threadName = "OSGi";

      //Resist the urge for nested ternary operators here as they make the code too hard to read
      if (message.contains("DEBUG") || message.contains("INFO") || message.contains("WARN") || message.contains("ERROR")) {
        output.println(String.format(outputFormatNoLevel, dateFormat.format(date), threadName, message));
      } else {
        // Messages with no level word get ERROR when a throwable is given, and otherwise INFO,
        // padded to the same five characters.
        String level = (null != e)?"ERROR":" INFO"; //Right-align the levels for better log parsing
        output.println(String.format(outputFormat, dateFormat.format(date), threadName, level, message));
      }

      if (null != e) {
        e.printStackTrace(output);
      }
    }
  }

  public void logError(String message, Throwable e) {
    // Unwraps a reflective call's failure to the cause it carries, when there is one.
    if (e instanceof InvocationTargetException) {
      Throwable ex = e.getCause();
      if (null != ex) e = ex;
    }

    Throwable exceptionArg = null;
    if (LOGGING_ENABLED) {
      exceptionArg = e;
    } else {
      //Without logging enabled the stack trace is not printed, so fold
      //the exception's name and message into the logged message
      if (!LOGGING_ENABLED && e!=null
              && message!=null) {
        message += " Exception's name: " + e.getClass().getName() +
                ", Exception's message: " + e.getMessage();
      }
    }

    boolean keep = LOGGING_ENABLED;
    // Toggling the shared flag around the call is what makes errors print even when logging is
    // off.
    LOGGING_ENABLED = true; // force logging
    log(message, exceptionArg);
    LOGGING_ENABLED = keep;
  }

}
