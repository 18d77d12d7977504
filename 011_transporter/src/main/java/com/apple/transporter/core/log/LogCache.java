/*
 * Captures one Log4j logger's output in memory by attaching a dedicated OutputStreamAppender to
 * that logger in the current LoggerContext. createLogCache builds the appender and returns either
 * a plaintext or a gzip-compressed variant. Either way, events land in a ByteArrayOutputStream
 * held inside a StoppableWrappedOutputStream. stop() halts the streams, converts the buffer into a
 * TransportLog, completes the future that transportLog() waits on, and then detaches and stops the
 * appender while holding a lock on the context. close() calls stop() and clears the fields, so
 * start() and stop() throw on a closed cache.
 */
package com.apple.transporter.core.log;

import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.io.StoppableWrappedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.OutputStreamAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Tee-like class that writes to the Transporter log as would Log4j, but saves
 * writes into a byte array to be drained for diagnostics at certain
 * key points.
 * 
 */
public abstract class LogCache {

    /**
     * Numbers each appender so that names stay unique even when several caches exist for the same
     * logger.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    /**
     * Default initial buffer capacity: 10 * 1024 * 1024 = 10485760 bytes. startLogCacheMemorySize
     * may replace it with the value of a system property.
     */
    private static int _startLogCacheMemorySize = 10 * 1024 * 1024;
    /**
     * Becomes true only once the property parses as an integer. If the property is absent or
     * unparsable, it is read again on the next call.
     */
    private static boolean startLogCacheMemorySizeInitialized = false;

    protected StoppableWrappedOutputStream<ByteArrayOutputStream> stoppableByteArrayStream;
    protected OutputStreamAppender appender;
    protected String appenderName;
    protected String loggerName;
    /**
     * Completed only by stop(), and only on its first successful pass; transportLog() blocks on
     * it.
     */
    private final CompletableFuture<TransportLog> transportLogFuture = new CompletableFuture<>();

    /**
     * Guards the stop sequence so that repeated or concurrent stop() calls run it at most once.
     */
    private final AtomicBoolean stopping = new AtomicBoolean(false);

    LogCache(StoppableWrappedOutputStream<ByteArrayOutputStream> stoppableByteArrayStream,
             OutputStreamAppender appender,
             String loggerName) {
        this.stoppableByteArrayStream = stoppableByteArrayStream;
        this.appender = appender;
        this.appenderName = appender.getName();
        this.loggerName = loggerName;
    }

    /**
     * Begin collecting log information in the cache.
     */
    public void start() {
        // The only work here is to reject a cache already cleared by close(). Capturing begins as
        // soon as createLogCache attaches and starts the appender.
        if (null == appender)
            throw new NullPointerException("appender has been cleared.");
    }

    /**
     * Stop collecting log information in the cache, complete the buffered log and
     * remove and stop the appender.
     */
    public void stop() {
        if (null == appender)
            throw new NullPointerException("appender has been cleared.");

        // An appender that is not initialized, starting or started has nothing left to capture. In
        // that case no TransportLog is built, the future stays incomplete, and transportLog()
        // returns null after its timeout.
        if (!appender.isStarted() && !appender.isStarting() && !appender.isInitialized())
            return;

        if (!stopping.compareAndSet(false, true)) {
            return;
        }

        // The streams are stopped before the buffer is read. The compressed variant also stops and
        // closes its gzip stream here, so compressed data reaches the buffer before it is encoded.
        stopOutputStream();

        TransportLog result = transportLogFromByteStream();
        // Completing the future releases any thread waiting in transportLog().
        transportLogFuture.complete(result);

        stoppableByteArrayStream.closeWrappedStream();

        // The context the appender was added to by createLogCache.
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        // Locks the same context object as createLogCache, so attaching and detaching appenders
        // cannot interleave.
        synchronized (ctx) {
            final Configuration configuration = ctx.getConfiguration();

            // The appender is removed from every logger and from the configuration, then stopped.
            configuration.getLoggers().forEach((loggerName, loggerConfig) -> {
                loggerConfig.getAppenders().forEach((appName, app) -> {
                    if (appName.equals(appenderName)) {
                        loggerConfig.removeAppender(appName);
                    }
                });
            });
            // The Configuration interface offers no removeAppender, so the appender can only be
            // removed from the configuration's own map when the cast applies.
            if (configuration instanceof AbstractConfiguration) {
                ((AbstractConfiguration) configuration).removeAppender(appenderName);
            }
            this.appender.stop();
            // Pushes the changed configuration to the live loggers so they stop routing events to
            // the removed appender.
            ctx.updateLoggers();

        }
    }

