/*
 * Sets up log4j and commons logging from system properties, then routes every log call through one
 * set of static helpers that write to the slf4j logger, an in-memory cache and an optional
 * per-package log file. configureLogging must run first: until it sets the logger field, the level
 * methods reach only the cache and file paths through appendToLogCache. Messages at info-message,
 * warn, error and fatal level are also posted to the NotificationCenter. A single shared instance
 * observes upload notifications: it records the uploaded files' details and later writes them to a
 * tab-separated history file.
 */
package com.apple.transporter.log;

import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.model.ITMSPackage;
import com.apple.transporter.util.FileUtil;
import com.apple.transporter.util.NSPathUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.LoggerFactory;

public class Logger {

    // Level attached to posted log notifications
    public enum Level {
        /**
         * Stored under the "logLevel" user-info key of each notification built by
         * postLogNotification, so observers can tell the severity apart without parsing the
         * message.
         */
        Info, Warn, Error
    }    

    // Notification type
    public static final String ErrorMessageLoggedNotification = "ErrorMessageLogged";
    public static final String WarnMessageLoggedNotification = "WarnMessageLogged";
    public static final String InfoMessageLoggedNotification = "InfoMessageLogged";
    
    // Logging objects
    private static org.slf4j.Logger logger;
    /**
     * Root log4j logger; it stays null until configureLogging runs, and essential checks it before
     * touching appenders.
     */
    private static org.apache.log4j.Logger rootLogger;
    /**
     * Looked up by the names "console" and "file" that setDefaultProperties gives its appenders;
     * either can be null, and fileAppender is set to null on purpose when no usable -o path is
     * given.
     */
    private static Appender consoleAppender;
    private static Appender fileAppender;

    // Log history fields
    private static PrintStream logHistoryStream;
    /**
     * Set to true both for the "extreme" values of the v property and when v is absent;
     * configureLogging uses it together with the raw value to pick the commons logging
     * implementation and the root level.
     */
    private static boolean isExtremeLogging;
    private static Logger sharedInstance;

    

    /**
     * SimpleDateFormat pattern for the last-modified column of the log history file: weekday, full
     * month name, day, time, zone and year.
     */
    private static String timestampFormatString = "EEE MMMMM dd HH:mm:ss zzz yyyy";
    /**
     * Filled by gatherUploadFilesInfo from the notification's object and read by
     * logSuccessfulUploadPackageFiles; each key is a file name and each value must hold Long
     * values under "RemoteFileLastModified" and "RemoteFileSize".
     */
    private Map<String, Map<String, ?>> uploadedFilesInfo; // of <String,Map of <String,object> > [index of filename] --> [fileinfo dict]

    private String packageName;

    /**
     * Created lazily by appendToLogCache while caching is on; logCache() and clearLogCache drop
     * it, so the next cached line starts a fresh one.
     */
    private static LogCache logCache = null;
    private static boolean doLogCaching;

    /**
     * Guards the two addObserver calls so calling configureLogging again with loghistory set does
     * not register the shared instance twice.
     */
    private static boolean notificationsAdded = false;

    private static PrintWriter _SystemOutUTF8 = null;

    /**
     * Directory for per-package log files; while it is null, startLogFileForPackage opens no file.
     */
    private static File errorLogsBasePath;
    /**
     * Volatile because the per-package file and writer are swapped by start/cleanup calls and read
     * by appendToLogCache, which may run on other threads.
     */
    private static volatile File currentPackageLogFile;
    private static volatile Writer currentPackageLogStream;

    /**
     * Lazily wraps System.out in an auto-flushing UTF-8 writer so console output from essential
     * and the level warnings is encoded the same way whatever the platform default is.
     */
    private static PrintWriter SystemOutUTF8() {
        if (_SystemOutUTF8 == null) {
            try {
                _SystemOutUTF8 = new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"), true);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is built-in.  We know it's supported, so ignore.
            }
        }
        return _SystemOutUTF8;
    }

