/*
 * Sets up Log4j 2 logging from OSGi configuration. Activation fills in blank layout-pattern system
 * properties. configure turns the "v" and "o" dictionary entries into system properties, then gets
 * the "com.apple.transporter" logger and replays into it the messages buffered in the
 * DeferredLogger; once that logger exists, later configure calls return at once. addFileLogger
 * needs that logger: it stops the current context and starts a new file-based one, storing it
 * under the caller's name so removeLogger can stop it later.
 */
package com.apple.transporter.log4j2.impl;

import com.apple.transporter.log4j2.DeferredLogger;
import com.apple.transporter.log4j2.Log4J2ConfigurationTool;

import java.io.File;
import java.util.Dictionary;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.util.Strings;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON)
public class DefaultLog4J2ConfigurationTool implements Log4J2ConfigurationTool {
    /**
     * Collects the level messages that processConfig writes before any Log4j logger exists; it is
     * drained once in startLogging.
     */
    @Reference
    private DeferredLogger deferredLogger;
    /**
     * Null until configure completes; it serves both as the one-time-setup flag and as the
     * precondition for addFileLogger.
     */
    private Logger logger;
    /**
     * Holds the contexts built by addFileLogger, keyed by logger name; a repeated name replaces
     * the earlier entry.
     */
    private final ConcurrentHashMap<String, LoggerContext> loggerContexts = new ConcurrentHashMap<>();

    @Activate
    protected void activate(BundleContext bundleContext) throws ConfigurationException {
        // set ytdlogger defaults
        Optional<String> consoleFormat = getSysProp("com.apple.transporter.log.consoleFormat", null);
        // getSysProp treats an unset or blank property as empty, so only a missing or
        // whitespace-only value is overwritten with the default pattern.
        if (consoleFormat.isEmpty()) {
            System.setProperty("com.apple.transporter.log.consoleFormat", consoleLogFormat());
        }

        Optional<String> outFileFormat = getSysProp("com.apple.transporter.log.outFileLogFormat", null);
        if (outFileFormat.isEmpty()) {
            System.setProperty("com.apple.transporter.log.outFileLogFormat", outputFileLogFormat());
        }
    }

    @Override
    public void configure(Dictionary<String, Object> config) throws ConfigurationException {
        // once we set the logger, we won't call setup.
        // This guarantees that even if logger service is set more than once by different
        // service providers, we pick the first
        if (null != logger) {
            return;
        }
        // The system properties are set before startLogging, so they are already in place when
        // LogManager.getLogger first runs.
        processConfig(config);

        startLogging();
    }

    /**
     * Returns the property, or else the default (empty when the default is null) when the property
     * is missing or blank.
     */
    private Optional<String> getSysProp(String key, String defaultValue) {
        String v = System.getProperty(key);
        if (Strings.isBlank(v)) {
            return Optional.ofNullable(defaultValue);
        }

        return Optional.of(v);
    }

    private Optional<Object> getConfig(Dictionary<String, Object> config, String key, Object defaultValue) {
        Object v = config.get(key);
        if (Objects.isNull(v)) {
            return Optional.ofNullable(defaultValue);
        }

        // Only strings are checked for blankness; values of any other type pass through unchanged.
        if (v instanceof String && Strings.isBlank((String) v)) {
            return Optional.ofNullable(defaultValue);
        }

        return Optional.of(v);
    }

    private void processConfig(Dictionary<String, Object> config) throws ConfigurationException {

        // A missing or blank "v" yields "eXtreme", so with no setting the code takes the extreme
        // path: commons SimpleLog and the DBG-X level.
        Optional<Object> logLevel = getConfig(config, "v", "eXtreme");

        // Matching is exact and only two spellings count. For example, "EXTREME" is not extreme:
        // it gets NoOpLog and falls to the unknown-level branch, giving ERROR.
        boolean isExtremeLogging = false;
        if (logLevel.isEmpty()) {
            isExtremeLogging = true;
        } else if (logLevel.get().equals("eXtreme") || logLevel.get().equals("extreme")) {
            isExtremeLogging = true;
        }

        // If extreme logging is required, turn on logging for commons logging
        // from the aspera SDK. Also, if simpleLogDefaultLog parameter is set in the system properties,
        // it is used as the default commons logging level (error otherwise).
        if (!logLevel.isEmpty() && isExtremeLogging) {
            if (isExtremeLogging) {
                System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
                Optional<String> simpleLogDefaultLog = getSysProp("simpleLogDefaultLog", null);
                if (simpleLogDefaultLog.isPresent()) {
                    System.setProperty("org.apache.commons.logging.simplelog.defaultlog", simpleLogDefaultLog.get());
                } else {
                    System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "error");
                }
            }
        } else {
            // In this else branch the logLevel is present and equals one of the other values.
            // The following property turns commons logging off.
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
        }

        // If extreme logging is required, log4j logging is set to the custom DBG-X level
        Level realLogLevel = Level.DEBUG;

