/*
 * Defines a logging sink whose level-named default methods all forward to the single abstract log
 * method, so an implementation only has to supply log and decide where each LogDest is written.
 */
package com.apple.transporter.transport.http.api;

import org.apache.logging.log4j.Level;

/**
 * Logging used by the transport.
 * The <code>LogDest</code> is used to identify which log will receive the
 * messages.
 */
public interface TransportLogger {
  /**
   * Routing is left to the log implementation; UploadContext passes ALL for its progress and
   * warning messages.
   */
  enum LogDest {
    TRANSPORT, ROOT, ALL
  }

  void log(LogDest dest, Level level, String msg, Object... objects);

  default void trace(LogDest dest, String msg, Object... objects) {
    log(dest, Level.TRACE, msg, objects);
  }

  default void debug(LogDest dest, String msg, Object... objects) {
    log(dest, Level.DEBUG, msg, objects);
  }

  default void info(LogDest dest, String msg, Object... objects) {
    log(dest, Level.INFO, msg, objects);
  }

  default void warn(LogDest dest, String msg, Object... objects) {
    log(dest, Level.WARN, msg, objects);
  }

  default void error(LogDest dest, String msg, Object... objects) {
    log(dest, Level.ERROR, msg, objects);
  }
}