    /**
     * Order matters: log4j is reset and configured from defaults, the appenders are fetched,
     * commons logging is chosen, and only then is the slf4j logger obtained. Returns false only
     * when the log history stream cannot be opened, and in that case the log cache is not cleared.
     * Example: v=detailed gives isExtremeLogging false, NoOpLog and root level DEBUG; v absent
     * gives NoOpLog and leaves the root at the trace level from the defaults.
     */
    public static boolean configureLogging() {

        // Keep log4j from using the thread context class loader
        System.setProperty("log4j.ignoreTCL", "true");

        
        Properties props = new Properties();
        try {
            // Resetting first drops the appenders of any earlier configuration, so a second call
            // does not attach duplicate console or file appenders.
            BasicConfigurator.resetConfiguration();
            setDefaultProperties(props);
            PropertyConfigurator.configure(props);            
        } catch (Exception e) {
            // If property-based configuration throws, log4j falls back to its basic configuration.
            BasicConfigurator.configure();
        }

        // Set the root logger
        rootLogger = org.apache.log4j.Logger.getRootLogger();
        consoleAppender = rootLogger.getAppender("console");
        fileAppender = rootLogger.getAppender("file");

        // Check for an XML output format and set the console appender target to
        // "System.err"
        String outputFormat = System.getProperty("outputFormat");
        // With XML output requested, console log lines are pointed at stderr, leaving stdout for
        // the XML.
        if (outputFormat != null && outputFormat.equalsIgnoreCase("xml")) {
            ((ConsoleAppender) consoleAppender).setTarget("System.err");
        }

        // Check the logging level
        String logLevel = System.getProperty("v");
        isExtremeLogging = false;

        if (logLevel != null && (logLevel.equals("eXtreme") || logLevel.equals("extreme"))) {
            isExtremeLogging = true;
        } else if (logLevel == null) {
            isExtremeLogging = true;
        }

        // Without a v value, or with a non-extreme value, commons logging is silenced; only an
        // explicit extreme value enables SimpleLog below.
        if (logLevel == null || !isExtremeLogging) {

            // This turns off commons logging.
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");

        } else { // isExtremeLogging == true

            if (isExtremeLogging) {
                // This turns on commons logging through SimpleLog
                String simpleLogDefaultLog = System.getProperty("simpleLogDefaultLog");
                // SimpleLog's default level falls back to "error" when simpleLogDefaultLog is
                // unset or empty.
                if (simpleLogDefaultLog == null || simpleLogDefaultLog.length() == 0)
                    simpleLogDefaultLog = "error";

                System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
                System.setProperty("org.apache.commons.logging.simplelog.defaultlog", simpleLogDefaultLog);
            }
        }

        // Don't get the logger until after we've set the logging implementation for commons logging!
        logger = LoggerFactory.getLogger(Logger.class);

        // An absent or empty v value leaves the root level at trace, as set in
        // setDefaultProperties. Each branch logs its choice after setting the level, so with "off"
        // the message reaches only the cache and the per-package file.
        if (logLevel != null && logLevel.length() > 0) {
            if (isExtremeLogging) {
                // log4j has no "eXtreme" level, so we use TRACE to indicate the
                // extreme log level.
                rootLogger.setLevel(org.apache.log4j.Level.TRACE);
                Logger.info("Logging level set to eXtreme");
            } else if (logLevel.equals("detailed")) {
                rootLogger.setLevel(org.apache.log4j.Level.DEBUG);
                Logger.info("Logging level set to detailed");
            } else if (logLevel.equals("informational")) {
                rootLogger.setLevel(org.apache.log4j.Level.INFO);
                Logger.info("Logging level set to informational");
            } else if (logLevel.equals("critical")) {
                rootLogger.setLevel(org.apache.log4j.Level.ERROR);
                Logger.info("Logging level set to critical");
            } else if (logLevel.equals("off")) {
                rootLogger.setLevel(org.apache.log4j.Level.OFF);
                Logger.info("Logging level set to off");
            } else {
                // For an unrecognised value these lines only print to stdout; the root level set
                // by the defaults is not changed here.
                SystemOutUTF8().println("Unknown logging level: " + logLevel + " specified. Defaulting to critical.");
                SystemOutUTF8().println("  valid choices are: off, detailed, informational, critical");
            }
        }

        // Get the path to the log file
        String logFilePath = System.getProperty("o");
        // A null result comes from a missing, unresolvable or unusable path, and leads to the file
        // appender being removed below.
        File logFile = Logger.validateAndCreateLogFile(logFilePath);

        // If the log file is created, configure the file appender
        // Otherwise, remove the file appender.
        if (logFile != null) {
            // Redirecting the existing appender and calling activateOptions reopens it on the
            // requested path in place of the temp file chosen in setDefaultProperties.
            if (fileAppender != null) {
                ((FileAppender) fileAppender).setFile(logFile.getPath());
                ((FileAppender) fileAppender).activateOptions();
                Logger.info("Logging to file: " + logFile.getPath());
            }
        } else {
            if (fileAppender != null) {
                rootLogger.removeAppender(fileAppender);
                fileAppender = null;
            }
        }

        // If the -loghistory parameter is used, open the log history stream
        String logHistoryFilePath = System.getProperty("loghistory");
        // The history file is checked the same way as the main log file but written through a
        // plain PrintStream, which truncates any existing content.
        File logHistoryFile = Logger.validateAndCreateLogFile(logHistoryFilePath);
        if (logHistoryFile != null) {
            try {
                FileOutputStream outputStream = new FileOutputStream(logHistoryFile);
                logHistoryStream = new PrintStream(outputStream);
            } catch (FileNotFoundException fnfe) {
                Logger.error("An error occurred while creating the print stream to the log history file.", fnfe);
                return false;
            } catch (Throwable t) {
                Logger.error("An error occurred while creating the print stream to the log history file.", t);
                return false;
            }

            // Make sure to add the observers for the log history
            if (!notificationsAdded) {
                NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
                // The observer methods are named by string, so renaming gatherUploadFilesInfo or
                // logSuccessfulUploadPackageFiles breaks this registration without a compile
                // error.
                defaultCenter.addObserver(Logger.sharedInstance(), "gatherUploadFilesInfo", "FinishedUploadOfFilesInPackage", null);
                defaultCenter.addObserver(Logger.sharedInstance(), "logSuccessfulUploadPackageFiles", "PackageUploadSucceeded", null);
                notificationsAdded = true;
            }
        }
        // Clear the cache when the logging properties are being configured.
        Logger.clearLogCache();
        return true;
    }