    /**
     * Stop the output stream so that nobody can write to it anymore.
     */
    public void stopOutputStream() {
        stoppableByteArrayStream.stop();
    }

    /**
     * Stop the log cache, and reset the field variables.
     */
    public void close() {

        // Closing an already closed cache does nothing.
        if (null == appender)
            return;

        stop();

        // With these cleared, any later start() or stop() throws NullPointerException.
        appender = null;
        stoppableByteArrayStream = null;
    }

    protected abstract TransportLog transportLogFromByteStream();

    /**
     * Return the buffered log as a TransportLog object.
     */
    public TransportLog transportLog() {
        try {
            // Waits at most 2 seconds. A timeout, an interruption, or a future that is never
            // completed all yield null instead of an exception.
            return transportLogFuture.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    static LogCache createLogCache(org.apache.logging.log4j.Logger logger) {
        final String loggerName = logger.getName();

        // For example, the second cache created overall, for a logger named "upload", gets the
        // name "logcache.appender-upload-2".
        final String appenderName = "logcache.appender-"
                .concat(loggerName)
                .concat("-")
                .concat(String.valueOf(counter.incrementAndGet()));

        final LoggerContext ctxPrimary = (LoggerContext) LogManager.getContext(false);
        synchronized (ctxPrimary) {
            // The buffer starts at the configured capacity and grows as needed.
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream(startLogCacheMemorySize());
            final StoppableWrappedOutputStream<ByteArrayOutputStream> stoppableByteStream = new StoppableWrappedOutputStream<>(
                    byteStream);
            final PatternLayout layout = getLayout();

            final Configuration configuration = ctxPrimary.getConfiguration();
            // Both branches build the same appender and differ only in its target stream.
            // Immediate flush pushes each event into the target as it is written. Ignoring
            // exceptions keeps write failures away from callers that log. The appender is started
            // and attached before updateLoggers() makes it live.
            Function<OutputStream, OutputStreamAppender> createAppender = os -> {
                final OutputStreamAppender newAppender = OutputStreamAppender.newBuilder()
                        .setName(appenderName)
                        .setLayout(layout)
                        .setTarget(os)
                        .setImmediateFlush(true)
                        .setFollow(false)
                        .setIgnoreExceptions(true)
                        .build();
                newAppender.start();
                configuration.addLoggerAppender((org.apache.logging.log4j.core.Logger) logger, newAppender);
                ctxPrimary.updateLoggers();
                return newAppender;
            };

            // Compression is used only when the mode allows it and the system property
            // disableParameterCompression is not "true".
            if (TransporterGlobalValues.modeSupportsLogCompression() && !Boolean.getBoolean("disableParameterCompression")) {
                try {
                    // The gzip stream writes into the same byte buffer. Its wrapper is given a
                    // callback that finishes the gzip stream and logs an error if finishing fails.
                    final StoppableWrappedOutputStream<GZIPOutputStream> logCacheZipStream =
                            new StoppableWrappedOutputStream<>(
                                    new GZIPOutputStream(byteStream), os -> {
                                try {
                                    os.finish();
                                } catch (IOException e) {
                                    Logger.error(
                                            "Unexpected error while trying to finish compression on the GZipOutputStream:finish()"
                                                    + e.getMessage());
                                }
                            });

                    final OutputStreamAppender appender = createAppender.apply(logCacheZipStream);
                    return new CompressedLogCache(stoppableByteStream, appender, loggerName, logCacheZipStream);

                } catch (IOException e) {
                    // If the gzip stream cannot be created, the code falls through to the
                    // plaintext cache.
                    logger.trace("unable to compress log stream", e);
                }
            }

            // The plaintext appender writes straight into the byte buffer.
            final OutputStreamAppender appender = createAppender.apply(byteStream);
            return new PlaintextLogCache(stoppableByteStream, appender, loggerName);
        }
    }

    /**
     * Each line has a timestamp, the thread name, the level padded to 5 characters, and the
     * message. Truncation is on by default, and then the message is clipped by %maxLen, for
     * example to 1048576 characters at the default limit.
     */
    private static PatternLayout getLayout() {
        if (shouldTruncateInputOutputLogs()) {
            int maxOutLength = LogCache.maxInputOutputLogEntrySize();
            String msgPattern = "%maxLen{%msg}{" + maxOutLength + "}%n";
            return PatternLayout.newBuilder()
                    .withPattern("[%d{yyyy-MM-dd HH:mm:ss zzz}] <%t> %5level: " + msgPattern)
                    .withCharset(StandardCharsets.UTF_8)
                    .build();

        } else {
            return PatternLayout.newBuilder()
                    .withPattern("[%d{yyyy-MM-dd HH:mm:ss zzz}] <%t> %5level: %msg%n")
                    .withCharset(StandardCharsets.UTF_8)
                    .build();
        }
    }

    /**
     * Initial size of byte[] allocated for a log cache.
     * 
     * This allows the system property com.apple.transporter.log.startLogCacheMemorySize to override the default size.
     * 
     * The system property is in bytes.
     * 
     * @return Initial size of byte[] allocated for a log cache.
     */
    private static int startLogCacheMemorySize() {

        // A value that parses but is not positive, such as "0", keeps the 10 MiB default yet still
        // marks the size as initialized. A value such as "abc" prints an error and leaves the flag
        // false.
        if (!startLogCacheMemorySizeInitialized) {

            final String propName = "com.apple.transporter.log.startLogCacheMemorySize";
            String s = System.getProperty(propName);

            if (s != null) {
                try {
                    int size = Integer.parseInt(s);
                    if (size > 0) {
                        _startLogCacheMemorySize = size;
                    }
                    startLogCacheMemorySizeInitialized = true;

                } catch (NumberFormatException e) {
                    System.err.println("Invalid value for property " + propName);
                }
            }
        }

        return _startLogCacheMemorySize;
    }

    private static class PlaintextLogCache extends LogCache {

        PlaintextLogCache(StoppableWrappedOutputStream<ByteArrayOutputStream> byteStream,
                          OutputStreamAppender appender, String loggerName) {
            super(byteStream, appender, loggerName);
        }

        @Override
        protected TransportLog transportLogFromByteStream() {
            // Decodes the whole buffer as UTF-8, matching the charset of the layout.
            String result = stoppableByteArrayStream.wrappedStream()
                    .toString(StandardCharsets.UTF_8);
            return new TransportLog("TransportLog", result);
        }

    }

    private static class CompressedLogCache extends LogCache {

        private StoppableWrappedOutputStream<GZIPOutputStream> gzipStream;
        CompressedLogCache(StoppableWrappedOutputStream<ByteArrayOutputStream> byteStream,
                           OutputStreamAppender appender,
                           String loggerName,
                           StoppableWrappedOutputStream<GZIPOutputStream> gzipStream) {
            super(byteStream, appender, loggerName);
            this.gzipStream = gzipStream;
        }

        @Override
        protected TransportLog transportLogFromByteStream() {
            // Gzip bytes are not text, so they are Base64-encoded, and the distinct name
            // "TransportLogCompressed" tells the two formats apart.
            String b64Log = Base64.getEncoder()
                    .encodeToString(stoppableByteArrayStream.wrappedStream().toByteArray());
            return new TransportLog("TransportLogCompressed", b64Log);
        }

        @Override
        public void stopOutputStream() {
            super.stopOutputStream();
            // The gzip wrapper is stopped and closed after the byte wrapper and before the buffer
            // is read in stop().
            gzipStream.stop();
            gzipStream.closeWrappedStream();
        }

        @Override
        public void close() {
            super.close();
            // Clears the gzip reference as well, after the base close has run stop().
            gzipStream = null;
        }

    }

    /**
     * A log entry can be up to 1 MB by default. Use -DmaxInputOutputLogEntrySize=NNNN to
     * override the default.
     *
     * @return max writable to InputOutput log (compressed or not).
     */
    public static int maxInputOutputLogEntrySize() {
        // Integer.getInteger returns the 1048576 default when the property is missing or is not a
        // valid integer.
        return Integer.getInteger("maxInputOutputLogEntrySize", 1024 * 1024);
    }

    private static boolean shouldTruncateInputOutputLogs() {
        // Truncation stays on unless this property is set to "true".
        return !Boolean.getBoolean("disableInputOutputLogEntryTruncation");
    }

}
