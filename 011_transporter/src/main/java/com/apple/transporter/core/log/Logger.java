/*
 * Static logging facade that sends each message to two sinks: a log4j logger and an event logger
 * that receives structured message and error events. Until a sink is installed, log calls are
 * queued as runnables and events as objects; setLogger replays the queued calls and setEventLogger
 * drains the queued events, so code can log during startup before either sink exists. Levels map
 * to standard log4j levels or to custom levels looked up by name, and the info-x, warn, error and
 * fatal paths also post notifications on the default notification center. A per-package log file
 * is opened through the PackageLog set by setPackageLog, under the base directory given to
 * setErrorLogsPath.
 */
package com.apple.transporter.core.log;

import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.api.EventLogger;
import com.apple.transporter.core.api.OperatingSystemDetector;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.log.events.ErrorEvent;
import com.apple.transporter.core.log.events.ImmutableErrorEvent;
import com.apple.transporter.core.log.events.ImmutableMessageEvent;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.log4j2.SimpleLogger;
import com.apple.transporter.params.api.ParamCheck;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.json.simple.JSONObject;

public class Logger {
   public static final String ErrorMessageLoggedNotification = "ErrorMessageLogged";
   public static final String WarnMessageLoggedNotification = "WarnMessageLogged";
   public static final String InfoMessageLoggedNotification = "InfoMessageLogged";
   /**
    * Created lazily by sharedInstance; all logging state below is static and does not depend on
    * this instance.
    */
   private static Logger SHARED_INSTANCE;
   private static org.apache.logging.log4j.Logger LOGGER;
   private static EventLogger EVENT_LOGGER;
   private static Marker ESSENTIAL_MARKER;
   private static CorrelationKey CORRELATION_KEY;
   private static Map<String, ?> CONFIG_MAP;
   private static OperatingSystemDetector OS_DETECTOR;
   /**
    * Events written before setEventLogger installs a sink wait here in arrival order.
    */
   private static final ConcurrentLinkedQueue<EventLogger.Event> deferredEvents = new ConcurrentLinkedQueue();
   /**
    * Log calls made before setLogger installs a logger; each runnable repeats the call once LOGGER
    * is non-null.
    */
   private static final ConcurrentLinkedQueue<Runnable> deferredMessages = new ConcurrentLinkedQueue();
   private static PrintStream logHistoryStream;
   private static LogCache logCache = null;
   private static PackageLog packageLog = null;
   /**
    * Created on first use by SystemOutUTF8 with auto-flush on, so each println reaches System.out
    * immediately as UTF-8.
    */
   private static PrintWriter _SystemOutUTF8;
   private static File errorLogsBasePath;

   static PrintWriter SystemOutUTF8() {
      if (_SystemOutUTF8 == null) {
         _SystemOutUTF8 = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);
      }