    /**
     * Builds the log4j configuration used on each call: root at trace with console (stderr) and
     * file appenders, both UTF-8 and sharing one timestamp-and-thread pattern, and several
     * third-party packages capped at warn.
     */
    private static void setDefaultProperties(Properties props) {

        String conversionPattern = "[%d{yyyy-MM-dd HH:mm:ss zzz}] <%t> %m%n";

        // rootLogger
        props.setProperty("log4j.rootLogger", "trace, console, file");

        // Console Appender
        props.setProperty("log4j.appender.console", "org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.console.target", "System.err");
        props.setProperty("log4j.appender.console.layout", "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.console.layout.ConversionPattern", conversionPattern);
        props.setProperty("log4j.appender.console.encoding", "UTF-8");

        // File Appender
        props.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");
        props.setProperty("log4j.appender.file.encoding", "UTF-8");

        // In case the file property is not set by any command line option and nothing gets written to it,
        // we set a path to a temporary file and mark that file to be deleted on exit. 
        try {
            // Create the temp file and set it for deletion.
            final File f = File.createTempFile("temp", null);
            // The temp file gives the file appender a valid target until -o supplies a real one,
            // and is removed when the JVM exits.
            f.deleteOnExit();

            // Set the file handler to use the temp file.
            props.setProperty("log4j.appender.file.file", f.getPath());
        } catch (IOException e) {
            // No temp file; the file appender gets no default path.
        }

        props.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.file.layout.ConversionPattern", conversionPattern);

        // Loggers
        props.setProperty("log4j.logger.com.asperasoft", "warn");
        props.setProperty("log4j.logger.aspera", "warn");
        props.setProperty("log4j.logger.com.apple.jingle.leghorn", "warn");
        props.setProperty("log4j.logger.com.webobjects", "warn");

        props.setProperty("log4j.logger.org.apache.http", "warn");
        props.setProperty("log4j.logger.org.apache.http.wire", "warn");

        return;
    }

    
    /**
     * Returns the full printed stack trace, or the empty string for null, so callers can log it
     * without a null check.
     */
    public static String stackTraceToString(Throwable aThrowable) {
        if (aThrowable != null) {
            final StringWriter stackTraceSW = new StringWriter();
            aThrowable.printStackTrace(new PrintWriter(stackTraceSW));
            return stackTraceSW.toString();
        }
        return "";
    }