        if (logLevel.isPresent()) {
            if (isExtremeLogging) {
                // Level.forName registers a custom level with intLevel 600, the same weight as
                // TRACE and more verbose than DEBUG at 500.
                realLogLevel = Level.forName("DBG-X", 600);
                deferredLogger.info("Logging level set to eXtreme");
            } else if (logLevel.get().equals("detailed")) {
                // "detailed" keeps the DEBUG default.
                deferredLogger.info("Logging level set to detailed");
            } else if (logLevel.get().equals("informational")) {
                realLogLevel = Level.INFO;
                deferredLogger.info("Logging level set to informational");
            } else if (logLevel.get().equals("critical")) {
                realLogLevel = Level.ERROR;
                deferredLogger.info("Logging level set to critical");
            } else if (logLevel.get().equals("off")) {
                realLogLevel = Level.OFF;
                deferredLogger.info("Logging level set to off");
            } else {
                // For example, v="verbose" ends here, giving ERROR and two info lines; commons
                // logging was already set to NoOpLog above.
                realLogLevel = Level.ERROR;
                deferredLogger.info("Unknown logging level: " + logLevel.get() + " specified. Defaulting to critical.");
                deferredLogger.info("  valid choices are: off, detailed, informational, critical");
            }
        }

        // The level is stored by name, for example DBG-X for the default case and INFO for
        // "informational".
        System.setProperty("com.apple.transporter.logging.level", realLogLevel.name());

        Optional<Object> outputFilePath = getConfig(config, "o", null);
        outputFilePath.ifPresent(o -> {
            // The cast needs a String value for "o"; any other type throws ClassCastException.
            // Without "o" the fileName property keeps whatever value it had.
            System.setProperty("com.apple.transporter.logging.fileName", (String) o);
        });
    }

    private void startLogging() {
        // logger must be assigned before the drain because the replay lambda reads it; the
        // non-null field also makes later configure calls return early.
        logger = LogManager.getLogger("com.apple.transporter");
        // After this call the DeferredLogger rejects further messages, and the early return in
        // configure keeps processConfig from sending any.
        deferredLogger.logMessages((lvl, msg, t) -> {
            logger.log(lvl, msg, t);
        });
    }

    @Override
    public Logger addFileLogger(File outputFile, String loggerName, Optional<String> appenderName, Level level,
                                boolean removeParent) {
        if (null == logger) {
            throw new IllegalStateException("Logging system is not configured yet.");
        }

        // stop the primary context, checking the started status first so no errors are logged
        LoggerContext ctxPrimary = (LoggerContext) LogManager.getContext(false);
        if (ctxPrimary.isStarted()) {
            ctxPrimary.stop();
        }

        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        LayoutComponentBuilder patternLayout = builder.newLayout("PatternLayout");
        // This uses outputFileLogFormat, so the outFileLogFormat property set in activate applies
        // here too.
        patternLayout.addAttribute("pattern", outputFileLogFormat());

        // create the appender for the file.
        final var fileAppenderName = appenderName.orElse(outputFileAppenderName());
        // Without a caller-supplied name the appender is called "Outfile". The root and aspera
        // loggers refer to it by this same name, so the names must match.
        AppenderComponentBuilder fileAppender = builder.newAppender(fileAppenderName, "File");
        fileAppender.addAttribute("fileName", outputFile.getAbsolutePath());
        fileAppender.addAttribute("bufferedIo", true);
        // append=false truncates any existing file when the appender starts, and bufferedIo
        // batches the writes.
        fileAppender.addAttribute("append", false);
        fileAppender.add(patternLayout);
        builder.add(fileAppender);

        // Here we create our root logger, writing to the file appender
        RootLoggerComponentBuilder rootLogger = builder.newRootLogger(level);
        rootLogger.add(builder.newAppenderRef(fileAppenderName));
        builder.add(rootLogger);

        /*
         * limit aspera's sdk logging to warnings, written only to the file appender.
         */
        List.of("aspera", "com.asperasoft").forEach(name -> {
            final LoggerComponentBuilder logger = builder.newLogger(name, Level.WARN);
            logger.add(builder.newAppenderRef(fileAppenderName));
            // With additivity off, WARN and higher events from these loggers are written once
            // through their own appender ref, not again through the root logger.
            logger.addAttribute("additivity", false);
            builder.add(logger);
        });

        // Build the configuration
        final BuiltConfiguration configuration = builder.build();

        // the context is added to the map so it can be stopped
        final LoggerContext aLoggerContext = Configurator.initialize(configuration);

        configuration.start();

        // The context is stored under loggerName, the key removeLogger expects. The returned
        // logger comes from the new context, not from the primary one stopped above.
        loggerContexts.put(loggerName, aLoggerContext);
        return aLoggerContext.getLogger(loggerName);
    }

    @Override
    public void removeLogger(final String loggerName, final Optional<String> optAppenderName) {
        // try-with-resources closes the context, which stops it again. A null result, for an
        // unknown name, is skipped by both the null check and the close, and the info line is
        // written in either case.
        try (LoggerContext ctx = loggerContexts.remove(loggerName)) {
            logger.info("removing loggerContext: {}", loggerName);
            if (null != ctx) {
                ctx.stop();
            }
        }

    }

}