      return _SystemOutUTF8;
   }

   /**
    * Text of the most recent error, kept so that an identical error logged straight after it is
    * dropped; cleared when a new package log starts.
    */
   private static final AtomicReference<String> LAST_ERROR_MESSAGE = new AtomicReference();
   /**
    * Custom levels resolved by name on first use and then cached.
    */
   private static Level DEBUG_X;
   private static Level INFO_X;

   public static void setConfigMap(Map<String, ?> config) {
      CONFIG_MAP = config;
   }

   /**
    * Passing null only clears the field. With a real logger, each deferred call runs in queue
    * order and now sees LOGGER set, so it logs directly instead of queuing again.
    */
   static void setLogger(org.apache.logging.log4j.Logger theLogger) {
      LOGGER = theLogger;
      if (null != LOGGER) {
         deferredMessages.forEach(Runnable::run);
         deferredMessages.clear();
      }

   }

   /**
    * Queued events are written before EVENT_LOGGER is assigned, so they come out ahead of later
    * events. While draining, a concurrent writeEvent still sees no sink and enqueues, and the loop
    * picks that event up because it polls until the queue is empty. A write failure is logged, or
    * deferred as an error call if no logger exists yet. A null argument is ignored and leaves the
    * queue intact.
    */
   public static void setEventLogger(EventLogger eventLogger) {
      if (null != eventLogger) {
         while(!deferredEvents.isEmpty()) {
            EventLogger.Event event = (EventLogger.Event)deferredEvents.poll();
            if (null != event) {
               try {
                  eventLogger.write(event);
               } catch (IOException ex) {
                  String msg = ex.getMessage();
                  if (null == LOGGER) {
                     deferredMessages.add(() -> {
                        error(msg);
                     });
                  } else {
                     LOGGER.error(msg);
                  }
               }
            }
         }

         EVENT_LOGGER = eventLogger;
      }

   }

   public static void setOperatingSystemDetector(OperatingSystemDetector osDetector) {
      OS_DETECTOR = osDetector;
   }

   /**
    * Always returns true.
    */
   public static boolean configureLogging(Map<String, ?> config, OperatingSystemDetector osDetector) {
      setConfigMap(config);
      setOperatingSystemDetector(osDetector);
      return true;
   }

   /**
    * Safe to call repeatedly: only fields that are still unset are filled, and the correlation key
    * comes from the global services.
    */
   public static void startLogger() {
      if (null == LOGGER) {
         setLogger(LogManager.getLogger("com.apple.transporter"));
      }

      if (null == CORRELATION_KEY) {
         CORRELATION_KEY = TransporterGlobalValues.getTransporterServices().getCorrelationKey();
      }

   }

   /**
    * The supplied key is used only when no key is set yet; ParamCheck rejects null only in that
    * case.
    */
   public static void startLogger(@Nonnull CorrelationKey correlationKey) {
      if (null == LOGGER) {
         setLogger(LogManager.getLogger("com.apple.transporter"));
      }

      if (null == CORRELATION_KEY) {
         CORRELATION_KEY = (CorrelationKey)ParamCheck.requireNonNull(correlationKey, "correlationKey");
      }

   }

   public static String stackTraceToString(Throwable aThrowable) {
      return ErrorEvent.getStackTrace(aThrowable);
   }

   public static void jsonMessage(JSONObject jsonObject) {
      jsonMessage(jsonObject, true);
   }

   /**
    * The markers let the JSON text be picked out of the log; an empty serialisation is skipped.
    */
   public static void jsonMessage(JSONObject jsonObject, boolean writeEvent) {
      String logMsg = jsonObject.toJSONString();
      if (!StringUtil.stringIsNullOrEmpty(logMsg)) {
         extreme("JSON-START>>" + logMsg + "<<JSON-END", (Throwable)null, writeEvent);
      }
   }

   /**
    * A null event throws NullPointerException; otherwise the event is written now or queued for
    * setEventLogger.
    */
   public static void writeEvent(EventLogger.Event event) {
      Objects.requireNonNull(event);
      if (null != EVENT_LOGGER) {
         try {
            EVENT_LOGGER.write(event);
         } catch (IOException ex) {
            LOGGER.error(ex.getMessage());
         }
      } else {
         deferredEvents.add(event);
      }

   }

   private static void writeMessageEvent(String logMsg, String level) {
      // The built event is passed to writeEvent through map.
      ImmutableMessageEvent.builder().level(level).text(logMsg).build().map(Logger::writeEvent);
   }

   private static void writeExceptionEvent(Throwable aThrowable) {
      if (null != aThrowable) {
         // Without a correlation key the event still gets a unique key, "OSGi-FAILED-" followed by
         // a random UUID.
         String correlationKey = null != CORRELATION_KEY ? CORRELATION_KEY.value() : "OSGi-FAILED-" + UUID.randomUUID();
         // A throwable with no message, such as a bare NullPointerException, reports its class
         // name "java.lang.NullPointerException".
         String msg = Optional.ofNullable(aThrowable.getMessage()).orElse(aThrowable.getClass().getName());
         String stacktrace = ErrorEvent.getStackTrace(aThrowable);
         ImmutableErrorEvent.builder().correlationKey(correlationKey).message(msg).stacktrace(stacktrace).build().map(Logger::writeEvent);
         // The stack trace also goes to the debug log; writeEvent is false so no second message
         // event is produced.
         debug(stacktrace, (Throwable)null, false);
      }
   }

   public static void extreme(String logMsg) {
      extreme(logMsg, (Throwable)null, true);
   }

   public static void extreme(String logMsg, Throwable aThrowable) {
      extreme(logMsg, aThrowable, true);
   }

   /**
    * writeEvent false suppresses both the message event and the exception event, as jsonMessage
    * requests when asked.
    */
   private static void extreme(String logMsg, Throwable aThrowable, boolean writeEvent) {
      if (!StringUtil.stringIsNullOrEmpty(logMsg)) {
         if (writeEvent) {
            writeMessageEvent(logMsg, "EXTREME");
         }

         // The deferred call passes only the message; the throwable part below runs now either
         // way.
         if (null == LOGGER) {
             deferredMessages.add(() -> extreme(logMsg));
         } else {
            if (null == DEBUG_X) {
               DEBUG_X = Level.getLevel("DBG-X");
            }

            LOGGER.log(DEBUG_X, logMsg);
         }

         // The summary line always goes through the public overload, while the exception event
         // depends on writeEvent.
         if (aThrowable != null) {
            extreme("An exception has occurred: " + aThrowable.getMessage());
            if (writeEvent) {
               writeExceptionEvent(aThrowable);
            }
         }
      }

   }

   /**
    * Same structure as extreme but at the standard DEBUG level.
    */
   private static void debug(String logMsg, Throwable aThrowable, boolean writeEvent) {
      if (!StringUtil.stringIsNullOrEmpty(logMsg)) {
         if (writeEvent) {
            writeMessageEvent(logMsg, "DEBUG");
         }

         if (null == LOGGER) {
            deferredMessages.add(() -> {
               debug(logMsg);
            });
         } else {
            LOGGER.debug(logMsg);
         }

         if (aThrowable != null) {
            debug("An exception has occurred: " + aThrowable.getMessage());
            if (writeEvent) {
               writeExceptionEvent(aThrowable);
            }
         }
      }

   }

   public static void debug(String logMsg) {
      debug(logMsg, (Throwable)null, true);
   }

   public static void debug(String logMsg, Throwable aThrowable) {
      debug(logMsg, aThrowable, true);
   }

   /**
    * Logs at the custom "INFO-X" level; the Info notification is posted only once a logger exists,
    * so a deferred call posts it when replayed.
    */
   public static void infoMessage(String logMsg) {
      if (!StringUtil.stringIsNullOrEmpty(logMsg)) {
         writeMessageEvent(logMsg, "INFO-X");
         if (null == LOGGER) {
            deferredMessages.add(() -> {
               infoMessage(logMsg);
            });
         } else {
            if (null == INFO_X) {
               INFO_X = Level.getLevel("INFO-X");
            }

            LOGGER.log(INFO_X, logMsg);
            postLogNotification(logMsg, Logger.LogLevel.Info, "InfoMessageLogged");
         }
      }

   }

   public static void info(String logMsg) {
      info(logMsg, (Throwable)null);
   }

   /**
    * Unlike infoMessage, plain info posts no notification.
    */
   public static void info(String logMsg, Throwable aThrowable) {
      if (!StringUtil.stringIsNullOrEmpty(logMsg)) {
         writeMessageEvent(logMsg, "INFO");
         if (null == LOGGER) {
            deferredMessages.add(() -> {
               info(logMsg);
            });
         } else {
            LOGGER.info(logMsg);
         }

         if (aThrowable != null) {
            info("An exception has occurred: " + aThrowable.getMessage());
            writeExceptionEvent(aThrowable);
         }
      }

   }

   public static void warn(String logMsg) {
      warn(logMsg, (Throwable)null);
   }

   /**
    * Posts a Warn notification when logged directly.
    */
   public static void warn(String logMsg, Throwable aThrowable) {
      if (!StringUtil.stringIsNullOrEmpty(logMsg)) {
         writeMessageEvent(logMsg, "WARN");
         if (null == LOGGER) {
            deferredMessages.add(() -> {
               warn(logMsg);
            });
         } else {
            LOGGER.warn(logMsg);
            postLogNotification(logMsg, Logger.LogLevel.Warn, "WarnMessageLogged");
         }

         if (aThrowable != null) {
            warn("An exception has occurred: " + aThrowable.getMessage());
            writeExceptionEvent(aThrowable);
         }
      }

   }

   public static void error(String logMsg) {
      error(logMsg, (Throwable)null, true);
   }

   public static void error(String logMsg, boolean postNotification) {
      error(logMsg, (Throwable)null, postNotification);
   }

   public static void error(String logMsg, Throwable aThrowable) {
      error(logMsg, aThrowable, true);
   }

   /**
    * getAndSet stores the new text before comparing, so only back-to-back repeats are dropped:
    * error("A"), error("A") logs once, while error("A"), error("B"), error("A") logs all three. A
    * dropped repeat writes no event and posts no notification.
    */
   public static void error(String logMsg, Throwable aThrowable, boolean postNotification) {
      if (!StringUtil.stringIsNullOrEmpty(logMsg)) {
         String lastMessage = (String)LAST_ERROR_MESSAGE.getAndSet(logMsg);
         if (logMsg.equals(lastMessage)) {
            return;
         }

         writeMessageEvent(logMsg, "ERROR");
         if (null == LOGGER) {
            // replayed directly, since going through error() again would be dropped as a duplicate
            deferredMessages.add(() -> {
               LOGGER.error(logMsg);
               if (postNotification) {
                  postLogNotification(logMsg, Logger.LogLevel.Error, "ErrorMessageLogged");
               }
            });
         } else {
            LOGGER.error(logMsg);
            if (postNotification) {
               postLogNotification(logMsg, Logger.LogLevel.Error, "ErrorMessageLogged");
            }
         }

         if (aThrowable != null) {
            // The summary goes through error() with notification on, whatever postNotification
            // was; it also replaces LAST_ERROR_MESSAGE.
            error("An exception has occurred: " + aThrowable.getMessage());
            writeExceptionEvent(aThrowable);
         }
      }

   }

   public static void fatal(String logMsg) {
      fatal(logMsg, (Throwable)null);
   }

   /**
    * Fatal messages are written at log4j ERROR level.
    */
   public static void fatal(String logMsg, Throwable aThrowable) {
      if (!StringUtil.stringIsNullOrEmpty(logMsg)) {
         writeMessageEvent(logMsg, "FATAL");
         if (null == LOGGER) {
            deferredMessages.add(() -> {
               fatal(logMsg);
            });
         } else {
            LOGGER.error(logMsg);
            NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
            // Unlike postLogNotification, this posts with no user info, so no logLevel entry is
            // attached.
            defaultCenter.postNotification("ErrorMessageLogged", logMsg, null);
         }

         if (aThrowable != null) {
            fatal("An exception has occurred: " + aThrowable.getMessage());
            writeExceptionEvent(aThrowable);
         }
      }

   }

   /**
    * Goes to a separate logger named "essential" with the ESSENTIAL marker, so the log4j
    * configuration can route these lines apart from the main logger.
    */
   public static void essential(String logMsg) {
      if (StringUtils.isEmpty(logMsg)) {
         return;
      }

      writeMessageEvent(logMsg, "ESSENTIAL");

      if (null == LOGGER) {
         deferredMessages.add(() -> {
            essential(logMsg);
         });
      } else {
         if (null == ESSENTIAL_MARKER) {
            ESSENTIAL_MARKER = MarkerManager.getMarker("ESSENTIAL");
         }
         LogManager.getLogger("essential").info(ESSENTIAL_MARKER, logMsg);
      }
   }

   /**
    * The LogLevel is stored in the notification's user info under "logLevel" for observers.
    */
   private static void postLogNotification(String logMsg, LogLevel level, String loggedNotification) {
      NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
      Notification notification = new Notification(loggedNotification, logMsg);
      notification.getUserInfo().put("logLevel", level);
      defaultCenter.postNotification(notification);
   }

   /**
    * Does nothing while no history stream is set.
    */
   public static void logHistoryStreamPrintln(String msg) {
      if (null != logHistoryStream) {
         logHistoryStream.println(msg);
      }

   }

   public static void closeLogPrintStream() {
      if (logHistoryStream != null) {
         logHistoryStream.close();
      }

   }

   /**
    * Logged only when the system property logUnnecessaryErrors is "true", ignoring case, per
    * Boolean.getBoolean.
    */
   public static void logUnnecessaryError(String message) {
      if (shouldLogUnnecessaryErrors()) {
         error(message);
      }

   }

   public static void logUnnecessaryError(String message, Throwable t) {
      if (shouldLogUnnecessaryErrors()) {
         error(message, t);
      }

   }

   /**
    * With the property off, the caller's message is dropped but an exception still yields its
    * summary line and error event.
    */
   public static void logExceptionWithUnnecessaryError(String message, Throwable t) {
      if (shouldLogUnnecessaryErrors()) {
         error(message, t);
      } else {
         // The message is skipped, so only the exception summary and event are logged.
         if (t != null) {
            error("An exception has occurred: " + t.getMessage());
            writeExceptionEvent(t);
         }
      }

   }

   public static boolean shouldLogUnnecessaryErrors() {
      return Boolean.getBoolean("logUnnecessaryErrors");
   }

   /**
    * Synchronized so concurrent first calls create only one instance.
    */
   public static synchronized Logger sharedInstance() {
      if (SHARED_INSTANCE == null) {
         SHARED_INSTANCE = new Logger();
      }

      return SHARED_INSTANCE;
   }

   /**
    * The first call creates a cache over the current LOGGER; later calls restart the existing
    * cache instead of creating another one.
    */
   public static synchronized void startCachingLogMessages() {
      if (null == logCache) {
         logCache = LogCache.createLogCache(LOGGER);
      } else {
         logCache.start();
      }

   }

   public static synchronized void stopCachingLogMessages() {
      if (null != logCache) {
         logCache.stop();
      }

   }

   /**
    * Detaches the cache before closing it, so a later start creates a fresh one; returns the
    * closed cache, or null if none exists.
    */
   public static synchronized LogCache clearLogCache() {
      if (null == logCache) {
         return null;
      } else {
         LogCache logCacheSave = logCache;
         logCache = null;
         logCacheSave.close();
         return logCacheSave;
      }
   }

   /**
    * The cache is cleared in finally, so it is consumed even when transportLog throws; later calls
    * return empty until caching starts again.
    */
   public static synchronized Optional<TransportLog> transportLog() {
      if (null == logCache) {
         return Optional.empty();
      } else {
         Optional<TransportLog> result;
         try {
            result = Optional.ofNullable(logCache.transportLog());
         } finally {
            clearLogCache();
         }

         return result;
      }
   }

   /**
    * CONFIG_MAP must already be set by setConfigMap or configureLogging. The "errorLogs" config
    * entry wins over the system property of the same name, and a missing or empty value reaches
    * absolutePathForFile as a null File. A failed lookup is logged and gives "", as does an empty
    * result.
    */
   public static String errorLogsPathFromProperty() {
      String destOption = (String)CONFIG_MAP.get("errorLogs");
      if (null == destOption) {
         destOption = (String)SysProps.getString("errorLogs").orElse((String) null);
      }

      File destFile = null;
      if (destOption != null && !destOption.isEmpty()) {
         destFile = new File(destOption);
      }

      try {
         destOption = CoreFileUtil.absolutePathForFile(destFile, OS_DETECTOR);
      } catch (IOException ioe) {
         error("Cannot get the full destination path.", ioe);
         destOption = null;
      }

      String destPath = "";
      if (destOption != null && !destOption.isEmpty()) {
         File aFile = new File(destOption);
         destPath = aFile.getAbsolutePath();
      }

      return destPath;
   }

   /**
    * destPath must be non-null; new File throws NullPointerException otherwise.
    */
   public static void setErrorLogsPath(String destPath) {
      errorLogsBasePath = new File(destPath);
   }

   public static void setPackageLog(@Nonnull PackageLog aPackageLog) {
      packageLog = aPackageLog;
   }

   /**
    * Clearing the last error means the first error of a new package is never dropped as a repeat.
    * With both a package file and a base path, setPackageLog must have been called. An
    * IllegalStateException from startPackage is only logged; by then the new package's file is
    * already open.
    */
   public static void startLogFileForPackage(File aPkgFile) {
      LAST_ERROR_MESSAGE.set(null);
      if (aPkgFile != null && errorLogsBasePath != null) {
         try {
            packageLog.startPackage(aPkgFile, errorLogsBasePath);
         } catch (IllegalStateException e) {
            error(e.getMessage(), e);
         }
      }

   }

   /**
    * Requires setPackageLog to have been called.
    */
   public static void cleanupLogFileForPackage(boolean success) {
      packageLog.stopPackage(success);
   }

   /**
    * Levels are compared by reference with the standard constants; any other level, such as TRACE
    * or FATAL, goes to extreme.
    */
   public static SimpleLogger simpleLogger() {
      return (lvl, msg, th) -> {
         if (lvl == Level.DEBUG) {
            debug(msg, th);
         } else if (lvl == Level.INFO) {
            info(msg, th);
         } else if (lvl == Level.WARN) {
            warn(msg, th);
         } else if (lvl == Level.ERROR) {
            error(msg, th);
         } else {
            extreme(msg, th);
         }

      };
   }

   /**
    * Carried in the user info of posted log notifications.
    */
   public static enum LogLevel {
      Info,
      Warn,
      Error;
   }
}