    /**
     * Each level method skips null or empty messages, adds its own prefix, writes to slf4j only
     * once configureLogging has set the logger, and always offers the prefixed text to
     * appendToLogCache.
     */
    public static void extreme(String logMsg) {
        if (logMsg == null || logMsg.length() == 0) {
            return;
        }

        final String message = "DBG-X: " + logMsg;

        if (logger != null) {
            logger.trace(message);
        }

        appendToLogCache(message);
    }

    /**
     * The Throwable overloads at every level log the message, then the exception's message, then
     * its stack trace at debug level through showExceptionInfo.
     */
    public static void extreme(String logMsg, Throwable aThrowable) {
        extreme(logMsg);
        if (aThrowable != null) {
            extreme("An exception has occurred: " + aThrowable.getMessage());
        }
        showExceptionInfo(aThrowable, true);
    }

    public static void debug(String logMsg) {
        if (logMsg == null || logMsg.length() == 0) {
            return;
        }

        final String message = "DEBUG: " + logMsg;

        if (logger != null) {
            logger.debug(message);
        }

        appendToLogCache(message);
    }

    public static void debug(String logMsg, Throwable aThrowable) {
        debug(logMsg);
        if (aThrowable != null) {
            debug("An exception has occurred: " + aThrowable.getMessage());
        }
        showExceptionInfo(aThrowable, true);
    }

    /**
     * Unlike info, this variant uses the " INFO-X: " prefix and also posts an InfoMessageLogged
     * notification carrying the unprefixed message.
     */
    public static void infoMessage(String logMsg) {
        if (logMsg == null || logMsg.length() == 0) {
            return;
        }

        final String message = " INFO-X: " + logMsg;

        if (logger != null) {
            logger.info(message);
        }

        appendToLogCache(message);
        postLogNotification(logMsg, Level.Info, InfoMessageLoggedNotification);
    }

    public static void info(String logMsg) {
        if (logMsg == null || logMsg.length() == 0) {
            return;
        }

        final String message = " INFO: " + logMsg;

        if (logger != null) {
            logger.info(message);
        }

        appendToLogCache(message);
    }

    public static void info(String logMsg, Throwable aThrowable) {
        info(logMsg);
        if (aThrowable != null) {
            info("An exception has occurred: " + aThrowable.getMessage());
        }
        showExceptionInfo(aThrowable, true);
    }

    public static void warn(String logMsg) {
        if (logMsg == null || logMsg.length() == 0) {
            return;
        }

        final String message = " WARN: " + logMsg;

        if (logger != null) {
            logger.warn(message);
        }

        appendToLogCache(message);
        postLogNotification(logMsg, Level.Warn, WarnMessageLoggedNotification);
    }

