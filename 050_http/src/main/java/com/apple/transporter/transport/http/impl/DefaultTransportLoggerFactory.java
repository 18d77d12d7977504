/*
 * Builds per-transport loggers that write to their own temporary log file and, on request, to the
 * general log as well. make configures the Log4j2 tool, creates the temp file, registers a file
 * logger for it through the tool and wraps that logger in a DefaultTransportLogger. Closing that
 * wrapper removes the named logger from the tool again. SimpleTransportLogger sends every message
 * to one class logger and has no file.
 */
package com.apple.transporter.transport.http.impl;

import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.transport.log.TransportLoggerFactory;
import com.apple.transporter.log4j2.Log4J2ConfigurationTool;
import com.apple.transporter.params.api.ParamCheck;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON)
public class DefaultTransportLoggerFactory
    implements TransportLoggerFactory {

    @Reference
    private Log4J2ConfigurationTool log4J2ConfigurationTool;

    /**
     * Non-static so that close can reach the enclosing factory's configuration tool.
     */
    class DefaultTransportLogger
        implements TransportLogger, AutoCloseable {

        private final Logger logger;
        private final Logger transportLogger;

        final String name;
        final Path   logFilePath;

        public DefaultTransportLogger(@Nonnull String name,
                                      @Nonnull Path logFilePath,
                                      @Nonnull Logger transportLogger) {
            // With no argument, Log4j names this logger after the calling class.
            this.logger          = LogManager.getLogger();
            this.name            = ParamCheck.requireNonNullNonEmpty(name, "name");
            this.logFilePath     = ParamCheck.requireNonNull(logFilePath, "logFilePath");
            this.transportLogger = ParamCheck.requireNonNull(transportLogger, "transportLogger");
        }

        @Override
        public void log(LogDest dest,
                        Level level,
                        String msg,
                        Object... objects) {
            // TRANSPORT writes only to the file logger, ROOT only to the class logger and ALL to
            // both; any other destination is dropped.
            switch (dest) {
            case TRANSPORT:
                this.transportLogger.log(level, msg, objects);
                break;
            case ROOT:
                this.logger.log(level, msg, objects);
                break;
            case ALL:
                this.transportLogger.log(level, msg, objects);
                this.logger.log(level, msg, objects);
                break;
            default:
                break;
            }
        }

        @Override
        public void close()
            throws Exception {
            // Removes the logger by the name it was registered under in make; the temp file itself
            // is left to deleteOnExit.
            DefaultTransportLoggerFactory.this.log4J2ConfigurationTool.removeLogger(this.name, Optional.empty());
        }
    }

    static class SimpleTransportLogger
        implements TransportLogger {

        private final Logger logger;

        public SimpleTransportLogger() {
            this.logger = LogManager.getLogger(SimpleTransportLogger.class);
        }

        @Override
        public void log(LogDest dest,
                        Level level,
                        String msg,
                        Object... objects) {
            // The destination is ignored; every message goes to this class's logger.
            this.logger.log(level, msg, objects);
        }

        @Override
        public void close()
            throws Exception {
        }
    }

    @Override
    public TransportLogger make(@Nonnull String loggerName)
        throws IOException {
        ParamCheck.requireNonNullNonEmpty(loggerName, "loggerName");
        try {
            // Configures the tool with an empty property table. A ConfigurationException is
            // swallowed so that a logger is still produced.
            this.log4J2ConfigurationTool.configure(new Hashtable<>());
        } catch (ConfigurationException e) {
            //: Ignore.
        }
        File logFile;
        try {
            // The logger name becomes the temp file prefix, so a name such as "pkg" gives a file
            // named like pkg followed by random characters and ".tx.log", in the default temp
            // directory.
            logFile = Files.createTempFile(loggerName, ".tx.log").toFile();
        } catch (IllegalArgumentException iax) {
            //: The transport has provided a logger name that Files#createTempFile cannot accept.
            final String prefix = UUID.randomUUID().toString();
            // Files.createTempFile rejects prefixes that would form an invalid path, such as one
            // containing a path separator, so a random UUID prefix is used instead. An IOException
            // from either attempt propagates to the caller.
            logFile = Files.createTempFile(prefix, ".tx.log").toFile();
        }
        logFile.deleteOnExit();
        // Registered at INFO level; the loggerName given here is the name that close later
        // removes.
        final Logger fileLogger = this.log4J2ConfigurationTool.addFileLogger(logFile, loggerName, Optional.empty(), Level.INFO, true);
        final DefaultTransportLogger transportLogger = new DefaultTransportLogger(loggerName, logFile.toPath(), fileLogger);
        // Announces the file name on the general log only, not in the file itself.
        transportLogger.info(TransportLogger.LogDest.ROOT, "Setting transport log file: {}", logFile.getName());
        return transportLogger;
    }
}