    public static void warn(String logMsg, Throwable aThrowable) {
        warn(logMsg);
        if (aThrowable != null) {
            warn("An exception has occurred: " + aThrowable.getMessage());
        }
        showExceptionInfo(aThrowable, true);
    }

    public static void error(String logMsg) {
        error(logMsg, true);
    }

    /**
     * postNotification lets callers log an error without posting ErrorMessageLogged; the
     * notification carries the message without its "ERROR: " prefix.
     */
    public static void error(String logMsg, boolean postNotification) {
        if (logMsg == null || logMsg.length() == 0) {
            return;
        }

        final String message = "ERROR: " + logMsg;

        if (logger != null) {
            logger.error(message);
        }

        appendToLogCache(message);

        if (postNotification) {
            postLogNotification(logMsg, Level.Error, ErrorMessageLoggedNotification);
        }
    }

    public static void error(String logMsg, Throwable aThrowable) {
        error(logMsg, aThrowable, true);
    }

    public static void error(String logMsg, Throwable aThrowable, boolean postNotification) {
        error(logMsg, postNotification);
        if (aThrowable != null) {
            error("An exception has occurred: " + aThrowable.getMessage());
        }
        showExceptionInfo(aThrowable, postNotification);
    }

    /**
     * Posts ErrorMessageLogged through the name/object overload, so no "logLevel" entry is
     * attached, and it posts before the message reaches the cache.
     */
    public static void fatal(String logMsg) {
        if (logMsg == null || logMsg.length() == 0) {
            return;
        }

        final String message = "ERROR: " + logMsg;

        if (logger != null) {
            logger.error(message);
        }

        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.postNotification(ErrorMessageLoggedNotification, logMsg, null);

        appendToLogCache(message);
    }

    public static void fatal(String logMsg, Throwable aThrowable) {
        fatal(logMsg);
        if (aThrowable != null) {
            fatal("An exception has occurred: " + aThrowable.getMessage());
        }
        showExceptionInfo(aThrowable, true);
    }

    /**
     * Logs the string given to the console ALWAYS. It also adds the string to
     * the log file if the root logger has been initialized as well as the logCache.
     * 
     * @param logMsg
     *         the string to display and log to a file; null or empty strings are ignored.
     */
    public static void essential(String logMsg) {
        // Goes to the cache unprefixed and straight to stdout, so it shows even when the root
        // level is off.
        if (logMsg == null || logMsg.length() == 0) {
            return;
        }

        appendToLogCache(logMsg);
        SystemOutUTF8().println(logMsg);

        // Write to the log file as well
        if (rootLogger != null) {
            // The console appender is taken off for the duration so the log4j call below reaches
            // only the file, since the message was already printed to stdout.
            if (consoleAppender != null) {
                rootLogger.removeAppender(consoleAppender);
            }
            if (fileAppender != null) {
                // Swapping the file layout to the bare "%m%n" pattern writes the line without
                // timestamp or thread; the old pattern is restored before the console appender
                // comes back. Logging at error level lets the line through any root level except
                // OFF.
                PatternLayout patternLayout = (PatternLayout) fileAppender.getLayout();
                String oldConversionPattern = patternLayout.getConversionPattern();
                patternLayout.setConversionPattern("%m%n");
                if (logger != null) {
                    logger.error(logMsg);
                }
                patternLayout.setConversionPattern(oldConversionPattern);
            }
            if (consoleAppender != null) {
                rootLogger.addAppender(consoleAppender);
            }
        }

    }

    /**
     * Observers receive the raw message as the notification object, with the Level enum under
     * "logLevel" in its user info.
     */
    private static void postLogNotification(String logMsg, Level level, String loggedNotification) {
        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        Notification notification = new Notification(loggedNotification, logMsg);
        notification.getUserInfo().put("logLevel", level);
        defaultCenter.postNotification(notification);
    }

    public static void closeLogPrintStream() {
        if (logHistoryStream != null)
            logHistoryStream.close();
    }

    /**
     * Resolves the path to an absolute one and returns null, after logging why, when it is empty,
     * cannot be resolved, has a missing or unwritable parent, or names an unwritable file or a
     * directory. The file itself is not created here; whoever opens it later overwrites any
     * existing file.
     */
    private static File validateAndCreateLogFile(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return null;
        }

        // Get the full path to the file
        try {
            filePath = FileUtil.absolutePathForPath(filePath);
        } catch (IOException ioe) {
            Logger.error("Could not get the full log file path.  No log file will be created.", ioe);
            return null;
        }

        // Validate the directory and file containers of the log file
        File logFile = new File(filePath);
        File logFileDir = null;

        logFileDir = logFile.getParentFile();

        // A relative name with no parent is resolved to an absolute path first, so getParentFile
        // is non-null here in the usual case; the null checks still let a parentless path through.
        if (logFileDir != null && !logFileDir.exists()) {
            Logger.error("The directory: " + logFileDir.getPath() + " for the log file does NOT exist.");
            return null;
        }

        if (logFileDir != null && !logFileDir.canWrite()) {
            Logger.error("The directory: " + logFileDir.getPath() + " is NOT writable.");
            return null;
        }

        if (logFile != null && logFile.exists() && !logFile.canWrite()) {
            Logger.error("The file: " + logFile.getPath() + " is NOT writable.");
            return null;
        }

        if (logFile.isDirectory()) {
            Logger.error("The file: " + logFile.getPath() + " is a directory and can NOT be used.");
            return null;
        }

        if (logFile != null && logFile.exists()) {
            Logger.info("The log file: " + logFile.getPath() + " already exists.  It will be overwritten.");
        }

        return logFile;
    }

    // Log history methods

    public static Logger sharedInstance() {
        // Lazily created and not synchronized; it exists mainly as the NotificationCenter observer
        // for the history methods.
        if (sharedInstance == null) {
            sharedInstance = new Logger();
        }
        return sharedInstance;
    }

    @SuppressWarnings("unchecked")
    public void gatherUploadFilesInfo(Notification aNotification) {

        if (aNotification == null) {
            return;
        }

        // The notification's object must be the file-name-to-info map; a different type fails here
        // with a ClassCastException.
        this.uploadedFilesInfo = (Map<String, Map<String, ?>>) aNotification.getObject();

        Map<String, ?> userInfo = aNotification.getUserInfo();
        ITMSPackage aPkg = null;

        if (userInfo != null) {
            // The package name comes from the "Package" user-info entry and is reset to null when
            // absent, so a stale name from an earlier upload is never reused.
            aPkg = (ITMSPackage) userInfo.get("Package");
        }

        if (aPkg != null) {
            this.packageName = aPkg.packageName();
        } else {
            this.packageName = null;
        }
    }

    public void logSuccessfulUploadPackageFiles(Notification aNotification) {

        if (aNotification == null) {
            return;
        }

        // Does nothing unless gatherUploadFilesInfo has already stored a non-empty map from an
        // earlier notification.
        if (this.uploadedFilesInfo == null || this.uploadedFilesInfo.size() == 0) {
            return;
        }

        Iterator<String> anEnum = this.uploadedFilesInfo.keySet().iterator();

        while (anEnum.hasNext()) {

            String fileName = anEnum.next();
            Map<String, ?> fileInfoDict = this.uploadedFilesInfo.get(fileName);

            // Both values are unboxed without a null check, so each file's entry must contain both
            // keys.
            Long fileDateAsLong = (Long) fileInfoDict.get("RemoteFileLastModified");
            Long fileSize = (Long) fileInfoDict.get("RemoteFileSize");

            SimpleDateFormat formatter = new SimpleDateFormat(timestampFormatString);
            Date date = new Date(fileDateAsLong.longValue());
            String formattedDate = formatter.format(date);
            String packageAndFileName = fileName;

            if (this.packageName != null) {
                // With a package name known, each line shows the file as a path inside the
                // package; otherwise the bare file name is used.
                packageAndFileName = NSPathUtilities.stringByAppendingPathComponent(this.packageName, fileName);
            }

            // One history line per file: name, formatted last-modified time and size in bytes,
            // separated by tabs.
            String delimitedFileInfo = packageAndFileName + "\t" + formattedDate + "\t" + fileSize;
            Logger.logHistoryStream.println(delimitedFileInfo);

        }
    }

    /**
     * Prints the stack trace through debug, so it appears only when the root level allows DEBUG,
     * while still going to the cache and per-package file; the postNotification flag is not used
     * here.
     */
    private static void showExceptionInfo(Throwable aThrowable, boolean postNotification) {
        if (aThrowable == null)
            return;

        Logger.debug(Logger.stackTraceToString(aThrowable));
    }

    public static void startCachingLogMessages() {
        Logger.doLogCaching = true;
    }

    public static void stopCachingLogMessages() {
        Logger.doLogCaching = false;
    }

    public static void clearLogCache() {
        Logger.logCache = null;
    }

    /**
     * Hands back the cached TransportLog and drops the cache, so each call returns only what was
     * logged since the previous one; returns null when nothing was cached.
     */
    public static TransportLog logCache() {
        if (Logger.logCache == null) {
            return null;
        }
        TransportLog response = Logger.logCache.transportLog();
        Logger.logCache = null;
        return response;
    }

    /**
     * Synchronized so lines from different threads are not interleaved in the cache or the
     * per-package writer. The cache copy may be truncated; the per-package file always receives
     * the full text.
     */
    public synchronized static void appendToLogCache(String aString) {

        // Returns early, before any string work, when neither destination is active.
        if (!Logger.doLogCaching && currentPackageLogStream == null) {
            return;
        }

        if (aString == null) {
            return;
        }

        if ((Logger.doLogCaching) && (Logger.logCache == null)) {
            Logger.logCache = LogCache.createLogCache(Logger.logger);
        }

        String truncString = aString;
        // Truncation applies only to the cached copy and can be disabled with
        // disableInputOutputLogEntryTruncation. With the default limit of 1048576, a
        // 2000000-character message is cached as its first 1048576 characters followed by "...".
        if (Logger.doLogCaching && shouldTruncateInputOutputLogs()) {
         // Only truncate the string if we're caching.
            int maxLength = maxInputOutputLogEntrySize();
            if (aString.length() > maxLength) {
                truncString = aString.substring(0, maxLength) + "...";
            }
        }
        String stringToAppend = aString;
        String truncStringToAppend = truncString;
        try {
            if (Logger.doLogCaching) {
                // Round-tripping through UTF-8 rebuilds the string from its encoded bytes; any
                // character UTF-8 cannot encode comes back as the encoder's replacement, so both
                // destinations store encodable text.
                truncStringToAppend = new String(truncString.getBytes("UTF-8"), "UTF-8");
            }
            if (currentPackageLogStream != null) {
                stringToAppend = new String(aString.getBytes("UTF-8"), "UTF-8");
            }
        } catch (UnsupportedEncodingException uee) {
            Logger.error("An error occurred while converting a string to UTF-8 for the logCache.  Will use the logCache string as-is.", uee);
        }
        if (Logger.doLogCaching) {
            // Each line gets an ISO date, time and time-zone prefix and a trailing newline; the
            // cache and the file each format their own copy.
            truncStringToAppend = String.format("[%1$tF %1$tT %1$tZ] %2$s\n", new Date(), truncStringToAppend);
            try {
                Logger.logCache.write(truncStringToAppend);
            } catch (IOException e) {
                if (Logger.logger != null)
                    Logger.logger.trace("error writing to log cache", e);
            }
        }
        if (currentPackageLogStream != null) {
            stringToAppend = String.format("[%1$tF %1$tT %1$tZ] %2$s\n", new Date(), stringToAppend);
            try {
                currentPackageLogStream.append(stringToAppend);
            } catch (IOException e) {
                // Resources are released before the error is logged, because error calls back into
                // this method; with the stream already null, that nested call cannot try the
                // failing file again.
                releaseLogFileResources();
                Logger.error("error writing to per-upload log file", e);
            }
        }
    }

    /**
     * Returns the absolute form of the errorLogs property, or the empty string when the path
     * cannot be resolved or resolves to nothing.
     */
    public static String errorLogsPathFromProperty() {
        String destOption = System.getProperty("errorLogs");
        File destFile = null;
        if (!(destOption == null) && !(destOption.length() == 0))
            destFile = new File(destOption);

        try {
            destOption = FileUtil.absolutePathForFile(destFile);
        } catch (IOException ioe) {
            Logger.error("Cannot get the full destination path.", ioe);
            destOption = null;
        }
        String destPath = "";
        if (destOption != null && destOption.length() > 0) {
            File aFile = new File(destOption);
            destPath = aFile.getAbsolutePath();
        }

        return destPath;
    }

    /**
     * Only sets the base directory; a per-package file is opened only when startLogFileForPackage
     * is called afterwards.
     */
    public static void setErrorLogsPath(String destPath) {
        errorLogsBasePath = new File(destPath);
    }

    /**
     * Closes and clears the per-package writer; the file reference is cleared too, so
     * cleanupLogFileForPackage must read it before calling this.
     */
    private static void releaseLogFileResources() {
        if (currentPackageLogStream != null) {
            try {
                currentPackageLogStream.close();
            } catch (IOException e) {
                Logger.error("Unable to close per-upload log file", e);
            }
            currentPackageLogStream = null;
        }
        currentPackageLogFile = null;
    }

    /**
     * Always closes any previous package log first, so at most one per-package file is open at a
     * time. The file is named after the package file plus ".log" and placed in the error-logs
     * directory.
     */
    public static void startLogFileForPackage(java.io.File aPkgFile) {
        releaseLogFileResources();
        if (errorLogsBasePath != null) {
            currentPackageLogFile = new File(errorLogsBasePath, aPkgFile.getName() + ".log");

            try {
                // The writer is opened when the file already existed (createNewFile returned
                // false) or was just created and is writable, and the file exists; FileWriter then
                // truncates an existing file.
                if ((!currentPackageLogFile.createNewFile() || currentPackageLogFile.canWrite())
                        && currentPackageLogFile.exists()) {
                    currentPackageLogStream = new FileWriter(currentPackageLogFile);
                    return;
                }
                Logger.error("unable to create per-upload log file");
            } catch (IOException e) {
                // A failed create leaves both the file and the stream null, so appendToLogCache
                // stops writing per-package lines.
                currentPackageLogFile = null;
                Logger.error("Unable to create per-upload log file", e);
            }
        }
    }

    /**
     * On success the package log is deleted, falling back to deletion at JVM exit if the delete
     * fails; on failure the file is kept in the error-logs directory.
     */
    public static void cleanupLogFileForPackage(boolean success) {
        File logFile = currentPackageLogFile;
        releaseLogFileResources();
        if (success && logFile != null) {
            if (!logFile.delete()) {
                logFile.deleteOnExit();
            }
        }
    }


    private static boolean shouldTruncateInputOutputLogs() {
        // Boolean.getBoolean is true only for the exact string "true" (case ignored), so any other
        // value keeps truncation on.
        return !Boolean.getBoolean("disableInputOutputLogEntryTruncation");
    }

    /**
     * Integer.getInteger returns the default 1048576 when the property is unset or not a valid
     * integer.
     */
    private static int maxInputOutputLogEntrySize() {
        return Integer.getInteger("maxInputOutputLogEntrySize", 1048576);
    }
}
